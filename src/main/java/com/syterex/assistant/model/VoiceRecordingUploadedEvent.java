/*
 * Carries the name of an uploaded WAV recording.
 */
package com.syterex.assistant.model;

public class VoiceRecordingUploadedEvent {
    public String wavFilename;
    public VoiceRecordingUploadedEvent(String filename) {
        wavFilename = filename;
    }
}
