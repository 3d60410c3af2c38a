// Stands in for the Facebook SDK's AccessToken (a sign-in service that can't run here): plain stand-in. Nothing here
// signs in: the current token is only what a caller sets (a test), and the started trackers are told of each change.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        // Trackers are called here synchronously, on the caller's thread; the Facebook SDK
        // notifies them through a local broadcast instead.
        AccessTokenTracker.notifyChanged(oldAccessToken, accessToken);
    }
}
