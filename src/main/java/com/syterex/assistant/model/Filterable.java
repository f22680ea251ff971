/*
 * What FilteredView needs to sort and filter an item: its timestamp, downloaded state and played
 * state.
 */
package com.syterex.assistant.model;

public interface Filterable {
    long getTimestamp();

    boolean getDownloaded();

    boolean getPlayed();
}
