/*
 * Event that reports whether a tracker was saved successfully.
 */
package com.syterex.assistant.model;

public class TrackerPersistedEvent {
    public boolean success;

    public TrackerPersistedEvent(boolean value) {
        success = value;
    }
}
