// Stands in for the Facebook SDK's LoginManager (a sign-in service that can't run here): plain stand-in. Logging out
// clears the current token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        // Only the token is cleared here; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
