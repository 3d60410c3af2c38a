/*
 * Renders NewRouteStats entries as ranking rows from ranking_view_group: user, distance in km,
 * average and maximum speed in whole km/h, and time as hh:mm:ss. Speeds and time come in as
 * strings and are parsed during binding. Rows have no click handling.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamefen.quamefen.Domain.NewRouteStats;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

public class NewRouteStatsAdapter extends RecyclerView.Adapter<NewRouteStatsAdapter.ViewHolder> {
    /**
     * Kept as passed; the adapter only reads it.
     */
    private ArrayList<NewRouteStats> mDataset;
    private Context mContext;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_user;
        TextView tv_time;
        TextView tv_speed_average;
        TextView tv_speed_max;
        TextView tv_distance_traveled;


        ViewHolder(View v) {
            super(v);
            tv_user = (TextView) v.findViewById(R.id.tv_user);
            tv_time = (TextView) v.findViewById(R.id.tv_time);
            tv_speed_average = (TextView) v.findViewById(R.id.tv_speed_average);
            tv_speed_max = (TextView) v.findViewById(R.id.tv_speed_max);
            tv_distance_traveled = (TextView) v.findViewById(R.id.tv_distance_traveled);
        }
    }

    public NewRouteStatsAdapter(Context context, ArrayList<NewRouteStats> myDataset) {
        mDataset = myDataset;
        mContext = context;
    }

    @Override
    public NewRouteStatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ranking_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        NewRouteStats stats = mDataset.get(position);
        holder.tv_user.setText(stats.getUser());
        // Distance is appended unchanged, with no rounding.
        holder.tv_distance_traveled.setText(stats.getDistance() + " km");

        // Parsing a non-numeric string throws NumberFormatException and a null throws
        // NullPointerException, so binding fails for that row. For a valid value the cast
        // truncates, so "23.8" shows "23 km/h".
        int averageSpeed = (int)Double.parseDouble(stats.getSpeedAverage());
        holder.tv_speed_average.setText(averageSpeed + " km/h");
        int maxSpeed = (int)Double.parseDouble(stats.getSpeedMax());
        holder.tv_speed_max.setText(maxSpeed + " km/h");
        // A null time clears tv_time (a recycled row may show another entry's time) and ends
        // binding here.
        if(stats.getTime()==null) {
            holder.tv_time.setText("");
            return;
        }
        int hours, minutes, seconds;
        // The string is parsed as a float and truncated to whole seconds. For example "3725.9"
        // gives 3725, then 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, which
        // shows "01:02:05".
        int secs = (int) Float.valueOf(stats.getTime()).floatValue();
        hours = secs / 3600;
        minutes = (secs % 3600) / 60;
        seconds = secs % 60;
        String realTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        holder.tv_time.setText(realTime);
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }


}
