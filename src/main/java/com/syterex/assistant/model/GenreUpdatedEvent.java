/*
 * Carries a genre name together with its current list of media items.
 */
package com.syterex.assistant.model;

import java.util.List;

public class GenreUpdatedEvent {
    public String genre;
    public List<Media> mediaList;

    public GenreUpdatedEvent(String genre, List<Media> mediaList) {
        this.genre = genre;
        this.mediaList = mediaList;
    }
}
