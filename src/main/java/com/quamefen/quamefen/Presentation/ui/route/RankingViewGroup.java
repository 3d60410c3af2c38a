/*
 * A FrameLayout row that shows one RouteStats entry in a ranking, filled through
 * ViewWrapper.Binder.bind with its position and the total row count. The view fields are not
 * assigned here; RankingViewGroup_ sets them after inflating ranking_view_group, and bind needs
 * them set first. isCycling chooses between the raw average speed and a pace worked out from time
 * and distance.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quamefen.quamefen.Domain.RouteStats;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.ViewWrapper;
import com.quamefen.quamefen.R;

public class RankingViewGroup extends FrameLayout implements ViewWrapper.Binder<RouteStats> {

    /**
     * Protected so the subclass can assign these after inflating the layout.
     */
    protected TextView tv_user;
    protected TextView tv_distance_traveled;
    protected TextView tv_time;
    protected TextView tv_speed_max;
    protected TextView tv_speed_average;
    protected View vg_line_below;
    /**
     * Stays false when the view is created from the AttributeSet constructor.
     */
    private boolean isCycling;

    public RankingViewGroup(Context context, boolean isCycling) {
        super(context);
        this.isCycling = isCycling;
        // Fills the parent's width and wraps its content height.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public RankingViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(RouteStats item, int position, int total) {
        // Tints the existing background of tv_user with the theme's colorPrimary, falling back to
        // colorPrimaryDefault; tv_user needs a non-null background.
        tv_user.getBackground().setColorFilter(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault), PorterDuff.Mode.SRC_ATOP);
        // Rank is 1-based: position 0 shows "1 - " before the user name.
        tv_user.setText((position + 1) + " - " + item.getUser());
        // Time and distance are printed raw, with no units.
        tv_time.setText("" + item.getTime());
        tv_distance_traveled.setText("" + item.getDistance());
        if(isCycling) {
            tv_speed_average.setText("" + item.getSpeedAverage());
        }else {
            // Pace in minutes per kilometre, rounded to whole minutes; no distance gives 0
            float distance = item.getDistance() / 1000f;
            // For example, 5500 m is 5.5 km and 1800 s is 30 min, so the row shows 5 min/km
            // (5.45).
            long avgSpeed = distance > 0 ? Math.round((item.getTime() / 60f) / distance) : 0;
            tv_speed_average.setText(String.valueOf(avgSpeed) + " min/km");
        }
        tv_speed_max.setText("" + item.getSpeedMax());
        // Hides the separator only on the last row: with a total of 5, position 4 gets GONE and
        // positions 0–3 get VISIBLE.
        vg_line_below.setVisibility(position == total - 1 ? View.GONE : View.VISIBLE);
    }
}
