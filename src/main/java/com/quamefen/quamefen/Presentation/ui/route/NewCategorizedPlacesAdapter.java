/*
 * Shows NewCategorizedPlacesRoute entries as RecyclerView rows with a name and an image, all
 * inflated from categorized_place_view_group. The image comes from Picasso when the entry has a
 * URL, otherwise from a bundled place icon. Row taps go to a ChatItemClickListener with the
 * holder's current adapter position and false.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.NewCategorizedPlacesRoute;
import com.quamefen.quamefen.Presentation.ui.chats.ChatItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewCategorizedPlacesAdapter extends RecyclerView.Adapter<NewCategorizedPlacesAdapter.ViewHolder> {
    /**
     * Held by reference; the adapter reads it at bind time and for the item count.
     */
    private List<NewCategorizedPlacesRoute> mDataset;
    private Context mContext;
    ChatItemClickListener listener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        ImageView iv_image;

        ViewHolder(View v, int i) {
            super(v);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            iv_image = (ImageView) v.findViewById(R.id.iv_image);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        ImageView iv_image;

        HeaderViewHolder(View v, int i) {
            super(v);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            iv_image = (ImageView) v.findViewById(R.id.iv_image);
        }
    }

    public NewCategorizedPlacesAdapter(Context context, List<NewCategorizedPlacesRoute> myDataset, ChatItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        this.listener =  listener;
    }

    /**
     * Every viewType gets the same layout and ViewHolder type.
     */
    @Override
    public NewCategorizedPlacesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categorized_place_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v, 1);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.tv_title.setText(mDataset.get(position).getName());

        // TextUtils.isEmpty is true for both null and "", so either case gets the placeholder
        // icon. Setting it here also replaces any image left from the holder's previous item.
        if(TextUtils.isEmpty(mDataset.get(position).getUrlImage())){
            holder.iv_image.setImageResource(R.drawable.ic_place_50dp);
        } else{
            // Picasso loads asynchronously, so the image appears after binding returns.
            Picasso.with(mContext).load(mDataset.get(position).getUrlImage()).into((holder.iv_image));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it follows later moves; RecyclerView gives NO_POSITION (-1) for a holder that is
                // no longer in the adapter.
                listener.onItemClick(view, holder.getAdapterPosition(), false);
            }
        });


    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
