/*
 * Starts the voice service through AssistantUtils on every broadcast it receives, without checking
 * the intent's action.
 */
package com.syterex.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syterex.assistant.utility.AssistantUtils;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AssistantUtils.startVoiceService(context);
    }
}
