// Stands in for Google Analytics' Tracker (needs the project's tracking config and Google's servers): plain stand-in
// that keeps the hits it is given instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /**
     * Shared by every tracker and never cleared here.
     */
    public static final List<Map<String, String>> SENT = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("screenName", screenName);
        SENT.add(sent);
    }
}
