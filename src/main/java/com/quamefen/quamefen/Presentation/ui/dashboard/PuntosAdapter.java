/*
 * Binds a list of Punto items to rows of the simple place layout, showing each title, first photo
 * and, for some view types, a distance. Row taps go to a PuntoItemClickListener. The view type and
 * whether location may be shown are fixed at construction and apply to every row.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class PuntosAdapter extends RecyclerView.Adapter<PuntosAdapter.ViewHolder> {
    private ArrayList<Punto> mDataset;
    private Context mContext;
    PuntoItemClickListener listener;

    /**
     * Overwritten by the constructor; distance text is filled only for types 0, 1 and 3.
     */
    private int resourceType = 1;
    private boolean showLocation;

    public PuntosAdapter(Context context, ArrayList<Punto> myDataset, int type_view, boolean canShowLocation, PuntoItemClickListener itemClickListener) {
        mDataset = myDataset;
        mContext = context;
        resourceType = type_view;
        listener = itemClickListener;
        showLocation = canShowLocation;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PuntosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_place_view_group, parent, false);
        PuntosAdapter.ViewHolder vh = new PuntosAdapter.ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PuntosAdapter.ViewHolder holder, final int position) {
        // Indexes the shared list by the bound position, so the list must not shrink without the
        // adapter being notified.
        Punto simpleListItem = mDataset.get(position);
        holder.tv_title.setText(simpleListItem.getTitle());
        if (simpleListItem.getFotos() != null && simpleListItem.getFotos().size() > 0){
            // The first list element itself is passed to Glide as the image source; a null or
            // empty list clears the image, so a recycled row drops its old picture.
            Glide.with(mContext).load(simpleListItem.getFotos().get(0)).into(holder.iv_image);
        } else {
            Glide.with(mContext).clear(holder.iv_image);
        }
        // INVISIBLE keeps the distance view's space in the row; since showLocation is fixed per
        // adapter, every row gets the same setting.
        if (!showLocation)
            holder.tv_distance.setVisibility(View.INVISIBLE);
        // Otherwise, for example with type 2 or a null distance, the text is not set, so a
        // recycled row keeps the text it already had.
        if ((resourceType == 1 || resourceType == 3 || resourceType == 0) && simpleListItem.getDistancia() != null) {
            String distancia = simpleListItem.getDistancia();
            holder.tv_distance.setText(distancia);
        }
        // The listener reports the position this row was bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                // This adapter always passes false for isButton.
                listener.onItemClick(view, position, false);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_user;
        private TextView tv_distance;
        private TextView tv_comments_count;
        private TextView tv_rent;
        private TextView tv_section;
        private ImageView iv_image;
        private ImageView iv_score_0;
        private ImageView iv_score_1;
        private ImageView iv_score_2;
        private ImageView iv_score_3;
        private ImageView iv_score_4;
        private ImageView iv_score_5;
        private ImageView iv_opened_closed;
        private View vg_header;
        private View vg_item;
        private View vg_details;
        private TextView tv_title_score;


        ViewHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.tv_title);
            tv_user = v.findViewById(R.id.tv_user);
            tv_distance = v.findViewById(R.id.tv_distance);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }

}
