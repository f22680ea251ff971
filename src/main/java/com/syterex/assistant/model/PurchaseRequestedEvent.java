/*
 * Event that requests a purchase, tagged with where the request came from.
 */
package com.syterex.assistant.model;

public class PurchaseRequestedEvent {
    public String from;

    public PurchaseRequestedEvent(String value) {
        from = value;
    }
}
