/*
 * Builds a media-style notification from the session's metadata and playback state, and turns its
 * buttons back into transport-control calls. The constructor binds a MediaControllerCompat to the
 * service's session token and prepares four broadcast PendingIntents. start reads the current
 * metadata and state, and only if a notification can be built does it register the controller
 * callback and this receiver and call startForeground. From then on the callback rebuilds the
 * notification on each change. Button presses arrive as broadcasts in onReceive, which forwards
 * them to the session. stop undoes the registrations, and every post, cancel and startForeground
 * uses notification id 412.
 */
package com.syterex.assistant.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.MainActivity;
import com.syterex.assistant.application.GlideApp;
import com.syterex.assistant.utility.AssistantLog;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession, keeping the service in the foreground while it is shown.
 */
public class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = AssistantLog.tagFor(MediaNotificationManager.class);

    private final VoiceCommandService service;

    /**
     * Token the controller was built from; updateSession compares it with the service's current
     * token to detect a replaced session.
     */
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;

    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManagerCompat notificationManager;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;

    /**
     * True between a start that posted a notification and the next stop; it gates whether start or
     * stop act and whether a new controller gets the callback.
     */
    private boolean foregroundStarted = false;

    /**
     * Constructor.
     * @param service service that owns the media session
     * @throws RemoteException if the media controller cannot be created
     */
    public MediaNotificationManager(VoiceCommandService service) throws RemoteException {
        this.service = service;

        // Must run first, because it creates mediaController and transportControls when the
        // service already has a session token; start and onReceive use both.
        updateSession();

        notificationManager = NotificationManagerCompat.from(this.service);

        String pkg = this.service.getPackageName();
        // All four use request code 100 but carry different actions, so the system keeps them as
        // separate PendingIntents. FLAG_CANCEL_CURRENT replaces any left over from an earlier
        // instance, and setPackage limits delivery to this app.
        pauseIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        playIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        previousIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nextIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Removes every notification this app currently shows before this object posts its own.
        notificationManager.cancelAll();
    }

    /**
     * Tapping the notification opens MainActivity on tab 0 for the silence item and on tab 2
     * otherwise. FLAG_UPDATE_CURRENT refreshes the tab extra each time the intent is rebuilt.
     */
    private PendingIntent buildContentIntent(MediaDescriptionCompat description) {
        String mediaId = description.getMediaId();
        Intent openUI = new Intent(service, MainActivity.class);
        openUI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openUI.putExtra("tab", "silence".equals(mediaId) ? 0 : 2);
        return PendingIntent.getActivity(service, 100, openUI,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The single action follows the current state: pause while playing, and play in every other
     * state, such as paused or stopped. Needs a non-null playbackState, which buildNotification
     * checks first.
     */
    private void updatePlayPauseAction(NotificationCompat.Builder builder) {
        AssistantLog.verbose(TAG, "updatePlayPauseAction");
        String label;
        int icon;
        PendingIntent intent;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.pause);
            icon = R.drawable.pause;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.play);
            icon = R.drawable.play;
            intent = playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Rebinds only when the service's token differs from the stored one. The old controller loses
     * the callback first. The new one gets it only if start already ran, since otherwise start
     * registers it itself.
     */
    private void updateSession() throws RemoteException {
        MediaSessionCompat.Token token = service.getSessionToken();
        if ((sessionToken == null && token != null) ||
                (sessionToken != null && !sessionToken.equals(token))) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            sessionToken = token;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transportControls = mediaController.getTransportControls();
                if (foregroundStarted) {
                    mediaController.registerCallback(controllerCallback);
                }
            }
        }
    }

    /**
     * Returns null until both metadata and a playback state are known, and callers then post
     * nothing. The item with media id silence gets only a title, text and icon: no buttons, art or
     * media style.
     */
    private Notification buildNotification() {
        if (metadata == null) {
            return null;
        }
        if (playbackState == null) {
            return null;
        }

        MediaDescriptionCompat description = metadata.getDescription();
        boolean isSilent = "silence".equals(description.getMediaId());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "Media");
        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = null;
        if (!isSilent) {
            int numActions = 0;
            // Actions are added in the order previous, play/pause, next. numActions counts only
            // the previous button, so it is also the index of play/pause.
            if (
                    (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                notificationBuilder.addAction(R.drawable.skip_previous,
                        service.getString(R.string.previous), previousIntent);
                numActions++;
            }

            updatePlayPauseAction(notificationBuilder);
            boolean hasNext = (playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0;
            if (hasNext) {
                notificationBuilder.addAction(R.drawable.skip_next,
                        service.getString(R.string.next), nextIntent);
            }

            // Art loads asynchronously, so the notification is first posted without it and is
            // posted again once the bitmap arrives.
            if (description.getIconUri() != null) {
                final String artUrl = description.getIconUri().toString();

                GlideApp.with(service)
                        .asBitmap()
                        .load(artUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(128, 128) {
                               @Override
                               public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        // The metadata may have changed while the image loaded.
                                        // The bitmap is used only if the current item still has
                                        // the same icon URI, so art never lands on a different
                                        // track.
                                        if (metadata == null || metadata.getDescription().getIconUri() == null || !metadata.getDescription().getIconUri().toString().equals(artUrl))
                                        {
                                            return;
                                        }
                                       AssistantLog.verbose(TAG, "fetchBitmapFromURLAsync: set bitmap to ", artUrl);
                                       // Reuses the builder from the build that started the load,
                                       // so the re-post keeps that build's actions and texts and
                                       // adds the art.
                                       notificationBuilder.setLargeIcon(resource);
                                       // The re-post uses id 412, replacing the notification shown
                                       // without art.
                                       new Handler(Looper.getMainLooper())
                                               .post(() -> notificationManager.notify(412, notificationBuilder.build()));
                               }
                        });
            }

            // Compact view shows the play/pause action and the next action when there is one.
            mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
            // Example: with previous and next allowed, the actions are prev 0, play/pause 1 and
            // next 2, so the compact view shows 1 and 2. Without previous it shows 0 and 1, and
            // without next only the play/pause index.
            int[] actionsToShowInCompact = hasNext ? new int[]{ numActions, numActions + 1 } : new int[]{ numActions };

            mediaStyle.setMediaSession(this.sessionToken)
                    .setShowActionsInCompactView(actionsToShowInCompact);
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_voice_message)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(buildContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setOnlyAlertOnce(true);

        // Silent items keep the default style, because mediaStyle was never created for them.
        if (!isSilent) {
            notificationBuilder.setStyle(mediaStyle);
        }

        return notificationBuilder.build();
    }

    /**
     * Registered only while foregroundStarted is true. Each change updates the stored copy and
     * re-posts the notification under id 412.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Stored first because buildNotification and any pending art load both read this
            // field.
            MediaNotificationManager.this.metadata = metadata;
            AssistantLog.verbose(TAG, "Received new metadata ", metadata);
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(412, notification);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaNotificationManager.this.playbackState = state;
            AssistantLog.verbose(TAG, "Received new playback state", state);
            switch(state.getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                default:
                    break;
            }
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(412, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            AssistantLog.verbose(TAG, "Session was destroyed, resetting to the new session token");
            try {
                // Fetches the service's current token; if it differs, the controller is rebuilt
                // and the callback is moved to the new one.
                updateSession();
            } catch (RemoteException e) {
                AssistantLog.logException(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * Does nothing while already started. If metadata or playback state is still missing, no
     * notification can be built and nothing is registered, so the call can simply be repeated
     * later.
     */
    public void start() {
        if (!foregroundStarted) {

            // Seeds the fields straight from the controller, because the callback is not
            // registered yet and would not report the current values.
            metadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();

            Notification notification = buildNotification();
            if (notification != null) {
                // Registration happens only here, after a notification exists, so stop undoes
                // exactly what start did.
                mediaController.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syterex.assistant.next");
                filter.addAction("com.syterex.assistant.pause");
                filter.addAction("com.syterex.assistant.play");
                filter.addAction("com.syterex.assistant.prev");

                // From Android 13 the export flag can be passed (and from 14 must be); the
                // notification's intents come from this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    service.registerReceiver(this, filter);
                }
                // Uses the same id 412 as the later notify calls, so updates replace the
                // foreground notification instead of adding another.
                service.startForeground(412, notification);
                foregroundStarted = true;
            }
        }
    }

    public void stop() {
        if (foregroundStarted) {
            // Cleared before the callback is removed, so an updateSession arriving now does not
            // register it on a new controller.
            foregroundStarted = false;
            mediaController.unregisterCallback(controllerCallback);
            try {
                notificationManager.cancel(412);
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, and that case is ignored.
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
            // Passing true also removes the notification.
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each of the four actions maps to one transport control on the current session; any other
        // action is only logged.
        final String action = intent.getAction();
        AssistantLog.verbose(TAG, "Received intent with action " + action);
        switch (action) {
            case "com.syterex.assistant.pause":
                transportControls.pause();
                break;
            case "com.syterex.assistant.play":
                transportControls.play();
                break;
            case "com.syterex.assistant.next":
                transportControls.skipToNext();
                break;
            case "com.syterex.assistant.prev":
                transportControls.skipToPrevious();
                break;
            default:
                AssistantLog.warn(TAG, "Unknown intent ignored. Action=", action);
        }
    }
}
