package com.belriren.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ComerFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // Messages with an empty data map are ignored, even when they carry a notification
        // payload.
        if (data.size() > 0) {
            String section = null;
            if (data.keySet().contains("section")) {
                section = data.get("section");
            }

            // data-only messages carry no notification payload
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // Only the notification title is shown. A null title falls back to the app name in
            // sendNotification.
            sendNotification(notification != null ? notification.getTitle() : null, section);
        }
    }

    private void sendNotification(String title, String section) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("section", section);

        // Request code 0 with FLAG_ONE_SHOT: the intent can be sent once. FLAG_UPDATE_CURRENT puts
        // this message's section into a pending intent not yet sent, so the tap opens the latest.
        // Tapping opens the splash screen with the section extra, which may be null.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name doubles as the channel id, so the builder and the channel use the same
        // string.
        String channelId = getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle((title == null) ? getText(R.string.app_name) : title)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps its current settings, so this runs for
            // every message.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id makes each new notification replace the previous one.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String firebaseToken) {
        super.onNewToken(firebaseToken);

        // update token var
        GlobalData.firebaseToken = firebaseToken;

        // mark the token as not yet sent to the server
        GlobalData.firebaseTokenSentToServer = false;
    }

}
