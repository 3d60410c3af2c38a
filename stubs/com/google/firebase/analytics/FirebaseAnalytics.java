// Stands in for Firebase Analytics' FirebaseAnalytics (needs the project's Google services config and Google's
// servers): plain stand-in.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
}
