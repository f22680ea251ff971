/*
 * Event that carries whether a Bluetooth connection is now present.
 */
package com.syterex.assistant.model;

public class BluetoothChangedEvent {
    public boolean connected;

    public BluetoothChangedEvent(boolean value){
        connected = value;
    }
}
