// Stands in for Firebase's FirebaseInstanceIdService (Google's servers refresh the token): plain stand-in, a service
// whose onTokenRefresh nothing here calls but a test.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
