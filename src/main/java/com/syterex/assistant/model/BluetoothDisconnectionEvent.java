/*
 * Event with no fields; its arrival alone signals a Bluetooth disconnection.
 */
package com.syterex.assistant.model;

public class BluetoothDisconnectionEvent {
}
