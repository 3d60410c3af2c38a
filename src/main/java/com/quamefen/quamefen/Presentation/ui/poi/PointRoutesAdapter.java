package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Binds Evento.RutaEvento items to simple_place_view_group cells and reports taps by position to
 * the given ItemClickListener.
 */
public class PointRoutesAdapter extends RecyclerView.Adapter<PointRoutesAdapter.ViewHolder> {

    private ArrayList<Evento.RutaEvento> mDataset;
    private Context mContext;
    ItemClickListener listener;

    public PointRoutesAdapter(Context context, ArrayList<Evento.RutaEvento> myDataset, ItemClickListener listener) {
        // The list is kept by reference, so changes the caller makes to it show up after a notify
        // call.
        mDataset = myDataset;
        mContext = context;
        this.listener = listener;
    }

    // Provide a reference to the views for each data item
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title, tv_user, tv_distance;
        private ImageView iv_image;

        ViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_user = view.findViewById(R.id.tv_user);
            tv_distance = view.findViewById(R.id.tv_distance);
            iv_image = view.findViewById(R.id.iv_image);
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_place_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder,int position) {
        final Evento.RutaEvento data = mDataset.get(position);
        holder.tv_title.setText(data.getNombre());
        // The user line of the shared layout is always cleared for these cells.
        holder.tv_user.setText("");
        // Null or empty image strings skip Picasso; the cell's earlier load is then cancelled and
        // its image cleared.
        if (data.getImagen() != null && !data.getImagen().equals("")) {
            Picasso.with(mContext).load(data.getImagen()).fit().centerCrop().into(holder.iv_image);
        } else {
            Picasso.with(mContext).cancelRequest(holder.iv_image);
            holder.iv_image.setImageDrawable(null);
        }
        if (data.getDistancia() != null){
            holder.tv_distance.setText(data.getDistancia());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testing", "share button pressed");
                // position is the one captured at bind time. It indexes the same list the activity
                // holds.
                listener.onItemClick(v, position);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
