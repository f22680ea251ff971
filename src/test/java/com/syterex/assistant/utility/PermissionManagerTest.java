/*
 * Drives PermissionManager through its two prompt paths. In the foreground it starts
 * PermissionsActivity, and that activity's onRequestPermissionsResult answer reaches the callback.
 * With the process marked cached, it posts a notification instead, and handing that notification's
 * delete intent to PermissionReceiver counts as a denial. Each callback appends to one shared
 * builder, so the final string records the outcomes in order.
 */
package com.syterex.assistant.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * Each callback appends "granted " or "denied " with a trailing space, which is why every
     * expected string ends in a space.
     */
    private final StringBuilder results = new StringBuilder();

    /** The manager is a process-wide singleton: a service of an earlier test made it for that test's application. */
    @Before
    public void freshManager() throws Exception {
        // The field is looked up by name, so renaming it in PermissionManager makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field instance = PermissionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void grantedAndDeniedPermissionsReachTheCallback() {
        // Each answer completes before the next request starts, so the denied camera result comes
        // before the granted audio result: "denied granted ".
        answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("denied granted ", results.toString());

        // In the background a notification prompts; dismissing it denies.
        Application app = RuntimeEnvironment.getApplication();
        // The process info uses the app's own process name and pid 1. With importance
        // IMPORTANCE_CACHED and this as the only process the shadow reports, the app counts as
        // being in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getApplicationInfo().processName, 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        request(Manifest.permission.CALL_PHONE);
        // get(0) takes the first posted notification. If no prompt was posted, this throws
        // IndexOutOfBoundsException.
        Notification prompt = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // getSavedIntent unwraps the PendingIntent that was stored as deleteIntent, which stands
        // for the user dismissing the prompt.
        new PermissionReceiver().onReceive(app, shadowOf(prompt.deleteIntent).getSavedIntent());
        assertEquals("denied granted denied ", results.toString());
    }

    /** Requests one permission in the foreground and answers the activity's request. */
    private void answer(String permission, int grantResult) {
        Application app = RuntimeEnvironment.getApplication();
        request(permission);
        // getNextStartedActivity returns the intent the manager started, so the activity is built
        // with whatever extras that intent carries.
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant array has a single entry because request always asks for exactly one
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grantResult});
        // Runs the callbacks posted to the main looper, so results is updated before the caller's
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void request(String permission) {
        // Every call passes a one-element list and a new callback that records its outcome in
        // results.
        PermissionManager.getInstance(RuntimeEnvironment.getApplication()).requestPermissions(
                Collections.singletonList(permission),
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        results.append("granted ");
                    }

                    @Override
                    public void onDenied() {
                        results.append("denied ");
                    }
                });
    }
}
