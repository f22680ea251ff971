/*
 * Short-lived activity that runs the system permission dialog for the permissions in its launching
 * intent and hands the outcome to PermissionResultSender.
 */
package com.syterex.assistant.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the permissions in PermissionReceiver.PERMISSION_REQUEST_EXTRA, broadcasts
 * which were granted and which denied, and finishes.
 */
public class PermissionsActivity extends Activity {
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] permissions = getIntent().getStringArrayExtra(
                PermissionReceiver.PERMISSION_REQUEST_EXTRA);
        // A missing or empty list finishes at once without broadcasting, so no result reaches the
        // requester from this launch.
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        Set<String> granted = new HashSet<>();
        Set<String> denied = new HashSet<>();
        for (int i = 0; i < permissions.length; i++) {
            // An entry without a result, as when the request is interrupted and grantResults comes
            // back short or empty, counts as denied: two permissions with no results give both
            // denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // The sets drop duplicates; the broadcast goes out before finish().
        new PermissionResultSender(this).broadcastResults(granted, denied);
        finish();
    }
}
