/*
 * Signals that the media list of the named genre changed.
 */
package com.syterex.assistant.model;

public class MediaListUpdatedEvent {
    public String genre;

    public MediaListUpdatedEvent(String genre) {
        this.genre = genre;
    }
}
