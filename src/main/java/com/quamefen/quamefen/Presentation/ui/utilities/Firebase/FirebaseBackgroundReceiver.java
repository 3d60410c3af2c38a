/*
 * Counts push notifications that arrive as broadcasts while the app is in the background. The
 * target is read from the intent extras. Chat messages bump one pending counter kept by
 * ChatService. Friend and new-group targets bump a counter kept for their own target and announce
 * it to in-process listeners through a local "Social" broadcast.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.Firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamefen.quamefen.Data.ChatService;

public class FirebaseBackgroundReceiver extends WakefulBroadcastReceiver {

    private final String TAG = "FirebaseReceiver";

    public FirebaseBackgroundReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {

            Bundle bundle = intent.getExtras();

            String payload = bundle.getString("payload");

            if(payload == null) payload = bundle.getString("gcm.notification.payload");

            String target = bundle.getString("rx_fcm_key_target");

            // The target may come under a plain key or under the gcm.notification prefix, and the
            // plain key wins when both are present. With neither key set, nothing is counted.
            if(target == null) target = bundle.getString("gcm.notification.rx_fcm_key_target");

            if (target != null) {
                if(target.equals("message_chat")){
                    // Chat messages use the counter without a target key and send no local
                    // broadcast; for example, a stored 3 becomes 4.
                    int cpendings = ChatService.getPendingNots(context);
                    cpendings = cpendings + 1;
                    ChatService.setPendingNots(context, cpendings);
                }
                if(target.equals("friend") || target.equals("newGroup")) {
                    // Count the pending notification for this target, then tell the UI about it
                    int pendings = ChatService.getPendingNots(context, target);
                    pendings++;
                    ChatService.setPendingNots(context, pendings, target);

                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                    // Receivers registered for the "Social" action get the target name in the
                    // "target" extra.
                    Intent intent1 = new Intent("Social");
                    intent1.putExtra("target", target);
                    broadcaster.sendBroadcast(intent1);
                }
            }

        }
    }
}
