/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts, but only for supported devices. A
 * connect stores the device address for later reconnection and starts VoiceCommandService with a
 * connected action. A disconnect is posted on the event bus, and a time check marks a disconnect
 * within 15 seconds of a stored timestamp as a possible duplicate.
 */
package com.syterex.assistant.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.model.BluetoothChangedEvent;
import com.syterex.assistant.model.BluetoothDisconnectionEvent;
import com.syterex.assistant.utility.AssistantUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartUpReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(StartUpReceiver.class);

    @Override
    public void onReceive(Context c, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The support check runs on the device's UUIDs before the action is looked at, so
        // unsupported devices are ignored for both connect and disconnect.
        if (!AssistantUtils.isSupportedDevice(device.getUuids())) {
            return;
        }

        String action = intent.getAction();
        // Actions other than the two ACL events fall through without any effect.
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED: {
                LOG.info(String.format("ACTION_ACL_CONNECTED (%s) %s", device.getName(), device.getAddress()));
                // The battery widget's connect prompt reconnects to these earbuds.
                AssistantUtils.putStringPreference(c, "KEY_PREF_LAST_BLUETOOTH_ADDRESS", device.getAddress());

                Intent newIntent = new Intent(c, VoiceCommandService.class);
                newIntent.setAction("com.syterex.assistant.actions.acl.connected");
                AssistantUtils.startServiceCompat(c, newIntent);

                break;
            }
            case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                long disconnectedTime = AssistantUtils.getLongPreference(c, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME");
                // Example: a timestamp stored 10000 ms ago gives 10000 < 15000, so this branch
                // runs. After the reset to 0 below, the difference equals the current epoch time,
                // which is far above 15000, so the next disconnect takes the else branch.
                if (System.currentTimeMillis() - disconnectedTime < 15000) {
                    LOG.info("Possible duplicated ACTION_ACL_DISCONNECTED event");

                    BusHolder.getBus().post(new BluetoothDisconnectionEvent());
                    AssistantUtils.putLongPreference(c, "PREF_KEY_BLUETOOTH_DISCONNECTED_TIME", 0);
                } else {
                    LOG.info("ACTION_ACL_DISCONNECTED");
                    // false reports the device as no longer connected.
                    BusHolder.getBus().post(new BluetoothChangedEvent(false));
                }
                break;
            }
        }
    }

}
