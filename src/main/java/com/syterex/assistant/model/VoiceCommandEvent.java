/*
 * Event that carries a voice command type and its single byte of data.
 */
package com.syterex.assistant.model;

public class VoiceCommandEvent {
    public int type;
    public byte data;

    public VoiceCommandEvent(int commandType, byte commandData) {
        type = commandType;
        data = commandData;
    }
}
