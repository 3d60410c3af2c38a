// Stands in for the Facebook SDK's AccessTokenTracker (a sign-in service that can't run here): plain stand-in, told by
// AccessToken.setCurrentAccessToken while it is tracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracker here follows changes only after startTracking() is called, unlike the SDK's tracker,
 * which starts tracking when constructed.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!tracking.contains(this)) tracking.add(this);
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(tracking)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
