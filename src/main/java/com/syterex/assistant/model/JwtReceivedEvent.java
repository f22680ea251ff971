/*
 * Event that carries a JWT string once one has been received.
 */
package com.syterex.assistant.model;

public class JwtReceivedEvent {
    public String token;

    public JwtReceivedEvent(String value) {
        token = value;
    }
}
