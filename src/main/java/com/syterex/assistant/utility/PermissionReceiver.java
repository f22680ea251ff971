/*
 * Handles the permission request broadcast. While the app is in the foreground it opens
 * PermissionsActivity with the requested permissions; otherwise it cancels that request through
 * PermissionManager. Its action and extra key constants are also used by PermissionRequester and
 * PermissionResultSender.
 */
package com.syterex.assistant.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public class PermissionReceiver extends BroadcastReceiver {
    /**
     * The same action names the result broadcast sent by PermissionResultSender and the pending
     * request that PermissionRequester cancels.
     */
    public static final String PERMISSION_REQUEST_ACTION =
            "com.syterex.androidpermissions.PERMISSIONS_REQUEST";
    public static final String PERMISSION_REQUEST_RESULTS_GRANTED =
            "com.syterex.assistant.PERMISSIONS_GRANTED";
    public static final String PERMISSION_REQUEST_RESULTS_DENIED =
            "com.syterex.assistant.PERMISSIONS_DENIED";
    public static final String PERMISSION_REQUEST_EXTRA = "com.syterex.assistant.PERMISSIONS";

    private static final String tag = AssistantLog.tagFor(PermissionReceiver.class);

    private void launchPermissionsActivity(Context context, String[] permissions) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.putExtra(PERMISSION_REQUEST_EXTRA, permissions);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context, which
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] requestedPermissions = intent.getStringArrayExtra(
                PERMISSION_REQUEST_EXTRA);
        if (AssistantUtils.isAppInForeground(context)) {
            launchPermissionsActivity(context, requestedPermissions);
        } else {
            // Not in the foreground, so cancel the pending request
            PermissionManager pm = PermissionManager.getInstance(context);
            List<String> list = Arrays.asList(requestedPermissions);
            pm.cancelRequest(list);
        }
        // The whole message is passed as the tag with no arguments, so log prints it unchanged.
        AssistantLog.info("Pending permission notification dismissed. Cancelling: " + Arrays.toString(requestedPermissions));
    }
}
