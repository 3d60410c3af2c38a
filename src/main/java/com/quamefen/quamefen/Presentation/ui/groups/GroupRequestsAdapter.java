/*
 * Shows pending requests to join private groups, one row per PrivateGroupRequest, using the same
 * row layout as the groups list. onCreateViewHolder inflates a row, and ViewHolder looks up its
 * views once. onBindViewHolder fills the row from the request's group and requesting user, and
 * loads the user's picture. A tap passes the row position to the ItemClickListener, so the owner
 * decides what happens. The list is kept by reference, so after the owner changes it, the adapter
 * must be notified or replaced.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.PrivateGroupRequest;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GroupRequestsAdapter extends RecyclerView.Adapter<GroupRequestsAdapter.ViewHolder> {
    /**
     * Kept by reference as given. It may be null, which shows zero rows (see getItemCount).
     */
    private ArrayList<PrivateGroupRequest> mDataset;
    private Context mContext;
    private ItemClickListener listener;


    public GroupRequestsAdapter(Context context,ArrayList<PrivateGroupRequest> data, ItemClickListener listener) {
        this.mDataset = data;
        this.mContext = context;
        this.listener = listener;
    }


    @Override
    public GroupRequestsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the layout params in the XML are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_view_group, parent, false);
        GroupRequestsAdapter.ViewHolder vh = new GroupRequestsAdapter.ViewHolder(v);
        return vh;
    }

    
    @Override
    public void onBindViewHolder( final GroupRequestsAdapter.ViewHolder holder, final int position) {
        final PrivateGroupRequest item = mDataset.get(position);
        // The title comes from the group the request targets. The admin line of the shared layout
        // is cleared because this adapter shows nothing there.
        holder.title_tv.setText(item.getGroup().getTitulo());
        holder.tv_admin.setText("");
        if (item.getUser() != null){
            // The description shows getNombre and getApellidos joined by one space; for example
            // "A" and "B C" give "A B C".
            holder.tv_description.setText(item.getUser().getNombre() + " " + item.getUser().getApellidos());
        }

        // Glide loads the picture only for a non-null user with a non-null, non-empty image URL.
        // In every other case Picasso shows the empty_img drawable, fitted and centred inside the
        // view.
        if (item.getUser() != null && item.getUser().getImagen() != null) {
            if (!item.getUser().getImagen().equals("")) {
                Glide.with(mContext).load(item.getUser().getImagen()).into(holder.iv_group);
            } else {
                Picasso.with(mContext).load(R.drawable.empty_img).
                        centerInside().fit().into(holder.iv_group);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.empty_img).
                    centerInside().fit().into(holder.iv_group);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is the one captured when the row was bound; it is not read again at
                // tap time.
                listener.onItemClick(v, position);
            }

        });



    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any requests have
        // arrived.
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * Holds the row's views so binding avoids repeated findViewById calls. iv_new is never
     * assigned here.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title_tv;
        TextView tv_description;
        ImageView iv_new;
        ImageView iv_group;
        TextView tv_admin;



        ViewHolder(View v) {
            super(v);
            title_tv = (TextView) v.findViewById(R.id.tv_name);
            tv_description = (TextView) v.findViewById(R.id.tv_description);
            tv_admin = (TextView) v.findViewById(R.id.tv_admin);
            iv_group = (ImageView) v.findViewById(R.id.iv_group);
        }
    }

}
