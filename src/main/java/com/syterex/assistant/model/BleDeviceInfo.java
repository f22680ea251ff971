/*
 * Tracks one sighted device: its power, its single flag and its model, plus when it was first and
 * last seen.
 */
package com.syterex.assistant.model;

public class BleDeviceInfo {
    public long firstTimestamp;
    public long lastTimestamp;
    public int power;
    public boolean single;
    public int model;

    public BleDeviceInfo(int value, boolean isSingle, int modelNumber) {
        firstTimestamp = System.currentTimeMillis();
        lastTimestamp = firstTimestamp;
        power = value;
        single = isSingle;
        model = modelNumber;
    }

    /**
     * Refreshes lastTimestamp, power and single; firstTimestamp and model keep their values from
     * construction.
     */
    public void update(int value, boolean isSingle) {
        lastTimestamp = System.currentTimeMillis();
        power = value;
        single = isSingle;
    }
}
