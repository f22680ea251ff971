/*
 * Event that pairs a received token with the name of the blob it belongs to.
 */
package com.syterex.assistant.model;

public class LogSasTokeReceivedEvent {
    public String token;
    public String blobName;

    public LogSasTokeReceivedEvent(String urlToken, String blobName) {
        token = urlToken;
        this.blobName = blobName;
    }
}
