/*
 * Signals that a speech synthesis job is starting or ending.
 */
package com.syterex.assistant.model;

public class VoiceSynthesizeJobProgressEvent {
    public boolean start;

    public VoiceSynthesizeJobProgressEvent(boolean start) {
        this.start = start;
    }
}
