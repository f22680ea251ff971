/*
 * Reconnects to the Bluetooth device whose address was last stored under
 * KEY_PREF_LAST_BLUETOOTH_ADDRESS, and does nothing when no address has been saved.
 */
package com.syterex.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syterex.assistant.utility.AssistantUtils;

public class ConnectBluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String address = AssistantUtils.getStringPreference(context, "KEY_PREF_LAST_BLUETOOTH_ADDRESS", null);
        // With a null default, a preference that was never stored also skips the connect call.
        if (TextUtils.isEmpty(address)) {
            return;
        }

        AssistantUtils.connectBluetooth(context, address);
    }
}
