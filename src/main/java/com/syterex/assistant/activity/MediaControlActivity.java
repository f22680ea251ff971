/*
 * Base activity that follows media playback in VoiceCommandService through a MediaBrowserCompat
 * and tells subclasses when to show or hide media controls. The browser is built in onCreate,
 * connects in onStart and disconnects in onStop. On connection, the session token yields a
 * MediaControllerCompat. The controller is attached to the activity and given a callback that
 * re-evaluates the controls on each metadata or playback-state change. hasActiveMedia makes the
 * decision, and the three empty hooks are the points subclasses override.
 */
package com.syterex.assistant.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;

public abstract class MediaControlActivity extends BaseActivity {
    private static final String TAG = AssistantLog.tagFor(MediaControlActivity.class);

    private MediaBrowserCompat mediaBrowser;

    /**
     * Neither callback uses its argument for the decision; both re-read the attached controller,
     * so show or hide reflects metadata and playback state together.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (hasActiveMedia()) {
                onShowControls();
            } else {
                AssistantLog.verbose(TAG, "mediaControllerCallback.onMetadataChanged: hiding controls because metadata is null");
                onHideControls();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (hasActiveMedia()) {
                onShowControls();
            } else {
                AssistantLog.verbose(TAG, "mediaControllerCallback.onPlaybackStateChanged: hiding controls because state is ", state.getState());
                onHideControls();
            }
        }
    };

    /**
     * Order matters. The controller is attached to the activity before the check, because
     * hasActiveMedia reads it from there. The current state is then applied once, since the
     * callback fires only on later changes. Only after that is onControllerConnected called.
     */
    private void connectController(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = new MediaControllerCompat(MediaControlActivity.this, token);
        MediaControllerCompat.setMediaController(this, mediaController);

        mediaController.registerCallback(controllerCallback);

        if (hasActiveMedia()) {
            onShowControls();
        } else {
            AssistantLog.verbose(TAG, "connectionCallback.onConnected: hiding controls because metadata is null");
            onHideControls();
        }

        onControllerConnected();
    }

    /**
     * Media is active only when a controller is attached and has both metadata and a playback
     * state, and that state is not stopped, none or error. Paused or buffering, for example, still
     * count as active.
     */
    private boolean hasActiveMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null &&
                controller.getMetadata() != null &&
                controller.getPlaybackState() != null) {
            switch (controller.getPlaybackState().getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_ERROR:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    AssistantLog.verbose(TAG, "onConnected");

                    // If the controller cannot be built, the controls are hidden rather than left
                    // as they were.
                    try {
                        connectController(mediaBrowser.getSessionToken());
                    } catch (RemoteException ex) {
                        AssistantLog.logException(TAG, ex, "could not connect media controller");
                        onHideControls();
                    }
                }
            };

    protected void onShowControls() {
    }

    protected void onHideControls() {
    }

    protected void onControllerConnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssistantLog.verbose(TAG, "onCreate");

        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, VoiceCommandService.class),
                connectionCallback,
                null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AssistantLog.verbose(TAG, "onStart");

        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AssistantLog.verbose(TAG, "onStop");

        // Unregisters from whichever controller is attached; there is none if the browser never
        // connected.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }

        mediaBrowser.disconnect();
    }
}
