/*
 * Binds a list of UserStadistics.Stadistics entries into RecyclerView rows inflated from
 * stadistic_view_group. Each row shows route name, date, maximum and average speed, elapsed time,
 * distance and elevation. A single image URL given to the constructor is loaded with Glide into
 * every row. Taps on a row go to the ItemClickListener with the position the row was bound at.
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

public class UserStadisticsDetailAdapter extends RecyclerView.Adapter<UserStadisticsDetailAdapter.ViewHolder> {
    /**
     * Kept as passed, not copied, so changes the caller makes to this list appear only once the
     * adapter is notified.
     */
    private ArrayList<UserStadistics.Stadistics> mDataset;
    private Context mContext;
    /**
     * One URL shared by all rows; when null, no image load is started.
     */
    private String image;
    ItemClickListener listener;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title_tv;
        TextView vel_max_tv;
        TextView detail_bt;
        TextView date_tv;
        TextView vel_med_tv;
        TextView tiempo_tv;
        TextView distancia_tv;
        TextView desnivel_tv;
        ImageView iv_image;

        ViewHolder(View v) {
            super(v);
            detail_bt = (TextView) v.findViewById(R.id.detail_bt);
            date_tv = (TextView) v.findViewById(R.id.date_tv);
            title_tv = (TextView) v.findViewById(R.id.title_tv);
            vel_max_tv = (TextView) v.findViewById(R.id.vel_max_tv);
            vel_med_tv = (TextView) v.findViewById(R.id.vel_med_tv);
            distancia_tv = (TextView) v.findViewById(R.id.distancia_tv);
            tiempo_tv = (TextView) v.findViewById(R.id.tiempo_tv);
            desnivel_tv = (TextView) v.findViewById(R.id.desnivel_tv);
            iv_image = v.findViewById(R.id.iv_image);
        }
    }

    /**
     * The listener is called in onClick without a null check, so a row tap needs a non-null
     * listener here.
     */
    public UserStadisticsDetailAdapter(Context context, ArrayList<UserStadistics.Stadistics> myDataset, String mUrl, ItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        image = mUrl;
        this.listener = listener;
    }

    @Override
    public UserStadisticsDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stadistic_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        UserStadistics.Stadistics stadistics = mDataset.get(position);
        // With a null URL, iv_image keeps whatever drawable it already holds.
        if(image!=null) Glide.with(mContext).load(image).into(holder.iv_image);
        // For a null entry no text field or button visibility is touched, but the click listener
        // below is still set.
        if(stadistics!=null){
            holder.title_tv.setText(stadistics.getNombreRuta());
            holder.date_tv.setText(stadistics.getFecha());
            // The int cast drops the fraction, so 27.9 shows as "27 km/h".
            int maxSpeed = (int)stadistics.getVelocidadMaxima();
            holder.vel_max_tv.setText(maxSpeed + " km/h");
            int averageSpeed = (int)stadistics.getVelocidadMedia();
            holder.vel_med_tv.setText(averageSpeed + " km/h");
            int hours, minutes, seconds;
            // Tiempo is split as a count of seconds: 3725 gives 1 hour, 125 % 60... that is 125 /
            // 60 = 2 minutes, and 3725 % 60 = 5 seconds, so "01:02:05". Above 99 hours the hour
            // field simply grows past two digits.
            int secs = (int) stadistics.getTiempo();
            hours = secs / 3600;
            minutes = (secs % 3600) / 60;
            seconds = secs % 60;
            String realTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            holder.tiempo_tv.setText(realTime);
            // Unlike the speeds, distance is not truncated; it is printed in its default string
            // form.
            String formattedDistance = String.valueOf(stadistics.getDistancia());
            holder.distancia_tv.setText(formattedDistance + " km");
            int realDesnivel = (int) stadistics.getDesnivel();
            holder.desnivel_tv.setText(realDesnivel + " m");
            // The detail button is hidden in every row bound with a non-null entry.
            holder.detail_bt.setVisibility(View.GONE);
        }
        // Each bind sets a new listener, replacing the one from the holder's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("testing","share button pressed");
                listener.onItemClick(view, position);
            }
        });

    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }


}
