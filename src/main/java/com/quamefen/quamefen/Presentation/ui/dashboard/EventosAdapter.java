/*
 * Binds a list of Evento items to rows of the simple place layout for a RecyclerView, showing each
 * title, subtitle and first photo. Row taps are reported by position to the ItemClickListener
 * given at construction. The list is held by reference, so changes the owner makes are seen on the
 * next bind or count.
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
import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.ViewHolder> {
    /**
     * Shared with the caller; getItemCount and onBindViewHolder both read it directly, so every
     * bound position indexes this list.
     */
    private ArrayList<Evento> mDataset;
    private Context mContext;
    ItemClickListener listener;

    public EventosAdapter(Context context, ArrayList<Evento> myDataset, ItemClickListener itemClickListener) {
        mDataset = myDataset;
        mContext = context;
        listener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EventosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_place_view_group, parent, false);
        EventosAdapter.ViewHolder vh = new EventosAdapter.ViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(EventosAdapter.ViewHolder holder, final int position) {
        Evento evento = mDataset.get(position);
        // The distance view is hidden for every event row, and each bind applies the same setting
        // again to recycled rows.
        holder.tv_distance.setVisibility(View.GONE);
        holder.tv_title.setText(evento.getTitle());
        // Clearing first keeps a recycled row from showing the previous event's subtitle when this
        // event has none.
        holder.tv_user.setText("");
        if (evento.getSubtitulo()!= null)
            holder.tv_user.setText(evento.getSubtitulo());
        // Only the first photo is shown; a null or empty photo list clears the row's image.
        if (evento.getFotos() != null && evento.getFotos().size() > 0){
            Glide.with(mContext).load(evento.getFotos().get(0).getImage()).into(holder.iv_image);
        } else {
            Glide.with(mContext).clear(holder.iv_image);
        }
        // A new listener replaces the old one on each bind and reports the position this row was
        // bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener(){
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

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_user;
        private TextView tv_distance;
        private ImageView iv_image;

        ViewHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.tv_title);
            tv_user = v.findViewById(R.id.tv_user);
            tv_distance = v.findViewById(R.id.tv_distance);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }
}
