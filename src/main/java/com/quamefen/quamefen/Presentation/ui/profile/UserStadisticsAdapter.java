/*
 * RecyclerView adapter that shows one card per UserStadistics, with a title, an image loaded
 * through Glide and the figures from its results. Speeds and elevation are cut to whole numbers,
 * the time in seconds is written as hh:mm:ss and the distance is shown unrounded. Each card's
 * detail button passes its position to the ItemClickListener, which decides what happens next.
 */
package com.quamefen.quamefen.Presentation.ui.profile;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.UserStadistics;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class UserStadisticsAdapter extends RecyclerView.Adapter<UserStadisticsAdapter.ViewHolder> {
    private ArrayList<UserStadistics> mDataset;
    private Context mContext;
    /**
     * Whether cards show the detail button; onBindViewHolder applies it last.
     */
    private boolean showRutesButton = true;

    ItemClickListener listener;

    public UserStadisticsAdapter(Context context, ArrayList<UserStadistics> myDataset, boolean showRutesButton, ItemClickListener listener) {
        mDataset = myDataset;
        this.mContext = context;
        this.showRutesButton = showRutesButton;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.stadistic_view_group, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        UserStadistics item = mDataset.get(position);
        // Results may be null; those cards get empty figure fields.
        UserStadistics.Stadistics results = item.getResults();

        holder.title_tv.setText(item.getTitle());
        Glide.with(mContext).load(item.getImage()).into(holder.iv_image);


        if (results != null) {

            // The cast drops the fraction, so 27.9 is shown as "27 km/h".
            int vel_max = (int) results.getVelocidadMaxima();
            holder.vel_max_tv.setText(vel_max + " km/h");

            int vel_med = (int) results.getVelocidadMedia();
            holder.vel_med_tv.setText(vel_med + " km/h");

            int second = (int) results.getTiempo(); //to sec
            // E.g. 3725 s gives 1 h, 2 min, 5 s, so "01:02:05". Hours are not capped: 100000 s
            // gives "27:46:40".
            int hour = second / 3600;
            int min = (second % 3600) / 60;
            int sec = second % 60;
            String timeString = String.format("%02d:%02d:%02d", hour, min, sec);

            holder.tiempo_tv.setText(timeString);

            // The full double is printed, e.g. 12.5 gives "12.5 km".
            String distance = String.valueOf(results.getDistancia());
            holder.distancia_tv.setText(distance + " km");

            int desnivel = (int) results.getDesnivel();
            holder.desnivel_tv.setText(desnivel + " m");

            if (results.getTiempo() == 0.0) {
                holder.detail_bt.setVisibility(View.GONE);
            } else holder.detail_bt.setVisibility(View.VISIBLE);

        } else {
            // Without results a reused row must not keep the previous item's figures.
            holder.vel_max_tv.setText("");
            holder.vel_med_tv.setText("");
            holder.tiempo_tv.setText("");
            holder.distancia_tv.setText("");
            holder.desnivel_tv.setText("");
        }

        // Runs after the time-based choice above, so this flag decides the button's final
        // visibility.
        holder.detail_bt.setVisibility(showRutesButton ? View.VISIBLE : View.GONE);
        holder.detail_bt.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                Log.d("testing","share button pressed" );
                // Sends the position captured at bind time.
                listener.onItemClick(v, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // mDataset must be non-null; the adapter neither copies nor checks it.
        return mDataset.size();
    }


    /**
     * Looks up each row's views once, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView detail_bt;

        TextView title_tv;
        TextView vel_max_tv;
        TextView vel_med_tv;
        TextView distancia_tv;
        TextView tiempo_tv;
        TextView desnivel_tv;
        ImageView iv_image;

        ViewHolder(View itemView) {
            super(itemView);

            detail_bt = (TextView) itemView.findViewById(R.id.detail_bt);
            title_tv = (TextView) itemView.findViewById(R.id.title_tv);
            vel_max_tv = (TextView) itemView.findViewById(R.id.vel_max_tv);
            vel_med_tv = (TextView) itemView.findViewById(R.id.vel_med_tv);
            distancia_tv = (TextView) itemView.findViewById(R.id.distancia_tv);
            tiempo_tv = (TextView) itemView.findViewById(R.id.tiempo_tv);
            desnivel_tv = (TextView) itemView.findViewById(R.id.desnivel_tv);
            iv_image = (ImageView) itemView.findViewById(R.id.iv_image);

        }
    }

}
