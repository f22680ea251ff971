/*
 * Signals a voice session has ended, with no data.
 */
package com.syterex.assistant.model;

public class VoiceSessionCompletedEvent {
}
