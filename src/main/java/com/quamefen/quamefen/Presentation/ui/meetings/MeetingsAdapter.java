/*
 * Binds a list of meetings to rows inflated from meeting_view_group. Each row shows the title, the
 * description, the date with its week-day name, the start and end hours, and an image. A non-empty
 * image URL is loaded with Glide; otherwise Picasso loads a bundled placeholder. Only the
 * meeting's organiser, found by matching userId, sees the detail icon, and a tap on it is reported
 * as an edit. The play icon reports a start-route tap and the row itself a plain tap. All taps go
 * through the shared MeetingItemClickListener along with the row position.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference and not copied; it may be null, in which case
     * getItemCount reports no rows.
     */
    private ArrayList<Meeting> mDataset;
    private Context mContext;
    /**
     * Compared with each meeting's admin id by calling equals on it, so it must not be null.
     */
    private String userId;
    private MeetingItemClickListener listener;

    /**
     * Looks up each row's views once per inflation, so binding a recycled row does no findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title_tv,tv_description,
                tv_date, start_hour_title_tv, start_hour_tv, end_hour_title_tv, end_hour_tv, tv_admin;
        ImageView iv_meeting, iv_detail, iv_play, iv_image;

        ViewHolder(View v) {
            super(v);
            title_tv = v.findViewById(R.id.tv_title);
            tv_date = v.findViewById(R.id.tv_date);
            tv_description = v.findViewById(R.id.tv_description);
            iv_meeting = v.findViewById(R.id.iv_meeting);
            iv_detail = v.findViewById(R.id.iv_detail);
            iv_play = v.findViewById(R.id.iv_play);
            iv_image = v.findViewById(R.id.iv_image);
            start_hour_title_tv = v.findViewById(R.id.start_hour_title_tv);
            start_hour_tv = v.findViewById(R.id.start_hour_tv);
            end_hour_title_tv = v.findViewById(R.id.end_hour_title_tv);
            end_hour_tv = v.findViewById(R.id.end_hour_tv);
        }
    }


    public MeetingsAdapter(Context context, ArrayList<Meeting> myDataset, String userId, MeetingItemClickListener listener) {
        mDataset = myDataset;
        mContext = context;
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public MeetingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meeting_view_group, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Meeting quedada = mDataset.get(position);
        holder.title_tv.setText(quedada.getTitulo());
        holder.tv_description.setText(quedada.getDescripcion());
        // The raw date string is shown first, so it is still what appears if the parse below
        // fails.
        holder.tv_date.setText(quedada.getFechaquedada());

        if(quedada.getFechaquedada() != null){
            DateFormat formatter ;
            Date dateStart = null;
            // Expects day/month/year separated by slashes. SimpleDateFormat is lenient by default,
            // so out-of-range parts roll over instead of failing, and text after a valid date is
            // ignored. On success the cell shows the week-day name, a line break, and then the
            // original string.
            formatter = new SimpleDateFormat("dd/MM/yyyy");
            try {
                dateStart = formatter.parse(quedada.getFechaquedada());
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateStart);
                String weekDay = getNameDay(cal.get(Calendar.DAY_OF_WEEK));
                holder.tv_date.setText(weekDay + "\n" + quedada.getFechaquedada());

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        if(quedada.getHorainicio() != null)
            holder.start_hour_tv.setText(quedada.getHorainicio());

        if(quedada.getHorafinprevista() != null)
            holder.end_hour_tv.setText(quedada.getHorafinprevista());

        // Only the organiser sees the detail icon. INVISIBLE rather than GONE keeps its space, so
        // the rows stay aligned.
        if(userId.equals(quedada.getIdadminquedada())){
            holder.iv_detail.setVisibility(View.VISIBLE);
            holder.iv_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("testing","share button pressed");
                    // Reports edit=true with the position captured at bind time, so the rows must
                    // be rebound whenever the list changes; the fragment does this by rebuilding
                    // or notifying the adapter.
                    listener.onItemClick(v, position, true, false);
                }
            });
        }else{
            holder.iv_detail.setVisibility(View.INVISIBLE);
        }

        // A non-empty URL is loaded with Glide. A null or empty value gets the empty_img drawable
        // through Picasso, fitted and centred inside the view.
        if(quedada.getImagen() != null){
            if(!quedada.getImagen().equals("")){
                Glide.with(mContext)
                        .load(quedada.getImagen())
                        .into(holder.iv_meeting);
            }else{
                Picasso.with(mContext)
                        .load(R.drawable.empty_img)
                        .centerInside()
                        .fit()
                        .into(holder.iv_meeting);
            }

        }else{
            Picasso.with(mContext)
                    .load(R.drawable.empty_img)
                    .centerInside()
                    .fit()
                    .into(holder.iv_meeting);
        }

        holder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play icon reports startRoute=true, which the fragment turns into a
                // StartRouteFragment for this meeting.
                listener.onItemClick(v, position,false, true);
            }
        });

        // A tap on the row itself carries neither flag, and the fragment answers it by opening the
        // detail activity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testing","share button pressed");
                listener.onItemClick(v, position, false, false);
            }
        });
    }

    /**
     * Maps Calendar day constants to string resources. SUNDAY and any other value fall through to
     * default; for example, a date that falls on a Saturday yields Calendar.SATURDAY and the
     * sabado string.
     */
    private String getNameDay(int day){
        switch (day){
            case Calendar.MONDAY:
                return mContext.getResources().getString(R.string.lunes);
            case Calendar.TUESDAY:
                return mContext.getResources().getString(R.string.martes);
            case Calendar.WEDNESDAY:
                return mContext.getResources().getString(R.string.miercoles);
            case Calendar.THURSDAY:
                return mContext.getResources().getString(R.string.jueves);
            case Calendar.FRIDAY:
                return mContext.getResources().getString(R.string.viernes);
            case Calendar.SATURDAY:
                return mContext.getResources().getString(R.string.sabado);
                default:
                    return mContext.getResources().getString(R.string.domingo);
        }
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null dataset counts as an empty list rather than an error.
        if(mDataset == null)
            return 0;
        return mDataset.size();
    }
}
