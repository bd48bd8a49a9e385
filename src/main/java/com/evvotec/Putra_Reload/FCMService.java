/*
 * Receives Firebase Cloud Messaging messages and turns each notification payload into a system
 * notification that opens MainActivity when tapped. Each message gets its own notification plus a
 * group summary under the same group key, so several messages collapse under one summary entry. On
 * Android O and later it first registers channel "1" and posts through NotificationManager; older
 * versions post through NotificationManagerCompat with no channel. The new-token callback ignores
 * the token it is given.
 */
package com.evvotec.Putra_Reload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMService extends FirebaseMessagingService {
    /**
     * Shared by every per-message notification and by the summary; if the two sides used different
     * keys the messages would no longer be grouped under the summary.
     */
    String GROUP_KEY = "com.evvotec.Putra_Reload.GROUP_NOTIFICATION";
    /**
     * The summary is always posted under id 0, so each message replaces the previous summary
     * instead of adding another one.
     */
    int SUMMARY_ID = 0;

    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Title and body are read from the notification payload; a data-only message has none
        // and posts nothing.
        if (message.getNotification() == null) {
            return;
        }
        String message_title = message.getNotification().getTitle();
        String message_body = message.getNotification().getBody();
        // The current millisecond count is narrowed to int, keeping only its low 32 bits, so each
        // message normally gets a fresh id and stacks; two messages in the same millisecond share
        // an id and the second replaces the first.
        int notif_id = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task makes MainActivity start as the fresh root of a new task when the
        // notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with an identical intent every time means all notifications resolve to
        // the same PendingIntent, which carries no message-specific extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = "Transaction notifications";
            String channel_desc = "Get notifications about your transactions";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating a channel whose id already exists is allowed, so this runs on every
            // message; an existing channel keeps any importance the user has changed.
            NotificationChannel notificationChannel = new NotificationChannel("1", channel_name, importance);
            notificationChannel.setDescription(channel_desc);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "1");
            notificationBuilder
                    .setContentTitle(message_title)
                    .setContentText(message_body)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message_body))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY);

            Notification summaryNotification =
                    new NotificationCompat.Builder(this, "1")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setGroup(GROUP_KEY)
                            .setGroupSummary(true)
                            .build();

            // On this branch the summary is posted before the message notification.
            notificationManager.notify(SUMMARY_ID, summaryNotification);
            notificationManager.notify(notif_id, notificationBuilder.build());
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // This builder takes no channel id because it is only used below Android O, where
            // channels do not exist.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder
                    .setContentTitle(message_title)
                    .setContentText(message_body)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message_body))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setGroup(GROUP_KEY);

            // Unlike the Android O branch, this summary also carries the message body as expanded
            // text.
            Notification summaryNotification =
                    new NotificationCompat.Builder(this)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message_body))
                            .setGroup(GROUP_KEY)
                            .setGroupSummary(true)
                            .build();
            // On this branch the message notification is posted before the summary.
            notificationManager.notify(notif_id, notificationBuilder.build());
            notificationManager.notify(SUMMARY_ID, summaryNotification);
        }
    }
}
