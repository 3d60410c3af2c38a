/*
 * Shows a list of users as selectable rows, each with a name, an avatar and a checked marker when
 * that user is already chosen. A row counts as chosen at bind time if any entry in the shared
 * selectedContacts list has an equal id. A tap flips the row's marker and its holder flag on the
 * spot, then passes the row position to the listener. Whatever keeps selectedContacts current is
 * left to the listener. Avatars load from the user's image URL through Glide, or fall back to a
 * placeholder through Picasso when that URL is null or empty.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class FriendSelectorAdapter extends RecyclerView.Adapter<FriendSelectorAdapter.ViewHolder> {
    /**
     * mDataset sets the row count and order; selectedContacts is only read here, by id, and never
     * changed by this adapter.
     */
    private ArrayList<NewUser> mDataset , selectedContacts ;
    private Context mContext;
    private ItemClickListener listener = null;

    static class ViewHolder extends RecyclerView.ViewHolder{
        TextView tv_username, tv_likes, title_tv, tv_unlikes , tv_description , tv_date;
        ImageView iv_image, iv_new , av_iv , iv_bg_checked , iv_bg;
        FrameLayout selector_fl;
        /**
         * Mirrors whether the marker is drawn, so a tap can toggle without rescanning
         * selectedContacts; it is reset on every bind because holders are recycled across rows.
         */
        boolean selected = false;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_name);
            av_iv = v.findViewById(R.id.av_iv);
            iv_bg_checked = v.findViewById(R.id.iv_bg_checked);
            iv_bg = v.findViewById(R.id.iv_bg);
            selector_fl = v.findViewById(R.id.selector_fl);
        }
    }

    public FriendSelectorAdapter(Context mContext, ArrayList<NewUser> myDataset, ArrayList<NewUser> selectedContacts, ItemClickListener listener) {
        this.mDataset = myDataset;
        this.selectedContacts = selectedContacts;
        this.mContext = mContext;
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
        final NewUser ui = mDataset.get(position);
        holder.title_tv.setText(ui.getNombre()+ui.getApellidos());

        // A null URL and an empty URL both end in the same placeholder branch, so only a non-empty
        // string reaches Glide.
        if(ui.getImagen() != null){
            if(!ui.getImagen().equals("")){
                Glide.with(mContext)
                        .load(ui.getImagen())
                        .into(holder.av_iv);
            }else{
                Picasso
                        .with(mContext)
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(holder.av_iv);
            }
        }else {
            Picasso
                    .with(mContext)
                    .load(R.drawable.empty_img)
                    .centerInside()
                    .fit()
                    .into(holder.av_iv);
        }

        // Matching by id rather than by reference lets a different NewUser object for the same
        // user still count as selected; each bind scans the whole selected list.
        boolean selected = false;
        for(NewUser nu_selected : selectedContacts){
            if(nu_selected.getId().equals(ui.getId())){
                selected = true;
            }
        }

        if(selected){
            Drawable point = mContext.getResources().getDrawable(R.drawable.point_radio_button);
            holder.iv_bg_checked.setBackground(point);
            holder.selected = true;
        }else{
            // Clearing the drawable and setting a transparent color removes a marker left over
            // from a recycled row that was selected.
            holder.iv_bg_checked.setBackground(null);
            holder.iv_bg_checked.setBackgroundColor(Color.TRANSPARENT);
            holder.selected = false;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testing","share button pressed");
                Drawable point = mContext.getResources().getDrawable(R.drawable.point_radio_button);
                // The holder flag decides the direction: a row bound as selected is unmarked on
                // its first tap and marked again on the second.
                if(!holder.selected) {
                    holder.iv_bg_checked.setBackground(point);
                }else{
                    holder.iv_bg_checked.setBackground(null);
                    holder.iv_bg_checked.setBackgroundColor(Color.TRANSPARENT);
                }
                holder.selected = !holder.selected;
                // The position is the one captured when the row was bound, and the listener
                // receives it after the marker has already changed.
                listener.onItemClick(v,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
