package com.syterex.assistant.model;

/**
 * Posted when audio focus is lost.
 */
public class AudioFocusLostEvent {

}
