/*
 * Event with one public flag for the playback control bar, set at construction.
 */
package com.syterex.assistant.model;

public class PlaybackControlsEvent {
    public boolean showPlaybackControl;

    public PlaybackControlsEvent(
            boolean showPlaybackControl  // Show control bar or not
    ) {
        this.showPlaybackControl = showPlaybackControl;
    }
}
