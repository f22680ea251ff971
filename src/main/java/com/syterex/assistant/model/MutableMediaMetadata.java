package com.syterex.assistant.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holds the metadata of one track. The field is left mutable so MusicProvider can swap in a copy
 * (for example one that carries album art) without rebuilding its maps.
 */
public class MutableMediaMetadata {
    public final String trackId;

    public MediaMetadataCompat metadata;

    public MutableMediaMetadata(String trackId, MediaMetadataCompat metadata) {
        this.trackId = trackId;
        this.metadata = metadata;
    }
}
