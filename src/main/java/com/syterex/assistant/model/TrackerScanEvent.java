/*
 * Scan event holding either a found device or a stopped flag. Each constructor leaves the other
 * field at its default.
 */
package com.syterex.assistant.model;

import android.bluetooth.BluetoothDevice;

public class TrackerScanEvent {
    public BluetoothDevice device;
    public boolean stopped;

    public TrackerScanEvent(BluetoothDevice value){
        device = value;
    }

    public TrackerScanEvent(boolean value) {
        stopped = value;
    }
}
