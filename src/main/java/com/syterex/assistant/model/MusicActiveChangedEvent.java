/*
 * Event that reports whether music playback is now active.
 */
package com.syterex.assistant.model;

public class MusicActiveChangedEvent {
    public boolean isMusicActive;

    public MusicActiveChangedEvent(boolean value) {
        isMusicActive = value;
    }
}
