/*
 * Reports screen views and picks its tracker lazily, once for each instance of this class.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;

/**
 * Sends screen views to Google Analytics. The tracker is BaseApp's when it has one, otherwise one
 * made on first use.
 */
public class GoogleAnalyticsService {

    // The code names no tracking id.
    private static final String TRACKING_ID = "";

    private Tracker tracker;

    public void send(Context context, String screenName) {
        // The tracker is chosen only once per instance, so if BaseApp gets a tracker later, an
        // instance that already made its own keeps using its own.
        if (tracker == null) {
            tracker = BaseApp.getTracker() != null ? BaseApp.getTracker()
                    : GoogleAnalytics.getInstance(context).newTracker(TRACKING_ID);
        }
        // The screen name is set on the tracker before the hit is built, so the hit carries that
        // name.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
