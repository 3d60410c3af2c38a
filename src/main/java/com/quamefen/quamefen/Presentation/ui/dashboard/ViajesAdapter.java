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
import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * Binds a list of Viaje to menu_view_group items. Taps are forwarded to the listener with the
 * item's position.
 */
public class ViajesAdapter extends RecyclerView.Adapter<ViajesAdapter.ViewHolder> {
    private ArrayList<Viaje> mDataset;
    private Context mContext;
    ItemClickListener listener;

    public ViajesAdapter(Context context, ArrayList<Viaje> myDataset, ItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        this.listener = listener;
    }

    // Holds the views of a single travel item
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title_tv;

        private ImageView iv_image;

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



        ViewHolder(View v) {
            super(v);

            // The title is shown in the view with id tv_name.
            title_tv = v.findViewById(R.id.tv_name);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViajesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_view_group, parent, false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Viaje viaje = mDataset.get(position);
        holder.title_tv.setText(viaje.getTitulo());
        // Only the first photo's image is loaded. With a null or empty list the row's image is
        // cleared.
        if(viaje.getFotos() != null && viaje.getFotos().size() > 0){
            Glide.with(mContext).load(viaje.getFotos().get(0).getImage()).into(holder.iv_image);
        }else{
            Glide.with(mContext).clear(holder.iv_image);
        }

        // The position captured at bind time is the one passed to the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing", "share button pressed");
                listener.onItemClick(view, position);
            }
        });


    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
