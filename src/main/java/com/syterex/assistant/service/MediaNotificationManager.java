package com.syterex.assistant.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.ac;
import android.support.v4.app.z;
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

    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.h transportControls;

    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final ac notificationManager;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;

    private boolean foregroundStarted = false;

    /**
     * Constructor.
     * @param service service that owns the media session
     * @throws RemoteException if the media controller cannot be created
     */
    public MediaNotificationManager(VoiceCommandService service) throws RemoteException {
        this.service = service;

        updateSession();

        notificationManager = ac.a(this.service);

        String pkg = this.service.getPackageName();
        // All four intents share request code 100. Their distinct actions keep them apart, and
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same action. setPackage limits
        // delivery to this app.
        pauseIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(this.service, 100,
                new Intent("com.syterex.assistant.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        notificationManager.a();
    }

    private PendingIntent buildContentIntent(MediaDescriptionCompat description) {
        String startTab = description.a();
        Intent openUI = new Intent(service, MainActivity.class);
        openUI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A "silence" description opens tab 0; anything else opens tab 2.
        openUI.putExtra("tab", "silence".equals(startTab) ? 0 : 2);
        return PendingIntent.getActivity(service, 100, openUI,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updatePlayPauseAction(z.c_2 builder) {
        AssistantLog.verbose(TAG, "updatePlayPauseAction");
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the button pauses; in every other state it plays.
        if (playbackState.a() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.pause);
            icon = R.drawable.pause;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.play);
            icon = R.drawable.play;
            intent = playIntent;
        }
        builder.a(new z.a_2(icon, label, intent));
    }

    /**
     * Rebinds only when the token changes. The callback moves to the new controller only after
     * start() has gone foreground.
     */
    private void updateSession() throws RemoteException {
        MediaSessionCompat.Token token = service.a();
        if ((sessionToken == null && token != null) ||
                (sessionToken != null && !sessionToken.equals(token))) {
            if (mediaController != null) {
                mediaController.b(controllerCallback);
            }
            sessionToken = token;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transportControls = mediaController.a();
                if (foregroundStarted) {
                    mediaController.a(controllerCallback);
                }
            }
        }
    }

    private Notification buildNotification() {
        // No notification is built until both metadata and playback state are known.
        if (metadata == null) {
            return null;
        }
        if (playbackState == null) {
            return null;
        }

        MediaDescriptionCompat description = metadata.a();
        // Silent media gets a plain notification with no transport actions, artwork or media
        // style.
        boolean isSilent = "silence".equals(description.a());

        z.c_2 makeBuilder = new z.c_2(service, "Media");
        android.support.v4.media.a.a_2.a_3 a3 = null;
        if (!isSilent) {
            // This counts the actions added before play/pause, so the compact indices below point
            // at play/pause.
            int numActions = 0;
            if (
                    (playbackState.d() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                makeBuilder.a(R.drawable.skip_previous,
                        service.getString(R.string.previous), previousIntent);
                numActions++;
            }

            updatePlayPauseAction(makeBuilder);
            if ((playbackState.d() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
                makeBuilder.a(R.drawable.skip_next,
                        service.getString(R.string.next), nextIntent);
            }

            if (description.e() != null) {
                final String artUrl = description.e().toString();

                // Artwork loads asynchronously into a 128x128 target and reposts the notification
                // once it arrives.
                GlideApp.with(service)
                        .asBitmap()
                        .load(artUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(128, 128) {
                               @Override
                               public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                        // The bitmap is dropped if the metadata or art URL changed
                                        // while loading, so a newer notification never gets stale
                                        // artwork.
                                        if (metadata == null || metadata.a().e() == null || !metadata.a().e().toString().equals(artUrl))
                                        {
                                            return;
                                        }
                                       AssistantLog.verbose(TAG, "fetchBitmapFromURLAsync: set bitmap to ", artUrl);
                                       makeBuilder.a(resource);
                                       new Handler(Looper.getMainLooper())
                                               .post(() -> notificationManager.a(412, makeBuilder.a()));
                               }
                        });
            }

            // Compact view shows the play/pause action and the one after it.
            a3 = new android.support.v4.media.a.a_2.a_3();
            // With a previous action these are indices 1 and 2; without one they are 0 and 1.
            int[] actionsToShowInCompact = new int[]{ numActions, numActions + 1 };

            a3.a(this.sessionToken)
                    .a(actionsToShowInCompact);
        }

        makeBuilder.a(R.drawable.ic_voice_message)
                .e(1)
                .a(buildContentIntent(description))
                .a(description.b())
                .b(description.c())
                .a(true);

        if (!isSilent) {
            makeBuilder.a(a3);
        }

        return makeBuilder.a();
    }

    private final MediaControllerCompat.a_2 controllerCallback = new MediaControllerCompat.a_2() {
        @Override
        public void a(MediaMetadataCompat metadata) {
            MediaNotificationManager.this.metadata = metadata;
            AssistantLog.verbose(TAG, "Received new metadata ", metadata);
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.a(412, notification);
            }
        }

        @Override
        public void a(PlaybackStateCompat state) {
            MediaNotificationManager.this.playbackState = state;
            AssistantLog.verbose(TAG, "Received new playback state", state);
            switch(state.a()) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                default:
                    break;
            }
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.a(412, notification);
            }
        }

        // Re-fetches the token from the service and rebinds through updateSession.
        @Override
        public void b() {
            super.b();
            AssistantLog.verbose(TAG, "Session was destroyed, resetting to the new session token");
            try {
                updateSession();
            } catch (RemoteException e) {
                AssistantLog.logException(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * Goes foreground only if a notification can be built. Otherwise nothing is registered, and a
     * later start() tries again.
     */
    public void start() {
        if (!foregroundStarted) {

            metadata = mediaController.c();
            playbackState = mediaController.b();

            Notification notification = buildNotification();
            if (notification != null) {
                mediaController.a(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syterex.assistant.next");
                filter.addAction("com.syterex.assistant.pause");
                filter.addAction("com.syterex.assistant.play");
                filter.addAction("com.syterex.assistant.prev");

                service.registerReceiver(this, filter);
                service.startForeground(412, notification);
                foregroundStarted = true;
            }
        }
    }

    public void stop() {
        if (foregroundStarted) {
            // The flag is cleared first, so a repeated stop() does nothing.
            foregroundStarted = false;
            mediaController.b(controllerCallback);
            try {
                // An IllegalArgumentException from unregisterReceiver is ignored.
                notificationManager.a(412);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        AssistantLog.verbose(TAG, "Received intent with action " + action);
        switch (action) {
            case "com.syterex.assistant.pause":
                transportControls.b();
                break;
            case "com.syterex.assistant.play":
                transportControls.a();
                break;
            case "com.syterex.assistant.next":
                transportControls.c();
                break;
            case "com.syterex.assistant.prev":
                transportControls.d();
                break;
            default:
                AssistantLog.warn(TAG, "Unknown intent ignored. Action=", action);
        }
    }
}
