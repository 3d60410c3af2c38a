/*
 * Turns each incoming Firebase message into a system notification and, depending on its target,
 * into in-app signals. On Android O and later it first makes sure the notification channel exists,
 * then takes the title and body from the data or notification part. Chat payloads are forwarded as
 * a local "Chat_message" broadcast. Other targets are counted and announced with a local "Social"
 * broadcast. Finally it posts a notification that opens the app's launch activity.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quamefen.quamefen.Data.ChatService;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.R;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel id shared by setupChannels and every notification built here; Android O and later
     * route notifications by it.
     */
    public static final String ADMIN_CHANNEL_ID ="10001";
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Fetched before setupChannels, which skips creating the channel while this field is null.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        int notificationID;
        // Registering a channel whose id already exists does not create a duplicate, so running
        // this on every message leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }

        Random random = new Random();
        notificationID = random.nextInt(60000);

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Casting the millisecond clock to int keeps only its low 32 bits, so the value can be
        // negative; it serves only as the PendingIntent request code.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");

        // A data title takes precedence. Without one, both title and body come from the
        // notification part, and any data body is dropped; a data-only message has no
        // notification part and keeps its data body.
        if(title == null && remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // The target is looked up only in the data part, first under the plain key and then under
        // the gcm.notification key.
        String target = remoteMessage.getData().get("rx_fcm_key_target");
        if(target == null) target = remoteMessage.getData().get("gcm.notification.rx_fcm_key_target");

        if (target != null) {
            // Chat messages are not counted here. The raw payload string goes to listeners of
            // "Chat_message" and is null when the data has no payload.
            if(target.equals("message_chat")){
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
                Intent intent1 = new Intent("Chat_message");
                intent1.putExtra("message", remoteMessage.getData().get("payload"));
                broadcaster.sendBroadcast(intent1);
            }else{
                // Every other target, not only friend and newGroup, is counted under its own name
                // and announced with the "Social" action; for example, a stored count of 2 for
                // that target becomes 3.
                int pendings = ChatService.getPendingNots(getBaseContext(), target);
                pendings++;
                ChatService.setPendingNots(getBaseContext(), pendings, target);

                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getBaseContext());
                Intent intent1 = new Intent("Social");
                intent1.putExtra("target", target);
                broadcaster.sendBroadcast(intent1);
            }
        }


        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder=null;
        // The builder gets no channel at construction; setChannelId below supplies it, and
        // versions before O ignore it.
        notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setChannelId(ADMIN_CHANNEL_ID);
        // The id comes from the clock, so each message posts its own notification instead of
        // replacing an earlier one, unless two arrive within the same millisecond.
        int identify = (int) System.currentTimeMillis();
        notificationManager.notify(identify, notificationBuilder.build());
    }

    /**
     * Registers a high-importance channel whose name and description come from string resources.
     * It uses red lights, full lock-screen visibility and a vibration pattern of 0 ms wait, 1000
     * ms on, 500 ms off, 1000 ms on.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel = null;
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        adminChannel.enableVibration(true);
        adminChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
}
