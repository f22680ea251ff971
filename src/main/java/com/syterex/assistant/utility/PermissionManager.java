/*
 * Keeps one app-wide instance that listens for permission results on the local broadcast manager
 * and forwards them to a PermissionRequester built with this manager. Its other methods start
 * PermissionsActivity directly, post or withdraw the single prompt notification, settle a
 * dismissed request as denied, and check whether a permission is granted. Results only arrive
 * through the local broadcast, so a sender must use LocalBroadcastManager with
 * PERMISSION_REQUEST_ACTION.
 */
package com.syterex.assistant.utility;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Asks for runtime permissions on behalf of code that has no activity, such as the voice session.
 * In the foreground PermissionsActivity asks at once. In the background a notification prompts
 * first: tapping it opens PermissionsActivity, dismissing it reaches PermissionReceiver. The result
 * comes back as a local broadcast from PermissionResultSender and is handed to the requester.
 */
public class PermissionManager {
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * One fixed id: a new prompt replaces the one showing, and finishRequest or cancelPending
     * removes it.
     */
    private static final int NOTIFICATION_ID = 413;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PermissionManager instance;

    private final Context context;
    private final PermissionRequester requester;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both arrays are passed on as received, without a null check.
            requester.handleResult(
                    intent.getStringArrayExtra(PermissionReceiver.PERMISSION_REQUEST_RESULTS_GRANTED),
                    intent.getStringArrayExtra(PermissionReceiver.PERMISSION_REQUEST_RESULTS_DENIED));
        }
    };

    private PermissionManager(Context context) {
        this.context = context;
        requester = new PermissionRequester(this, context);
        // Registered once, in the constructor, so the receiver lives as long as the singleton.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver,
                new IntentFilter(PermissionReceiver.PERMISSION_REQUEST_ACTION));
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps no activity alive; later calls with any context get
            // this first instance.
            instance = new PermissionManager(context.getApplicationContext());
        }
        return instance;
    }

    public void requestPermissions(List<String> permissions, PermissionCallback callback) {
        requester.request(permissions, callback);
    }

    /**
     * The prompt was dismissed in the background: the request ends as denied.
     */
    public void cancelRequest(List<String> permissions) {
        requester.finishDenied(permissions);
    }

    /**
     * Withdraws the prompt of an earlier request, with the intent of the given action.
     */
    public void cancelPending(String action) {
        // FLAG_NO_CREATE only looks up an existing broadcast PendingIntent to PermissionReceiver
        // with this action and request code 0, giving null when there is none; the notification is
        // cancelled either way.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PermissionReceiver.class).setAction(action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            pending.cancel();
        }
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void finishRequest() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    public void requestDirectly(Set<String> permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PermissionReceiver.PERMISSION_REQUEST_EXTRA, toArray(permissions));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void requestWithPrompt(Set<String> permissions, int titleRes, int messageRes) {
        String[] requested = toArray(permissions);

        Intent ask = new Intent(context, PermissionsActivity.class);
        ask.putExtra(PermissionReceiver.PERMISSION_REQUEST_EXTRA, requested);
        ask.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later prompt reuse this PendingIntent,
        // replacing its extras with the newer permission list.
        PendingIntent askIntent = PendingIntent.getActivity(context, 0, ask,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delete intent reaches PermissionReceiver when the user clears the notification; its
        // action is the one cancelPending can look up.
        Intent dismissed = new Intent(context, PermissionReceiver.class);
        dismissed.setAction(PermissionReceiver.PERMISSION_REQUEST_ACTION);
        dismissed.putExtra(PermissionReceiver.PERMISSION_REQUEST_EXTRA, requested);
        PendingIntent dismissedIntent = PendingIntent.getBroadcast(context, 0, dismissed,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // "Message" is the notification channel id; on platforms with channels, the channel must
        // exist for the notification to show.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Message")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(messageRes))
                .setContentIntent(askIntent)
                .setDeleteIntent(dismissedIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    private static String[] toArray(Collection<String> permissions) {
        // Sized to the collection, so toArray fills and returns this array.
        return permissions.toArray(new String[permissions.size()]);
    }
}
