/*
 * Plays one queue item at a time through a MediaPlayer. play resolves the item's source from the
 * metadata key "__SOURCE__" and prepares asynchronously. onPrepared then seeks to the Media's
 * saved position and starts playback if the state is still buffering. The fields state, prepared,
 * currentMediaId and playOnFocusGain carry everything between calls. Every state change except
 * completion goes through setState or setError, which notify the Listener. Positions are written
 * back to the Media before a player is released and reset to 0 on completion, and audio focus
 * changes duck, pause or resume playback.
 */
package com.syterex.assistant.service.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.model.AudioFocusLostEvent;
import com.syterex.assistant.model.Media;
import com.syterex.assistant.model.MusicProvider;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.CategoryKeys;

import java.io.IOException;

/**
 * The local player. It plays the source of a queue item's Media (a synthesized article, or the
 * raw silence resource), resumes it at the Media's saved position and writes the position back.
 * Losing audio focus for good pauses it and posts AudioFocusLostEvent.
 */
public class MediaCatalog implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = AssistantLog.tagFor(MediaCatalog.class);

    /**
     * Told of the player's changes; PlaybackController listens.
     */
    interface Listener {
        void onStateChanged();

        void onCompletion();

        void onError(String error);
    }

    private final Context context;
    private final MusicProvider musicProvider;
    private final AudioManager audioManager;

    private Listener listener;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; every use of the player's position,
     * seek or start checks it first.
     */
    private boolean prepared;
    /** Plain id (hash id) of the Media being played. */
    private String currentMediaId;
    /**
     * Besides being reported through getState, STATE_BUFFERING is the signal onPrepared uses to
     * decide whether to start playback.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * Set only when a transient focus loss pauses a playing item, so the next focus gain resumes
     * it; play and a permanent loss clear it.
     */
    private boolean playOnFocusGain;

    public MediaCatalog(Context context, MusicProvider musicProvider) {
        this.context = context;
        this.musicProvider = musicProvider;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    int getState() {
        return state;
    }

    /**
     * The player's position, or the saved position of the current Media while nothing is
     * prepared.
     */
    long getPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        // While nothing is prepared, the saved position is reported instead; a null id or an
        // unknown Media gives 0.
        Media media = currentMediaId == null ? null : musicProvider.getMedia(currentMediaId);
        return media == null ? 0 : media.getPosition();
    }

    /**
     * Plays the item, or resumes it when it is the one already loaded.
     */
    void play(MediaSessionCompat.QueueItem item) {
        // The plain id obtained here is what every MusicProvider lookup in this class uses.
        String mediaId = CategoryKeys.getQuery(item.getDescription().getMediaId());
        // If focus is denied, nothing changes: no state update, no listener call.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AssistantLog.warn(TAG, "audio focus not granted");
            return;
        }
        playOnFocusGain = false;

        // Same item still loaded: resume rather than reload, keeping its position and any
        // preparation in progress.
        if (mediaId != null && mediaId.equals(currentMediaId) && mediaPlayer != null) {
            if (!prepared) {
                // Still preparing: onPrepared starts it.
                if (state != PlaybackStateCompat.STATE_BUFFERING) {
                    setState(PlaybackStateCompat.STATE_BUFFERING);
                }
            } else if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
            return;
        }

        // Order matters: savePosition needs the old prepared player, so it must run before
        // releasePlayer.
        savePosition();
        releasePlayer();
        currentMediaId = mediaId;

        // A null id, unknown metadata or a missing source key ends in STATE_ERROR with no player
        // held.
        MediaMetadataCompat metadata = mediaId == null ? null : musicProvider.getMediaMetadata(mediaId);
        String source = metadata == null ? null : metadata.getString("__SOURCE__");
        if (source == null) {
            setError("No source for " + mediaId);
            return;
        }

        // Listeners are attached before prepareAsync so preparation, completion and errors all
        // come back to this object.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(context, Uri.parse(source));
            mediaPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | IllegalStateException e) {
            AssistantLog.logException(TAG, e, "Cannot play " + source);
            releasePlayer();
            setError(e.getMessage());
        }
    }

    void pause() {
        // Pausing while buffering matters too: once state leaves BUFFERING, onPrepared will not
        // start playback.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            savePosition();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    void stop() {
        savePosition();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    void seekTo(long position) {
        if (mediaPlayer != null && prepared) {
            // Without a prepared player, the position is stored in the Media, and onPrepared seeks
            // there when loading finishes; the listener is told either way.
            mediaPlayer.seekTo((int) position);
        } else {
            Media media = currentMediaId == null ? null : musicProvider.getMedia(currentMediaId);
            if (media != null) {
                media.setPosition((int) position);
            }
        }
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /**
     * Writes the player's position into the Media being played.
     */
    public void savePosition() {
        if (mediaPlayer == null || !prepared || currentMediaId == null) {
            return;
        }
        Media media = musicProvider.getMedia(currentMediaId);
        if (media != null) {
            media.setPosition(mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        Media media = musicProvider.getMedia(currentMediaId);
        // Resume only inside the track: a saved 0, or a position at or past the duration (5000 on
        // a 5000 ms track), plays from the start.
        if (media != null && media.getPosition() > 0 && media.getPosition() < player.getDuration()) {
            player.seekTo(media.getPosition());
        }
        // A pause that came while preparing keeps the item paused.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * A finished item starts from the beginning next time.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Media media = musicProvider.getMedia(currentMediaId);
        if (media != null) {
            media.setPosition(0);
        }
        releasePlayer();
        // State is set directly rather than through setState, so the listener hears onCompletion
        // instead of onStateChanged.
        state = PlaybackStateCompat.STATE_STOPPED;
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        releasePlayer();
        setError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores volume after ducking; a resume happens only if a transient loss set the
                // flag.
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (playOnFocusGain && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        setState(PlaybackStateCompat.STATE_PLAYING);
                    }
                }
                playOnFocusGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && prepared) {
                    // Ducking lowers volume to 20% and leaves the state unchanged.
                    mediaPlayer.setVolume(0.2f, 0.2f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only an item that was playing is marked to resume on the next gain.
                if (state == PlaybackStateCompat.STATE_PLAYING) {
                    playOnFocusGain = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                playOnFocusGain = false;
                // A permanent loss pauses without a pending resume and announces it on the bus.
                pause();
                BusHolder.getBus().post(new AudioFocusLostEvent());
                break;
        }
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /**
     * No player is released here; each caller releases it before calling setError.
     */
    private void setError(String error) {
        state = PlaybackStateCompat.STATE_ERROR;
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared even when no player existed, so no stale prepared flag outlives a release.
        prepared = false;
    }
}
