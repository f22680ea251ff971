/*
 * Completion event whose constructors hand an id and message to the base event.
 */
package com.syterex.assistant.model;

public class DeleteUserCompletedEvent extends BaseCompletedEvent {
    public DeleteUserCompletedEvent() {
        super();
    }
    public DeleteUserCompletedEvent(long id, String message) {
        // The cast keeps only the long id's low 32 bits.
        super((int)id, message);
    }
}
