/*
 * Runs one permission request at a time on behalf of PermissionManager. request drops permissions
 * already granted, stores the callback and asks for the rest. handleResult or finishDenied later
 * reports the outcome and tells the manager the request is finished. The callback is cleared as
 * soon as it fires, so each stored callback runs at most once.
 */
package com.syterex.assistant.utility;

import android.content.Context;

import com.syterex.assistant.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PermissionRequester {
    private PermissionManager permissionManager;

    /**
     * This is the callback of the request in progress. A new request overwrites it, so a callback
     * still waiting then never runs.
     */
    PermissionManager.PermissionCallback callback;

    private Context context;

    PermissionRequester(PermissionManager permissionManager, Context context) {
        this.permissionManager = permissionManager;
        this.context = context;
    }

    private void cancelPending(String message) {
        permissionManager.cancelPending(message);
    }

    private void dispatchDenied(String[] denials) {
        if (denials != null && denials.length > 0) {
            // Callback here when an explicit list of denials is given to us
            if (callback != null) {
                callback.onDenied();
                callback = null;
            }
        }
    }

    /**
     * Returns a set, so duplicate permissions collapse into one.
     */
    private Set<String> filterUngranted(Collection<String> permissions) {
        Set<String> remaining = new HashSet<>();
        for (String permission : permissions) {
            if (!permissionManager.isGranted(permission)) {
                remaining.add(permission);
            }
        }
        return remaining;
    }

    private void dispatchGranted(String[] grants) {
        if (grants != null && grants.length > 0) {
            // Callback here when an explicit list of grants is given to us
            if (callback != null) {
                callback.onGranted();
                callback = null;
            }
        }
    }

    void finishDenied(Collection<String> denials) {
        String[] denied = denials.toArray(new String[denials.size()]);
        dispatchDenied(denied);
        permissionManager.finishRequest();
    }

    /**
     * If nothing remains, the callback runs at once, is not stored, and finishRequest is not
     * called. Otherwise any pending request for the shared action is cancelled before asking.
     */
    void request(Collection<String> permissions, PermissionManager.PermissionCallback callback) {
        Set<String> remaining = filterUngranted(permissions);
        if (remaining.isEmpty()) {
            // Permissions are already all granted
            callback.onGranted();
        } else {
            this.callback = callback;
            cancelPending(PermissionReceiver.PERMISSION_REQUEST_ACTION);
            requestPermissions(remaining);
        }
    }

    /**
     * Requests the specified permissions directly when the app is in the foreground,
     * otherwise with a title and message.
     * @param permissions Permissions to request
     */
    void requestPermissions(Set<String> permissions) {
        if (AssistantUtils.isAppInForeground(context)) {
            permissionManager.requestDirectly(permissions);
        } else {
            permissionManager.requestWithPrompt(permissions,
                    R.string.title_permission_required,
                    R.string.message_permission_required);
        }
    }

    /**
     * Denials go first, and dispatching clears the callback, so a result with both grants and
     * denials reports only onDenied. With both arrays empty, nothing fires but the request still
     * finishes.
     */
    void handleResult(String[] grants, String[] denials) {
        dispatchDenied(denials);
        dispatchGranted(grants);
        permissionManager.finishRequest();
    }
}
