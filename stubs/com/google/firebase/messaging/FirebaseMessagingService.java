// Stands in for Firebase Cloud Messaging's FirebaseMessagingService (messages come from Google's servers): plain
// stand-in, a service whose onMessageReceived nothing here calls but a test.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
