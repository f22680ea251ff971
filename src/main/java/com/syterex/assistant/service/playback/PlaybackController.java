/*
 * Connects a media session to a queue and a player. Session commands arrive through
 * SessionCallback and become moves on the MediaSessionBridge queue and calls on MediaCatalog. The
 * catalog's state changes, completions and errors come back through CatalogListener, which
 * rebuilds and reports the playback state. play() reads the bridge's current item each time it
 * runs, so a skip or a media id must reach the bridge before play() is called. The
 * PlaybackCallback may be null or replaced at any time, so each call to it is guarded.
 */
package com.syterex.assistant.service.playback;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Drives the app's own media session: turns the session's commands into calls on the queue
 * (MediaSessionBridge) and the player (MediaCatalog), and reports the playback state.
 */
public class PlaybackController {
    /**
     * onPlaybackState is called on each updatePlaybackState; onShowNotification follows it only
     * for playing or paused; onSaveState comes only when the catalog reports paused or stopped.
     */
    public interface PlaybackCallback {
        void onPlaybackState(PlaybackStateCompat state);

        /** Playback of the current queue item is about to start. */
        void onPlayStarted();

        /** Playing or paused: the media notification should show. */
        void onShowNotification();

        /** Paused or stopped: the saved position should be persisted. */
        void onSaveState();
    }

    public interface ButtonListener {
        /** Sees media buttons first; true means consumed. */
        boolean onMediaButton(Intent mediaButtonEvent);
    }

    /**
     * Not final because setPlaybackListener may replace it or set it to null.
     */
    private PlaybackCallback playbackCallback;
    private final MediaSessionBridge bridge;
    private final MediaCatalog catalog;
    private final ButtonListener buttonListener;
    /**
     * One instance per controller; getCallback hands out this same object for the session to
     * register.
     */
    private final MediaSessionCompat.Callback sessionCallback = new SessionCallback();

    public PlaybackController(PlaybackCallback playbackCallback, MediaSessionBridge bridge,
                              MediaCatalog catalog, ButtonListener buttonListener) {
        this.playbackCallback = playbackCallback;
        this.bridge = bridge;
        this.catalog = catalog;
        this.buttonListener = buttonListener;
        // From construction on, catalog state changes, completions and errors feed back into this
        // controller, before any session command arrives.
        catalog.setListener(new CatalogListener());
    }

    public MediaSessionCompat.Callback getCallback() {
        return sessionCallback;
    }

    public void setPlaybackListener(PlaybackCallback playbackCallback) {
        this.playbackCallback = playbackCallback;
    }

    /**
     * Makes the item current in its genre's queue; play() plays it.
     */
    public void playMediaId(String mediaId) {
        // Only selects: the bridge may rebuild the queue and report metadata, but nothing plays
        // until play().
        bridge.setQueueFromMediaId(mediaId);
    }

    /**
     * Plays (or resumes) the current queue item.
     */
    public void play() {
        MediaSessionCompat.QueueItem item = bridge.getCurrentItem();
        // With no current item (nothing selected yet, or a media id outside the genre hierarchy)
        // play does nothing and the callback is not told.
        if (item == null) {
            return;
        }
        if (playbackCallback != null) {
            // The callback hears of the start before catalog.play is called.
            playbackCallback.onPlayStarted();
        }
        catalog.play(item);
    }

    public void pause() {
        catalog.pause();
    }

    public void skipToNext() {
        // skip returns false at either end of the queue or when nothing is current, so skipping
        // past the last item neither moves nor replays.
        if (bridge.skip(1)) {
            play();
        }
    }

    public void skipToPrevious() {
        if (bridge.skip(-1)) {
            play();
        }
    }

    public void rewind(int millis) {
        // Clamped at zero: with the position at 3000 and millis 5000, the seek goes to 0 rather
        // than -2000.
        catalog.seekTo(Math.max(0, catalog.getPosition() - millis));
    }

    public void fastForward(int millis) {
        catalog.seekTo(catalog.getPosition() + millis);
    }

    /**
     * Reports the current state, as an error state when error is not null.
     */
    public void updatePlaybackState(String error) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());
        // The catalog's state is used unless an error is given, which replaces it with STATE_ERROR
        // while keeping the catalog's position.
        int state = catalog.getState();
        if (error != null) {
            builder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed 1.0 with an elapsed-realtime timestamp lets controllers extrapolate the position
        // while playing.
        builder.setState(state, catalog.getPosition(), 1.0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem item = bridge.getCurrentItem();
        if (item != null) {
            // The queue id is the item's index at the time the bridge built the queue, the same id
            // that onSkipToQueueItem matches.
            builder.setActiveQueueItemId(item.getQueueId());
        }

        if (playbackCallback != null) {
            playbackCallback.onPlaybackState(builder.build());
            // For an error state no notification is asked for, since the state was replaced by
            // STATE_ERROR.
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
                playbackCallback.onShowNotification();
            }
        }
    }

    private long getAvailableActions() {
        // Base actions are always offered; play or pause follows the current state, and a skip is
        // added only when the bridge has an item on that side. Example: queue of 3 at index 0 adds
        // SKIP_TO_NEXT but not SKIP_TO_PREVIOUS.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_STOP;
        if (catalog.getState() == PlaybackStateCompat.STATE_PLAYING) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        if (bridge.hasPrevious()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (bridge.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    private class CatalogListener implements MediaCatalog.Listener {
        @Override
        public void onStateChanged() {
            // The state is reported first; saving is requested afterwards, only for paused or
            // stopped.
            updatePlaybackState(null);
            int state = catalog.getState();
            if (playbackCallback != null
                    && (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_STOPPED)) {
                playbackCallback.onSaveState();
            }
        }

        /**
         * The next item follows; after the last one playback stops.
         */
        @Override
        public void onCompletion() {
            // With a queue of 3 at index 2, skip(1) would reach 3, which is out of range, so the
            // catalog is stopped instead.
            if (bridge.skip(1)) {
                play();
            } else {
                catalog.stop();
            }
        }

        @Override
        public void onError(String error) {
            // Errors reach the session as STATE_ERROR carrying the message; onSaveState is not
            // asked for here.
            updatePlaybackState(error);
        }
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            // The bridge's current index is left as is, so a later onPlay plays the same item.
            catalog.stop();
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // The bridge updates metadata and calls onQueueItemChosen; nothing is played here. An
            // unknown queue id is ignored.
            bridge.skipToQueueItem(queueId);
        }

        @Override
        public void onSeekTo(long position) {
            catalog.seekTo(position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playMediaId(mediaId);
            // Selects, then plays; if the id is not under the genre hierarchy the bridge clears
            // the current index and play does nothing.
            play();
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // The ButtonListener looks first; the default handling runs only when it is absent or
            // returns false.
            if (buttonListener != null && buttonListener.onMediaButton(mediaButtonEvent)) {
                return true;
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }
}
