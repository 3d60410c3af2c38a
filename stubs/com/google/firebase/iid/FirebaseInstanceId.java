// Stands in for Firebase's FirebaseInstanceId (the token comes from Google's servers): plain stand-in. The token is
// only what a caller sets (a test, before it calls the service's onTokenRefresh); null until then.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
