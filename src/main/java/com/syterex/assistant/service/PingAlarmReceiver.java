/*
 * On each broadcast it logs and starts PingService, but only on API levels below Oreo (26); from
 * Oreo on, the intent is built but nothing is started.
 */
package com.syterex.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syterex.assistant.utility.AssistantLog;

public class PingAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AssistantLog.tagFor(PingAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        AssistantLog.verbose(TAG, "onReceive");

        Intent launch = new Intent(context, PingService.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(launch);
        }
    }
}
