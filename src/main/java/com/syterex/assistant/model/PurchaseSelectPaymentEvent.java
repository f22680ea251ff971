/*
 * Event that asks for a payment method to be chosen, tagged with its source.
 */
package com.syterex.assistant.model;

public class PurchaseSelectPaymentEvent {
    public String from;

    public PurchaseSelectPaymentEvent(String value) {
        from = value;
    }
}
