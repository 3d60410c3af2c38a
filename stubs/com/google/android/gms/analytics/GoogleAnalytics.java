// Stands in for Google Analytics' GoogleAnalytics (needs the project's tracking config and Google's servers): plain
// stand-in.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored here.
        return new Tracker();
    }
}
