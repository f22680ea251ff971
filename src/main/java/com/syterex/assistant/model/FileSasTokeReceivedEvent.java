/*
 * Event that carries a received file token string.
 */
package com.syterex.assistant.model;

public class FileSasTokeReceivedEvent {
    public String token;

    public FileSasTokeReceivedEvent(String value) {
        token = value;
    }
}
