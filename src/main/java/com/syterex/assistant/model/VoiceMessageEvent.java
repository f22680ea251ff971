/*
 * Carries one text message about a voice event.
 */
package com.syterex.assistant.model;

public class VoiceMessageEvent {
    public String message;

    public VoiceMessageEvent(String message) {
        this.message = message;
    }
}
