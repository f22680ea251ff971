/*
 * Converts the granted and denied sets into string arrays and sends them as extras on a
 * PERMISSION_REQUEST_ACTION intent via LocalBroadcastManager, which delivers only inside this
 * app's process.
 */
package com.syterex.assistant.utility;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Set;

/**
 * Broadcasts the result of a permission request locally.
 */
public class PermissionResultSender {
    private final Context context;

    public PermissionResultSender(Context context) {
        this.context = context;
    }

    /**
     * Empty sets become zero-length arrays. Listeners read the results under PermissionReceiver's
     * granted and denied keys.
     */
    public void broadcastResults(Set<String> permissionsGranted, Set<String> permissionsDenied) {
        Intent result = new Intent(PermissionReceiver.PERMISSION_REQUEST_ACTION);
        String[] granted = permissionsGranted.toArray(
                new String[permissionsGranted.size()]);
        String[] denied = permissionsDenied.toArray(
                new String[permissionsDenied.size()]);
        result.putExtra(PermissionReceiver.PERMISSION_REQUEST_RESULTS_GRANTED, granted);
        result.putExtra(PermissionReceiver.PERMISSION_REQUEST_RESULTS_DENIED, denied);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(result);
    }
}
