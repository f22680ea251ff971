/*
 * Builds notifications that open a given intent when tapped and posts them through the
 * NotificationManager taken from the context.
 */
package com.syterex.assistant.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.syterex.assistant.R;

public class NotificationHelper {
    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this(context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private NotificationHelper(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public Notification buildNotification(String intentTitle, String intentText, Intent intent,
                                          PendingIntent deleteIntent) {
        // The request code is the text's hash, so different texts usually get separate
        // PendingIntents while equal texts share one. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, intentText.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT);
        // Posts to the channel id "Message". With auto-cancel, tapping the notification dismisses
        // it.
        return new NotificationCompat.Builder(context, "Message")
                .setContentTitle(intentTitle)
                .setContentText(intentText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_voice_message)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .build();
    }

    /**
     * Posting again with an id already shown replaces that notification.
     */
    public void show(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
