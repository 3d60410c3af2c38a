/*
 * Lists groups in the shared group_view_group row layout, filling title, description and admin
 * from each Group and loading its image. The fragment passes in the list by reference together
 * with an ItemClickListener. A tap writes a debug log line and then hands the row position to that
 * listener. The list may be null, in which case no rows are shown.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {
    /**
     * Not copied. The owner replaces the whole adapter when it swaps in a different list object,
     * and calls notifyDataSetChanged when it changes this one.
     */
    private ArrayList<Group> mDataset;
    private Context mContext;
    private ItemClickListener listener;


    public GroupsAdapter(Context context, ArrayList<Group> data, ItemClickListener listener) {
        this.mDataset = data;
        this.mContext = context;
        this.listener = listener;
    }


    @Override
    public GroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent; RecyclerView adds it to the list
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_view_group, parent, false);
        GroupsAdapter.ViewHolder vh = new GroupsAdapter.ViewHolder(v);
        return vh;
    }

    
    @Override
    public void onBindViewHolder( final GroupsAdapter.ViewHolder holder, final int position) {
        final Group item = mDataset.get(position);
        // All three text views are set on every bind, so a recycled row never keeps text from the
        // group it showed before.
        holder.title_tv.setText(item.getTitulo());
        holder.tv_description.setText(item.getDescripcion());
        holder.tv_admin.setText(item.getAdmin());

        // Uses the remote image only for a non-null, non-empty URL. Otherwise logo_menu is shown.
        // A pending Glide load of the group the row showed before is cleared first.
        Glide.with(mContext).clear(holder.iv_group);
        if (item.getImagen() != null) {
            if (!item.getImagen().equals("")) {
                Glide.with(mContext).load(item.getImagen()).into(holder.iv_group);
            } else {
                Picasso.with(mContext).load(R.drawable.logo_menu).
                        centerInside().fit().into(holder.iv_group);
            }
        } else {
            Picasso.with(mContext).load(R.drawable.logo_menu).
                    centerInside().fit().into(holder.iv_group);
        }

        // The listener is given the position from this bind, not one read at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(v, position);
            }

        });



    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * Caches the row's views once per inflated row. iv_new is never assigned here.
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
