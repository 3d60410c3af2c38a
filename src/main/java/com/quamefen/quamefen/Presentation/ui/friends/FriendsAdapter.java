/*
 * Shows a list of users as plain rows with full name and avatar, and hides the selection marker.
 * When showRequests is set, each row also shows whether a pending friend request was received or
 * sent. The direction comes from comparing the request's sender id with the row user's id. Avatars
 * use Glide for a non-empty image URL and otherwise load the logo_menu drawable through Picasso.
 * Taps pass only the row position to the listener.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.ViewHolder> {
    private ArrayList<NewUser> mDataset;
    private Context mContext;
    private ItemClickListener listener = null;
    /**
     * Fixed at construction, so one adapter instance either shows request labels on every row or
     * on none.
     */
    private boolean showRequests = false;

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView tv_username, tv_likes, title_tv, tv_unlikes , tv_description  , tv_date;
        ImageView iv_image, iv_new , av_iv ;
        FrameLayout selector_fl;

        ViewHolder(View v) {
            super(v);
            tv_date = v.findViewById(R.id.tv_date);
            title_tv = v.findViewById(R.id.tv_name);
            av_iv = v.findViewById(R.id.av_iv);
            selector_fl = v.findViewById(R.id.selector_fl);
        }
    }

    public FriendsAdapter(Context mContext, ArrayList<NewUser> myDataset, boolean showRequests,ItemClickListener listener) {
        this.mDataset = myDataset;
        this.mContext = mContext;
        this.showRequests = showRequests;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_view_group, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // INVISIBLE hides the marker but keeps its layout space, so rows match the layout shared
        // with the selector list.
        holder.selector_fl.setVisibility(View.INVISIBLE);
        NewUser ui = mDataset.get(position);
        holder.title_tv.setText(ui.getNombre()+" "+ui.getApellidos());

        if(ui.getImagen() != null) {
            if (!ui.getImagen().equals("")) {
                Glide.with(mContext)
                        .load(ui.getImagen())
                        .into(holder.av_iv);
            } else {
                Picasso
                        .with(mContext)
                        .load(R.drawable.logo_menu)
                        .centerInside()
                        .fit()
                        .into(holder.av_iv);
            }
        }else {
            Picasso
                    .with(mContext)
                    .load(R.drawable.logo_menu)
                    .centerInside()
                    .fit()
                    .into(holder.av_iv);
        }

        if(showRequests){
            holder.tv_date.setVisibility(View.VISIBLE);
            if(ui.getSolicitud() != null) {
                // If the row user sent the request, it reads as received by the current user; for
                // example, sender id 7 on a row for user 7 shows the received text, and sender id
                // 3 shows the sent text.
                if (ui.getSolicitud().getIdusuarioemisor().equals(ui.getId())) {
                    holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_recibida));
                } else {
                    holder.tv_date.setText(mContext.getResources().getText(R.string.solicitud_pendiente_enviada));
                }
            }
        }else{
            // GONE drops the label's space entirely when requests are not shown.
            holder.tv_date.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testing","share button pressed");
                // The listener must map this position back into the same dataset to find the user.
                listener.onItemClick(v,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
