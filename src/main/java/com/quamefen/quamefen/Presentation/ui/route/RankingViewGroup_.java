/*
 * Extends RankingViewGroup by inflating ranking_view_group into itself and assigning the parent's
 * view fields once the layout exists. The build methods construct the view and call
 * onFinishInflate right away, so the returned view is ready to bind. A bare constructor leaves the
 * fields null until onFinishInflate runs. Construction registers the instance with its own
 * OnViewChangedNotifier, and inflation then fires that notifier, which leads to onViewChanged.
 */
package com.quamefen.quamefen.Presentation.ui.route;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quamefen.quamefen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RankingViewGroup_
    extends RankingViewGroup
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated only once, even if onFinishInflate runs again (once from
     * build and again from the framework).
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Use these factories rather than the constructors to get a view whose fields are already set.
     */
    public static RankingViewGroup build(Context context, AttributeSet attrs) {
        RankingViewGroup_ instance = new RankingViewGroup_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static RankingViewGroup build(Context context, boolean isCycling) {
        RankingViewGroup_ instance = new RankingViewGroup_(context, isCycling);
        instance.onFinishInflate();
        return instance;
    }

    public RankingViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RankingViewGroup_(Context context, boolean isCycling) {
        super(context, isCycling);
        init_();
    }

    private void init_() {
        // The static current notifier is swapped to this instance's notifier so the registration
        // lands there, then the previous one is restored so registrations for other objects are
        // not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as root attaches the layout's children directly to this FrameLayout.
            inflate(getContext(), R.layout.ranking_view_group, this);
            // Calls onViewChanged(this), which fills the view fields from the just-inflated
            // layout.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, even when inflation is skipped.
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a mismatched type surfaces as a ClassCastException at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tv_user = ((TextView) hasViews.internalFindViewById(R.id.tv_user));
        tv_time = ((TextView) hasViews.internalFindViewById(R.id.tv_time));
        tv_speed_average = ((TextView) hasViews.internalFindViewById(R.id.tv_speed_average));
        tv_speed_max = ((TextView) hasViews.internalFindViewById(R.id.tv_speed_max));
        tv_distance_traveled = ((TextView) hasViews.internalFindViewById(R.id.tv_distance_traveled));
        vg_line_below = hasViews.internalFindViewById(R.id.vg_line_below);
    }

}
