/*
 * Result event holding the request string on success, or an error code and message that leave
 * request null.
 */
package com.syterex.assistant.model;

public class AlipayRequestCreatedEvent extends BaseCompletedEvent {
    public String request;

    public AlipayRequestCreatedEvent(String request) {
        this.request = request;
    }

    public AlipayRequestCreatedEvent(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
