/*
 * Event holding a single Contact, set by its constructor.
 */
package com.syterex.assistant.model;

public class NewContactAddedEvent {
    public Contact contact;

    public NewContactAddedEvent(Contact contact) {
        this.contact = contact;
    }
}
