/*
 * Shows a notification when an alarm broadcast arrives, using the intent's "action" extra as its
 * text, or a default alarm string when that extra is missing. Tapping the notification opens
 * MainActivity and removes the notification.
 */
package com.syterex.assistant.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so either one
        // falls back to the default text.
        if (TextUtils.isEmpty(action)) {
            action = context.getString(R.string.notification_alarm);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        context.NOTIFICATION_SERVICE);

        // The notification is posted on the "Alarm" channel, registered here for API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("Alarm", context.getString(R.string.notification_alarm), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The channel id here must match the one registered above; on API 26 and later a
        // notification on an unregistered channel is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Alarm");
        notificationBuilder.setContentTitle(context.getString(R.string.notification_title));
        notificationBuilder.setContentText(action);
        notificationBuilder.setSmallIcon(R.drawable.ic_voice_message);
        notificationBuilder.setAutoCancel(true);
        
        Intent newIntent = new Intent(context, MainActivity.class);
        // Request code 0 with the same target means repeated alarms reuse one PendingIntent, and
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE));

        // A fixed id means each new alarm replaces the previous alarm notification instead of
        // adding another one.
        notificationManager.notify(416, notificationBuilder.build());
    }
}
