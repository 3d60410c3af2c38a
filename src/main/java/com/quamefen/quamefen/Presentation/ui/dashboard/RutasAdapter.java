/*
 * Binds a list of Ruta objects into rows inflated from simple_place_view_group, showing the title,
 * the first photo loaded with Glide, the distance and an optional user line. The adapter keeps the
 * caller's list reference, so binding, item count and the caller's click handling all index the
 * same list. Each row's click passes the clicked view and the position it was bound at to the
 * ItemClickListener given at construction. setScore colours a row of rating icons up to a score.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class RutasAdapter extends RecyclerView.Adapter<RutasAdapter.ViewHolder> {
    /**
     * The list passed in by the caller, stored as is; positions from binding and clicks index into
     * it.
     */
    private ArrayList<Ruta> mDataset;
    private Context mContext;
    /**
     * Called from every row click. A null listener would only fail when a row is tapped.
     */
    ItemClickListener listener;

    public RutasAdapter(Context context, ArrayList<Ruta> myDataset, ItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        this.listener = listener;
    }

    // Holds the views of a single route item
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_user;
        private TextView tv_distance;
        private ImageView iv_image;

        private TextView tv_section;
        private View vg_header;
        private View vg_details;
        private ImageView iv_opened_closed;

        private View vg_item;

        private ImageView iv_score_0;
        private ImageView iv_score_1;
        private ImageView iv_score_2;
        private ImageView iv_score_3;
        private ImageView iv_score_4;
        private ImageView iv_score_5;
        private LinearLayout ll_score;

        private TextView tv_title_score;
        private TextView tv_username;
        private TextView tv_comments_count;


        /**
         * Only the title, user, distance and image views are looked up from the row layout.
         */
        ViewHolder(View v) {
            super(v);

            tv_title = v.findViewById(R.id.tv_title);
            tv_user = v.findViewById(R.id.tv_user);
            tv_distance = v.findViewById(R.id.tv_distance);
            iv_image = v.findViewById(R.id.iv_image);

        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RutasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simple_place_view_group, parent, false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The row at this position shows the route at the same index of mDataset.
        Ruta ruta = mDataset.get(position);
        holder.tv_title.setText(ruta.getTitle());
        // Only the first photo is loaded. With a null or empty list the row's image is cleared.
        if(ruta.getFotos() != null && ruta.getFotos().size() > 0){
            Glide.with(mContext).load(ruta.getFotos().get(0)).into(holder.iv_image);
        }else{
            Glide.with(mContext).clear(holder.iv_image);
        }


        // A route without a distance leaves the distance text as it already is.
        if(ruta.getDistancia() != null){
            holder.tv_distance.setText(ruta.getDistancia());
        }

        // Visibility is set in both branches because a recycled holder may have shown a user for
        // an earlier route; GONE also removes the line's space.
        if(ruta.getUsuario() != null){
            holder.tv_user.setVisibility(View.VISIBLE);
            holder.tv_user.setText(ruta.getUsuario());

        }else{
            holder.tv_user.setVisibility(View.GONE);
        }
        // A new listener replaces the one from any earlier binding of this holder. It captures the
        // position at bind time, so the caller looks up its item with that index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(view, position);
            }
        });


    }

    /**
     * Every icon is first passed to tintGray, then icons are tinted orange from the first up to
     * the score. For score 3, icons 0 to 2 turn orange and 3 to 5 stay as reset; a score of 5 or
     * more tints all six; 0 or less tints none.
     */
    public void setScore(ViewHolder holder, int score) {
        tintGray(holder.iv_score_0);
        tintGray(holder.iv_score_1);
        tintGray(holder.iv_score_2);
        tintGray(holder.iv_score_3);
        tintGray(holder.iv_score_4);
        tintGray(holder.iv_score_5);

        if (score >= 1) {
            tintOrange(holder.iv_score_0);
        }
        if (score >= 2) {
            tintOrange(holder.iv_score_1);
        }
        if (score >= 3) {
            tintOrange(holder.iv_score_2);
        }
        if (score >= 4) {
            tintOrange(holder.iv_score_3);
        }
        if (score >= 5) {
            tintOrange(holder.iv_score_4);
        }
        if (score >= 5) {
            tintOrange(holder.iv_score_5);
        }

    }

    public void tintGray(ImageView view) {
    }

    public void tintOrange(ImageView view) {

        view.setColorFilter(BaseApp.getColor(mContext, R.attr.colorPrimary, R.color.grey_semi_translucent), PorterDuff.Mode.SRC_ATOP);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
