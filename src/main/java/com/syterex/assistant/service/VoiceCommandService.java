/*
 * Runs as a media browser service that owns the app's own media session, watches other apps'
 * active media sessions, and turns headset media buttons and external pause or stop changes into
 * voice sessions. onCreate loads the stored user, then initServices builds Bluetooth, the local
 * media session, the network client, the recorder and the synthesizer, and starts session tracking
 * once notification-listener access exists. InitTask, launched from there, builds the voice
 * session and only then sets initialized. Bus subscribers update articles, contacts and messages
 * in the shared appData, save them through localDataStore, and may post notifications or start
 * voice sessions. Keys go straight to the active external controller, wait until it plays, or go
 * to the local playbackController while browsing is set.
 */
package com.syterex.assistant.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.databinding.Observable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.AppDialogPreference;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainActivity;
import com.syterex.assistant.activity.MainThreadBus;
import com.syterex.assistant.activity.MessageActivity;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.AudioFocusLostEvent;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.FilteredView;
import com.syterex.assistant.model.FriendStatus;
import com.syterex.assistant.model.GenreUpdatedEvent;
import com.syterex.assistant.model.GetArticlesCompletedEvent;
import com.syterex.assistant.model.GetFriendStatusReceivedEvent;
import com.syterex.assistant.model.Media;
import com.syterex.assistant.model.MediaListUpdatedEvent;
import com.syterex.assistant.model.MediaPropertyUpdatedEvent;
import com.syterex.assistant.model.MessagesReceivedEvent;
import com.syterex.assistant.model.MusicProvider;
import com.syterex.assistant.model.NewContactAddedEvent;
import com.syterex.assistant.model.NewNotificationEvent;
import com.syterex.assistant.model.SystemMessage;
import com.syterex.assistant.model.User;
import com.syterex.assistant.model.VoiceRecordingUploadedEvent;
import com.syterex.assistant.model.VoiceSessionContext;
import com.syterex.assistant.service.playback.MediaCatalog;
import com.syterex.assistant.service.playback.MediaSessionBridge;
import com.syterex.assistant.service.playback.PlaybackController;
import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.BluetoothScoManager;
import com.syterex.assistant.utility.CategoryKeys;
import com.syterex.assistant.utility.ContactDirectory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Passing this to the PlaybackController built in initMedia makes onPlaybackState, onPlayStarted,
 * onShowNotification and onSaveState its callbacks into the service.
 */
public class VoiceCommandService extends MediaBrowserServiceCompat
        implements PlaybackController.PlaybackCallback {
    private static final String TAG = AssistantLog.tagFor(VoiceCommandService.class);
    /**
     * Media id for the one-item "Silence" genre that initMedia registers: the media id "silence"
     * in the genre "Silence". playSilence plays it, and onPlayStarted skips it so selectedMediaId
     * keeps the last real item.
     */
    final private static String SILENCE_KEY =
            CategoryKeys.encode("silence", "__BY_GENRE__", "Silence");
    /**
     * Written on InitTask's background thread and read on the main thread. Because it is volatile
     * and is set after voiceSession is assigned, a reader that sees true also sees the voice
     * session. Until then startListeningFromMedia and startSession return without doing anything.
     */
    private volatile boolean initialized = false;

    private LocalDataStore localDataStore;
    private AssistantClient assistantClient;
    private VoiceSession voiceSession;
    private VoiceCaptureSession captureSession;
    private AppData appData;

    /**
     * Registered in initServices and unregistered first thing in teardown. The flag it flips
     * decides whether an external pause may start listening and whether notifications are read
     * aloud.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                AssistantLog.verbose(TAG, Intent.ACTION_SCREEN_OFF);
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                AssistantLog.verbose(TAG, Intent.ACTION_SCREEN_ON);
                screenOff = false;
            }
        }
    };
    /**
     * Starts false, so until the first SCREEN_OFF broadcast arrives the service treats the screen
     * as on and starts no session from an external pause or a notification.
     */
    private boolean screenOff;

    /**
     * Order matters. initMedia builds mediaSession and playbackController, which teardown uses
     * unconditionally. AssistantClient needs the user loaded in loadUser. startMediaSessions may
     * launch InitTask, which needs assistantClient, bluetoothScoManager and synthesizeJob to exist
     * already.
     */
    private void initServices() {
        // The profile and connection listeners set up here call refreshMediaSessions, which
        // returns at once until startMediaSessions has set sessionsListening.
        initBluetooth();

        initMedia();

        assistantClient = new AssistantClient(this, appData.user);

        // captureListener receives the recorded file's path. Recording starts in setPendingContact
        // and ends in finishCapture.
        captureSession = new VoiceCaptureSession(this,
                captureListener, 5000, 60000);

        // Both screen actions share one filter, so a single receiver tracks the screen in both
        // directions.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        // Created here but not started. InitTask and onGetArticlesCompleted start it through
        // startSynthesizer, which checks this field for null.
        synthesizeJob = new VoiceSynthesizeJob(this);

        // Without notification-listener access this returns early and nothing is tracked;
        // onActivityBound calls it again later.
        startMediaSessions();

        // Does nothing for a signed-out user. For a signed-in one, jobsScheduled keeps a repeat
        // call on this instance from scheduling again.
        scheduleBackgroundJobs();

        AssistantLog.verbose(TAG, "init successfully");
    }

    /**
     * Creates localDataStore and appData. Later code reads appData.user without null checks, so
     * onCreate runs this before initServices.
     */
    private void loadUser() {
        localDataStore = new LocalDataStore(this);
        appData = localDataStore.getData();
        AnalyticsReporter.trackUser(appData.user);
        AssistantLog.verbose(TAG,
                String.format("init loaded user (%s)", appData.user.getUserId()));
    }

    /**
     * Periodic job with id 0 for MessageJobService. Scheduling another job with the same id
     * replaces the existing one, so repeated calls do not pile up.
     */
    private void scheduleSyncJob() {
        ComponentName serviceName = new ComponentName(this, MessageJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        // 15 * 60 * 1000 = 900000 ms, one run every fifteen minutes on any network, idle or
        // charging not required.
        builder.setPeriodic(15 * 60 * 1000);

        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    /**
     * Repeating wake-up alarm that broadcasts to PingAlarmReceiver. It first fires 30000 ms from
     * now and then every 240000 ms, four minutes.
     */
    private void scheduleAlarm() {
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PingAlarmReceiver.class);
        // Request code 0 with the same explicit intent yields an equal PendingIntent, so a second
        // call replaces the alarm and does not add one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000,
                240000L, pi);
    }

    /**
     * Runs from InitTask on a background thread and does something only on devices that
     * AssistantUtils.isXiaomiDevice accepts.
     */
    private void registerXiaomiPush() {
        if (!AssistantUtils.isXiaomiDevice())
            return;

        com.xiaomi.mipush.sdk.MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID",
                "YOUR_MIPUSH_APP_KEY");
        // Routes the push SDK's log output, with or without a throwable, into AssistantLog at
        // verbose level under this service's tag.
        com.xiaomi.mipush.sdk.Logger.setLogger(VoiceCommandService.this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
            @Override
            public void log(String message) {
                AssistantLog.verbose(TAG, message);
            }

            @Override
            public void log(String message, Throwable throwable) {
                AssistantLog.verbose(TAG, message, throwable);
            }
        });
    }

    /**
     * Must run first in initServices because initVoiceSession and maybeHookMedia use
     * bluetoothScoManager without a null check.
     */
    private void initBluetooth() {
        bluetoothScoManager = new BluetoothScoManager(this);
        bluetoothScoManager.requestHeadset(new BluetoothScoManager.ProfileReadyListener() {
            @Override
            public void onProfileReady() {
                refreshMediaSessions();
            }
        });
        // A newly connected device clears mediaHooked, so the rescan that follows may play silence
        // again through maybeHookMedia and hookMediaSession.
        bluetoothScoManager.setConnectedListener(new BluetoothScoManager.DeviceConnectedListener() {
            @Override
            public void onDeviceConnected() {
                mediaHooked = false;
                refreshMediaSessions();
            }
        });
    }

    /**
     * voiceSession stays null until this runs from InitTask. InitTask only starts once
     * notification-listener access exists, so callers such as checkGoogleTts and setTtsEngine
     * depend on that.
     */
    private void initVoiceSession() {
        // audioManager comes from onCreate, and bluetoothScoManager and assistantClient from
        // initServices. All are set before InitTask can run.
        voiceSession = new VoiceSession(this, localDataStore, audioManager,
                bluetoothScoManager, assistantClient);
        voiceSession.init();
    }

    private BluetoothScoManager bluetoothScoManager;
    private NotificationManager notificationManager;

    /**
     * Runs once per service instance, because startMediaSessions launches it only while
     * sessionsListening is false and nothing sets that flag back to false.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            registerXiaomiPush();

            initVoiceSession();
            // Set only after voiceSession exists. A media button that arrives earlier is dropped
            // by startListeningFromMedia rather than reaching a null session.
            initialized = true;

            AssistantLog.verbose(TAG, "initTask successfully");

            startSynthesizer();

            return null;
        }
    }

    // MediaSession related code
    private MediaSessionManager sessionManager;
    private AudioManager audioManager;
    private ComponentName notificationComponent;
    private MediaButtonHandler buttonHandler;
    /**
     * -1 means no key is queued. queueKey and queuePendingKey set it. applyPendingKey consumes it
     * when the active external session is playing and resets it to -1.
     */
    private int pendingKey = -1;
    private String ownPackage;
    /**
     * toString of the session token chosen as active in the last scan, and the key into
     * controllers. It stays null until a scan finds an external session.
     */
    private String activeToken;
    /**
     * Set by playWhenActive. The scan sends PLAY to the first controller from that package and
     * clears it, so the play is sent once.
     */
    private String pendingPackage;
    /**
     * Seek distance in milliseconds that applyPendingKey uses for REWIND and FAST_FORWARD.
     * queueKey sets it; queuePendingKey leaves it unchanged.
     */
    private long seekStepMillis;
    /**
     * Stamped whenever this service sends or applies a key. For 2000 ms after it,
     * controllerCallback ignores state changes and maybeHookMedia does nothing, so the service's
     * own keys do not start a voice session.
     */
    private long lastKeyTime;
    /**
     * Stamped when a media-started voice session begins. controllerCallback ignores changes for
     * 2000 ms after it and sessionsChangedListener skips refreshes for 5000 ms.
     */
    private long lastVoiceStartTime;
    /**
     * Set by startSession(VoiceSessionContext) and cleared by clearResumePending. While it is set,
     * an external pause only tries to hook and does not start listening.
     */
    private boolean sessionRequested;
    /**
     * At most one partial wake lock at a time. acquireWakeLock makes it and releaseWakeLock drops
     * it.
     */
    private PowerManager.WakeLock wakeLock;

    // Playback states in which an external media session counts as idle
    private HashSet<Integer> idlePlaybackStates = new HashSet<>();

    /**
     * Nulling the field lets the next acquireWakeLock create a fresh lock. Runs from
     * releaseHandler's delayed message and from teardown.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;

            AssistantLog.verbose(TAG, "wakelock released");
        }
    }

    /**
     * Only one lock is ever held, so calls made while it is held do nothing and a single release
     * frees it. The lock has no timeout and stays held until releaseWakeLock runs.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceCommandService");
            wakeLock.acquire();

            AssistantLog.verbose(TAG, "wakelock acquired");
        }
    }

    /**
     * Clearing pending messages makes the latest call set the release time. For example,
     * holdWakeLock(300000) at t=0 and again at t=60000 releases at t=360000, not t=300000.
     */
    private void holdWakeLock(int duration) {
        acquireWakeLock();
        releaseHandler.removeCallbacksAndMessages(null);
        releaseHandler.sendEmptyMessageDelayed(2, duration);
    }

    /**
     * Assumes initServices finished: screenReceiver must be registered and playbackController,
     * mediaNotification and mediaSession must exist. The other members are checked for null.
     */
    private void teardown() {
        unregisterReceiver(screenReceiver);

        // The listener is removed only if startMediaSessions actually added it.
        if (sessionsListening)
            sessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);

        // Every external controller shares controllerCallback, so each is unregistered before the
        // map is cleared.
        for (android.media.session.MediaController controller : controllers.values())
            controller.unregisterCallback(controllerCallback);
        controllers.clear();

        // The playback listener is detached before the session is released, so no late state
        // update reaches a released session.
        playbackController.setPlaybackListener(null);
        positionHandler.removeCallbacksAndMessages(null);
        mediaNotification.stop();
        mediaSession.release();
        if (localDataStore != null)
            localDataStore.saveData();
        if (voiceSession != null)
            voiceSession.destroy();
        if (bluetoothScoManager != null)
            bluetoothScoManager.close();
        if (assistantClient != null)
            assistantClient.shutdown();

        if (mediaSessionBridge != null)
            mainBus.unregister(mediaSessionBridge);

        releaseWakeLock();
    }

    /**
     * Scans the active sessions, adds a callback to each new external controller, picks the first
     * external one as active, and hooks media when everything external is idle. The refreshing
     * flag makes a call that arrives during a scan return at once, and nothing runs before
     * sessionsListening is set.
     */
    private void refreshMediaSessions() {
        if (refreshing || !sessionsListening) {
            return;
        }

        refreshing = true;
        try {
            // Needs the notification-listener component. If that access has been revoked,
            // getActiveSessions throws SecurityException; it is caught below, and the scan ends
            // keeping any controllers already added.
            List<MediaController> mediaControllers = sessionManager.getActiveSessions(notificationComponent);
            // sessionInit marks that the active session has been chosen. allIdle stays true only
            // if no external session is in a non-idle state and this app's session is not first in
            // the list.
            boolean sessionInit = false;
            boolean allIdle = true;
            int i = 0;
            for (MediaController controller : mediaControllers) {
                String packageName = controller.getPackageName();
                MediaSession.Token sessionToken = controller.getSessionToken();

                if (isOwnPackage(packageName)) {
                    // sessionInit is always false while i is 0, so this depends only on position.
                    // For example [own, X paused] keeps media unhooked, while [X paused, own]
                    // leaves allIdle true and reaches maybeHookMedia.
                    if (!sessionInit && i == 0)
                        allIdle = false;
                } else {
                    // Entries are keyed by token string and are only added here (teardown clears
                    // them), so each session gets the callback once.
                    if (!controllers.containsKey(sessionToken.toString())) {
                        AssistantLog.verbose(TAG,
                                String.format("Adding media session controller (token %s) for %s", sessionToken.toString(), packageName));

                        // Each session gets its own controller here, keyed by the token string, so
                        // later scans reuse it.
                        MediaController newController = new android.media.session.MediaController(this, sessionToken);
                        newController.registerCallback(controllerCallback);
                        controllers.put(sessionToken.toString(), newController);
                    }

                    if (packageName.equals(pendingPackage)) {
                        sendKeyCode(controller, KeyEvent.KEYCODE_MEDIA_PLAY);
                        pendingPackage = null;
                    }

                    PlaybackState playbackState = controller.getPlaybackState();
                    // Only the first external session in the list becomes active. If it is also
                    // first overall, browsing is cleared, so sendKey and queueKey go back to that
                    // external app instead of local playback.
                    if (!sessionInit) {
                        AssistantLog.verbose(TAG, String.format("setting active media session to %s", packageName));

                        activeToken = sessionToken.toString();
                        if (i == 0)
                            browsing = false;
                        // A queued key is applied only when the newly chosen active session is
                        // actually playing, otherwise it stays queued for a later scan.
                        if (playbackState != null && PlaybackState.STATE_PLAYING == playbackState.getState()) {
                            applyPendingKey();
                        }
                        sessionInit = true;
                    }
                    // A null playback state counts as idle. Any state outside idlePlaybackStates,
                    // such as playing or buffering, stops the hook.
                    if (playbackState != null && !idlePlaybackStates.contains(playbackState.getState())) {
                        allIdle = false;
                    }
                }
                i++;
            }

            if (allIdle) {
                maybeHookMedia();
            }
        } catch (SecurityException ex) {
        }
        refreshing = false;
    }

    /**
     * Returns early, leaving the key queued, when there is no active token or controller.
     * Otherwise every path ends by clearing pendingKey and stamping lastKeyTime, even for key
     * codes the switch does not handle.
     */
    private void applyPendingKey() {
        if (activeToken == null)
            return;

        MediaController controller = controllers.get(activeToken);
        if (controller == null || pendingKey < 0)
            return;

        long position;
        long newPosition = 0;
        PlaybackState playbackState;

        switch (pendingKey) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                controller.getTransportControls().pause();
                break;
            // For the one package that isXimalaya matches, a NEXT media key is sent as well as the
            // transport call; the same goes for PREVIOUS below.
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                controller.getTransportControls().skipToNext();
                if (isXimalaya(controller)) {
                    sendKeyCode(controller, KeyEvent.KEYCODE_MEDIA_NEXT);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                controller.getTransportControls().skipToPrevious();
                if (isXimalaya(controller))
                    sendKeyCode(controller, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (controller != null) {
                    playbackState = controller.getPlaybackState();
                    if (playbackState != null) {
                        position = playbackState.getPosition();
                        // A negative position means it is unknown, and then no seek is sent.
                        if (position >= 0) {
                            // Clamped at zero. For example, a position of 5000 with a step of
                            // 10000 seeks to 0, not to -5000.
                            newPosition = Math.max(0, position - seekStepMillis);
                            controller.getTransportControls().seekTo(newPosition);
                            AssistantLog.verbose(TAG, String.format("Rewind %d", newPosition));
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (controller != null) {
                    playbackState = controller.getPlaybackState();
                    if (playbackState != null) {
                        position = playbackState.getPosition();
                        if (position >= 0) {
                            // There is no upper clamp here. For example, 60000 with a step of
                            // 15000 seeks to 75000 whatever the track length is.
                            newPosition = position + seekStepMillis;
                            controller.getTransportControls().seekTo(newPosition);
                            AssistantLog.verbose(TAG, String.format("Fast forward %d", newPosition));
                        }
                    }
                }
                break;
        }
        pendingKey = -1;
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Hooks only when the setting_disable preference is off, a headset is available,
     * isAirPodsConnected returns true, and at least 2000 ms have passed since the last key.
     */
    private void maybeHookMedia() {
        if (isDisabled()) {
            return;
        }

        if (!bluetoothScoManager.isHeadsetAvailable()) {
            return;
        }
        if (!bluetoothScoManager.isAirPodsConnected()) {
            return;
        }

        if (System.currentTimeMillis() - lastKeyTime < 2000) {
            return;
        }

        hookMediaSession();
    }

    /**
     * Set once silence has been played. A device connection and uiHandler message 2, sent 2000 ms
     * after audio focus loss, clear it. startSession also reads it to decide resumeOnSessionEnd.
     */
    private boolean mediaHooked = false;

    /**
     * Runs at most once until mediaHooked is cleared. initMedia calls it directly, so the service
     * starts by playing silence.
     */
    private void hookMediaSession() {
        if (!mediaHooked) {
            AssistantLog.verbose(TAG, "Hooking up media session");
            playSilence();
            mediaHooked = true;
        }
    }

    /**
     * Goes through the same session callback a client would use, with null extras, so playback
     * starts the normal way for the one-item Silence genre.
     */
    private void playSilence() {
        playbackController.getCallback().onPlayFromMediaId(SILENCE_KEY, null);
    }

    /**
     * Reads the default preferences on every call, so a changed setting takes effect without a
     * restart. The default is false.
     */
    private boolean isDoubleTapPauseFirst() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("setting_doubletap_pausefirst", false);
    }

    /**
     * setting_disable, default false, blocks hooking and media-started listening, but not sessions
     * started from notifications or messages.
     */
    private boolean isDisabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("setting_disable", false);
    }

    /**
     * Only ACTION_DOWN events for PAUSE or PLAY are consumed: they start listening and return
     * true. Up events, other keys and intents without a key event return false.
     */
    private class MediaButtonHandler implements PlaybackController.ButtonListener {
        private MediaCatalog catalog;

        MediaButtonHandler(MediaCatalog catalog) {
            this.catalog = catalog;
        }

        @Override
        public boolean onMediaButton(Intent mediaButtonEvent) {
            KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke != null) {
                if (ke.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                AssistantLog.verbose(TAG, "onMediaButtonEvent " + ke.toString());

                switch (ke.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // A PAUSE press also marks a resume as pending once the session ends; a
                        // PLAY press does not.
                        resumeOnSessionEnd = true;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        break;
                    default:
                        return false;
                }

                startListeningFromMedia();

                return true;
            }

            return false;
        }
    }

    /**
     * The comparison ignores case. Sessions from either of these two packages are skipped when the
     * scan picks an active session and checks idleness.
     */
    private boolean isOwnPackage(String packageName) {
        // Ignore myself
        return ownPackage.equalsIgnoreCase(packageName) ||
                "com.syterex.airpodsForGA".equalsIgnoreCase(packageName);
    }

    /**
     * While browsing, the key goes to local playback with a step of 0. Otherwise it is sent at
     * once to the active external controller, and it is dropped when there is none.
     */
    public void sendKey(int keyCode) {
        if (browsing) {
            dispatchKey(keyCode, 0);
            return;
        }

        if (activeToken == null)
            return;

        android.media.session.MediaController controller = controllers.get(activeToken);
        if (controller != null) {
            sendKeyCode(controller, keyCode);
        }
    }

    /**
     * Unlike sendKey, in the external case the key waits for applyPendingKey on a later scan. Only
     * one key is held, so a second call replaces the first.
     */
    public void queueKey(int keyCode, long step) {
        if (browsing) {
            dispatchKey(keyCode, step);
            return;
        }

        pendingKey = keyCode;
        seekStepMillis = step;
    }

    /**
     * Message 1 to uiHandler runs a scan 2000 ms later, which sends PLAY once the package shows
     * up. If it is absent, pendingPackage stays set for later scans.
     */
    public void playWhenActive(String packageName) {
        this.pendingPackage = packageName;
        uiHandler.sendEmptyMessageDelayed(1, 2000);
    }

    /**
     * Keyed by session token string. Entries are added only by refreshMediaSessions and removed
     * only when teardown clears the map.
     */
    private HashMap<String, android.media.session.MediaController> controllers =
            new HashMap<>();

    /**
     * Set and cleared around each scan so that a refresh arriving mid-scan returns.
     */
    private volatile boolean refreshing = false;

    /**
     * Guarded by sessionsListening, so the session listener and InitTask start at most once.
     * Callers can retry freely until access exists.
     */
    public void startMediaSessions() {
        if (sessionsListening)
            return;

        if (!AssistantUtils.isNotificationListenerEnabled(this)) {
            AssistantLog.verbose(TAG, "don't have notification permission");
            return;
        }

        sessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, notificationComponent);

        InitTask task = new InitTask();
        task.execute();

        sessionsListening = true;
    }

    private boolean browsing = false;

    /**
     * Created during construction, which happens on the main thread, so messages run there.
     * Message 1 runs a scan and message 2 clears mediaHooked.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshMediaSessions();
                    break;
                case 2:
                    mediaHooked = false;
                    break;
            }
        }
    };

    /**
     * Set when listening starts from a media pause, and by startSession when media is not hooked.
     * isResumePending exposes it and clearResumePending clears it.
     */
    private boolean resumeOnSessionEnd = false;

    /**
     * One callback shared by every external controller. Only paused or stopped states matter, and
     * only when no key was sent and no voice session started within the last 2000 ms.
     */
    private android.media.session.MediaController.Callback controllerCallback =
            new android.media.session.MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    AssistantLog.verbose(TAG, "External callback: received new playback state ", state);

                    if (System.currentTimeMillis() - lastKeyTime < 2000)
                        return;
                    if (System.currentTimeMillis() - lastVoiceStartTime < 2000)
                        return;

                    if (state.getState() == PlaybackState.STATE_PAUSED || state.getState() == PlaybackState.STATE_STOPPED) {
                        // For example, with the double-tap preference off, the screen off and no
                        // requested session, a pause starts listening. Any of those failing falls
                        // back to trying to hook media.
                        if (!isDoubleTapPauseFirst() && isScreenOff() && !sessionRequested) {
                            AssistantLog.verbose(TAG, "received state paused or stopped from media session controller");
                            resumeOnSessionEnd = true;
                            startListeningFromMedia();
                        } else {
                            maybeHookMedia();
                        }
                    }
                }
            };
    /**
     * Skips the scan for 5000 ms after a media-started voice session, because sessions change
     * around that time.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener = list -> {
        if (System.currentTimeMillis() - lastVoiceStartTime > 5000)
            refreshMediaSessions();
    };
    private boolean sessionsListening = false;

    /**
     * jobsScheduled is set only after both schedules run and is never reset, so signing in again
     * on the same instance schedules nothing new.
     */
    public void scheduleBackgroundJobs() {
        if (appData.user.getIsSignedIn()) {
            if (jobsScheduled)
                return;
            scheduleSyncJob();
            scheduleAlarm();
            jobsScheduled = true;
        }
    }

    private boolean jobsScheduled = false;

    private VoiceSynthesizeJob synthesizeJob;

    public void startSynthesizer() {
        if (synthesizeJob != null)
            synthesizeJob.start();
    }

    /**
     * Reports false before the job exists rather than throwing.
     */
    public boolean isSynthesizerRunning() {
        if (synthesizeJob != null)
            return synthesizeJob.isRunning();
        else
            return false;
    }

    public boolean isResumePending() {
        return resumeOnSessionEnd;
    }

    /**
     * Clears the requested flag too, so controllerCallback can again start listening on an
     * external pause.
     */
    public void clearResumePending() {
        resumeOnSessionEnd = false;
        sessionRequested = false;
    }

    /**
     * Every call queues its own delayed scan through message 1; earlier ones are not removed.
     */
    public void scheduleRefresh() {
        uiHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Message 2, sent only by holdWakeLock, releases the lock.
     */
    private Handler releaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    releaseWakeLock();
            }
        }
    };

    /**
     * Needs InitTask to have finished, a headset, and the disable setting off. When the configured
     * TTS engine is com.google.android.tts, the synthesizer is stopped first.
     */
    public void startListeningFromMedia() {
        if (!initialized)
            return;
        if (!bluetoothScoManager.isHeadsetAvailable())
            return;
        if (isDisabled())
            return;

        if ("com.google.android.tts".equals(appData.setting.ttsEngine))
            synthesizeJob.stop();

        // Stamped before the session starts, so the state changes it causes fall inside the 2000
        // and 5000 ms windows the callbacks check.
        lastVoiceStartTime = System.currentTimeMillis();
        voiceSession.start(new VoiceSessionContext());
    }

    public void requestMessages() {
        assistantClient.getMessages();
    }

    public void requestArticles() {
        assistantClient.getArticles();
    }

    @com.squareup.otto.Subscribe
    @Keep
    public void onAudioFocusLost(AudioFocusLostEvent event) {
        uiHandler.sendEmptyMessageDelayed(2, 2000);
    }

    /**
     * Only this app's own package gets the root "__ROOT__". Null makes the framework refuse any
     * other client.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot("__ROOT__", null);
        }

        // If the root is not recognized, we reject the actual connection.
        return null;
    }

    /**
     * The children come from musicProvider, where initMedia, setGenre and the list and property
     * handlers put genres, and are sent at once.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(musicProvider.getChildren(parentId, getResources()));
    }

    /**
     * Mirrors every state into mediaSession. Each playing update restarts a 2-minute countdown (2
     * * 60 * 1000 = 120000 ms) to the first position save, and any other state cancels it.
     */
    @Override
    public void onPlaybackState(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);

        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            positionHandler.removeCallbacksAndMessages(null);
            positionHandler.sendEmptyMessageDelayed(1, 2 * 60 * 1000);
        } else {
            positionHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Activates the session on the first play. The current id is remembered unless it is silence,
     * so dispatchKey and getSelectedMedia keep the last real item.
     */
    @Override
    public void onPlayStarted() {
        if (!mediaSession.isActive())
            mediaSession.setActive(true);

        String mediaId = mediaSessionBridge.getCurrentMediaId();

        // Remember current played item except silence
        if (!SILENCE_KEY.equals(mediaId)) {
            selectedMediaId = mediaId;
        }
    }

    @Override
    public void onShowNotification() {
        mediaNotification.start();
    }

    /**
     * Saves the whole store, not only the playback state.
     */
    @Override
    public void onSaveState() {
        localDataStore.saveData();
    }

    /**
     * In-process binding: callers cast the returned binder and reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public VoiceCommandService getService() {
            return VoiceCommandService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * The custom action gets the local binder. Every other intent, including media browser
     * connections, goes to the superclass binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if ("com.syterex.assistant.actions.VoiceCommandService".equals(intent.getAction()))
            return binder;
        else
            return super.onBind(intent);
    }

    /**
     * Order: register on the bus, fetch system services, fill idlePlaybackStates before anything
     * can scan, load the dictionary, then loadUser before initServices, which reads appData.user.
     */
    @Override
    public void onCreate() {
        AssistantLog.verbose(TAG, "onCreate");

        super.onCreate();

        mainBus.register(this);

        ownPackage = getPackageName();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        notificationComponent = new ComponentName(this, NotificationService.class);

        idlePlaybackStates.add(PlaybackState.STATE_PAUSED);
        idlePlaybackStates.add(PlaybackState.STATE_STOPPED);
        idlePlaybackStates.add(PlaybackState.STATE_ERROR);
        idlePlaybackStates.add(PlaybackState.STATE_NONE);

        AssistantUtils.loadDictionary(this);
        loadUser();
        initServices();

        AnalyticsReporter.trackEvent("Service Start");
    }

    /**
     * Intents with another action, such as the media button intents from MediaButtonReceiver, are
     * handed to the session callback. START_STICKY restarts the service with a null intent, which
     * is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !"com.syterex.assistant.actions.VoiceCommandService".equals(intent.getAction())) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AssistantLog.verbose(TAG, "onDestroy");

        // Unregistered before teardown, so no bus event runs against the members teardown is
        // shutting down.
        mainBus.unregister(this);
        teardown();
        super.onDestroy();

        AnalyticsReporter.trackEvent("Service Stop");
    }

    public void checkGoogleTts() {
        voiceSession.recheckLanguage();
    }

    public void resumeSynthesizer() {
        if (synthesizeJob != null)
            synthesizeJob.startOrResumeSynthesizer();
    }

    /**
     * A null path means nothing was recorded. Otherwise the upload is queued, and a message marked
     * heard and downloaded is added to pendingContact. A contact with relation 0 gets no
     * sendMessage; a VoiceRecordingUploadedEvent is posted instead.
     */
    private VoiceCaptureSession.VoiceCaptureListener captureListener = (String filePath) -> {
        if (filePath == null)
            return;

        AssistantLog.verbose(TAG, String.format("Will upload audio file %s", filePath));
        String filename = new File(filePath).getName();
        assistantClient.queueAudioUpload(filePath, filename, true);
        com.syterex.assistant.model.Message message = new com.syterex.assistant.model.Message(filename, 0,
                System.currentTimeMillis(), true);
        message.setHeard(true);
        message.markAsDownloaded(filePath);
        this.pendingContact.addMessage(message, this);
        // For other relations the message is sent to the contact's user id, and messages are
        // fetched again so the server state comes back.
        if (this.pendingContact.getRelation() != 0) {
            assistantClient.sendMessage(
                    this.pendingContact.getUserId(), filename, 0);
            assistantClient.getMessages();
        } else {
            this.mainBus.post(new VoiceRecordingUploadedEvent(filename));
        }
    };

    /**
     * Field initializers run before onCreate, so the bus exists when onCreate registers; the
     * lambda above reads it only when it runs.
     */
    private MainThreadBus mainBus = BusHolder.getBus();

    /**
     * The contact is set before recording starts, because captureListener reads it when the
     * recording finishes.
     */
    public void setPendingContact(Contact pendingContact) {
        this.pendingContact = pendingContact;
        captureSession.start();
    }

    private Contact pendingContact;

    /**
     * The SMS body fills the send_message_audioformat string with the user's name and a path
     * ending in the file name without its extension.
     */
    public void sendAudioMessage(Contact contact, String filename) {
        String body = String.format(
                getString(R.string.send_message_audioformat),
                appData.user.getName(),
                "voice.example/m/" + AssistantUtils.stripFileExtension(filename));
        AssistantUtils.sendSms(contact.getCellphone(), body);
    }

    public void finishCapture() {
        captureSession.finishRecording();
    }

    private MusicProvider musicProvider;
    private MediaCatalog mediaCatalog;
    private PlaybackController playbackController;
    private MediaSessionBridge mediaSessionBridge;

    /**
     * Forwards MediaSessionBridge events into the local mediaSession and playbackController.
     * Metadata that the session rejects is logged, not rethrown.
     */
    private class SessionBridgeCallback implements MediaSessionBridge.BridgeCallback {
        @Override
        public void onNoMetadata() {
            playbackController.updatePlaybackState(getString(R.string.error_no_metadata));
        }

        @Override
        public void onQueueItemChosen(int queueIndex) {
            playbackController.play();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            try {
                mediaSession.setMetadata(metadata);
            } catch (Exception e) {
                AssistantLog.verbose(TAG, e, "Cannot set media metadata");
            }
        }

        @Override
        public void onQueueChanged(String queueTitle, List<MediaSessionCompat.QueueItem> queue) {
            mediaSession.setQueue(queue);
            mediaSession.setQueueTitle(queueTitle);
        }
    }

    private MediaSessionCompat mediaSession;
    private MediaNotificationManager mediaNotification;

    /**
     * Built in initMedia. Message 1 saves the play position and re-arms itself.
     */
    private Handler positionHandler;

    /**
     * Walks getItems, every item and not only the filtered view, so a change to an item outside
     * the view can still trigger a rebuild. The cast assumes each item is a Media.
     */
    private void attachMediaListeners() {
        for (Media media : (List<Media>)genreView.getItems()) {
            attachCallback(media);
        }
    }

    private void detachMediaListeners() {
        for (Media media : (List<Media>)genreView.getItems()) {
            detachCallback(media);
        }
    }

    private void detachCallback(Media media) {
        media.removeOnPropertyChangedCallback(propertyListener);
    }

    private void attachCallback(Media media) {
        media.addOnPropertyChangedCallback(propertyListener);
    }

    /**
     * Registers the Silence genre, builds the playback objects in dependency order (bridge,
     * catalog, button handler, controller), then the session, whose callback is the controller's.
     * setSessionToken publishes the session to browser clients.
     */
    private void initMedia() {
        musicProvider = new MusicProvider();

        Media silence = new Media("silence",
                getString(R.string.app_name), 0, false);
        silence.setAuthor(getString(R.string.notification_description));
        // Points the one silence item at the raw silence resource, addressed by this package's
        // name and the resource id.
        silence.setLocalFile(String.format("android.resource://%s/raw/%s", getPackageName(), R.raw.silence));
        musicProvider.updateGenre("Silence", Collections.singletonList(silence));

        // Handler() binds to the creating thread's looper, which is the main thread in onCreate.
        // Each message saves and re-arms itself 120000 ms later until onPlaybackState or teardown
        // cancels it.
        positionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        AssistantLog.verbose(TAG, "Auto saving play position");
                        mediaCatalog.savePosition();
                        localDataStore.saveData();
                        // Clears any pending save before re-arming, so only one save stays queued,
                        // 120000 ms apart.
                        positionHandler.removeCallbacksAndMessages(null);
                        positionHandler.sendEmptyMessageDelayed(1, 120000L);
                        break;
                }
            }
        };

        // Start a new MediaSession
        mediaSessionBridge = new MediaSessionBridge(musicProvider, this, new SessionBridgeCallback());
        mediaCatalog = new MediaCatalog(this, musicProvider);
        buttonHandler = new MediaButtonHandler(mediaCatalog);
        playbackController = new PlaybackController(this, mediaSessionBridge, mediaCatalog, buttonHandler);
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // Passing MediaButtonReceiver's component routes button intents through that receiver to
        // onStartCommand.
        mediaSession = new MediaSessionCompat(this, "darson", mediaButtonReceiver, null);
        mediaSession.setCallback(playbackController.getCallback());
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mediaSession.getSessionToken());
        // A null error message publishes the initial state.
        playbackController.updatePlaybackState(null);
        try {
            mediaNotification = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // Turns the checked exception into an unchecked one, so onCreate fails instead of
            // running without a notification manager.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // Unregistered in teardown when the bridge exists.
        mainBus.register(mediaSessionBridge);

        hookMediaSession();
    }

    /**
     * Sends a full press, down then up, and stamps lastKeyTime so the state change that follows is
     * ignored for 2000 ms. A null controller does nothing.
     */
    private void sendKeyCode(android.media.session.MediaController controller, int code) {
        if (controller != null) {
            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, code));

            AssistantLog.verbose(TAG,
                    String.format("Sent code %d to %s", code, controller.getPackageName()));

            lastKeyTime = System.currentTimeMillis();
        }
    }

    private boolean isXimalaya(android.media.session.MediaController controller) {
        String packageName = controller.getPackageName();
        return "com.ximalaya.ting.android".equals(packageName);
    }

    /**
     * Drives local playback and needs a selectedMediaId, which onPlayStarted sets. Keys it does
     * not handle still stamp lastKeyTime.
     */
    private void dispatchKey(int keyCode, long step) {
        if (TextUtils.isEmpty(selectedMediaId))
            return;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // PLAY restarts from the remembered item rather than only resuming.
                playbackController.playMediaId(selectedMediaId);
                playbackController.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                playbackController.skipToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                playbackController.skipToPrevious();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                playbackController.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // The seek runs 1000 ms later on the main looper, with the long step narrowed to
                // int.
                new Handler(Looper.getMainLooper()).postDelayed(() -> playbackController.rewind((int)step), 1000);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                new Handler(Looper.getMainLooper()).postDelayed(() -> playbackController.fastForward((int)step), 1000);
        }

        lastKeyTime = System.currentTimeMillis();
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public Media getSelectedMedia() {
        if (selectedMediaId == null)
            return null;

        // Looks the item up in musicProvider by the part of selectedMediaId that
        // CategoryKeys.getQuery returns.
        String mediaId = CategoryKeys.getQuery(selectedMediaId);
        return musicProvider.getMedia(mediaId);
    }

    private FilteredView genreView;
    private String genreName;
    private String selectedMediaId;

    /**
     * The old view's listeners are detached before it is replaced. A null view only detaches and
     * leaves genreName and the provider as they were.
     */
    public void setGenre(String genreName, FilteredView view) {
        if (genreView != null) {
            detachMediaListeners();
        }
        genreView = view;
        if (genreView != null) {
            attachMediaListeners();
            this.genreName = genreName;
            musicProvider.updateGenre(this.genreName, genreView.getView());
            mainBus.post(new GenreUpdatedEvent(this.genreName, genreView.getView()));
        }
    }

    /**
     * With no remembered item, it builds a view of the user's articles, registers it as the
     * "Articles" genre and plays its first item. An empty view returns without playing. A
     * remembered item is played as it is.
     */
    public void playArticles() {
        String mediaId = selectedMediaId;
        if (selectedMediaId == null) {
            FilteredView filteredView =
                    new FilteredView<>(appData.user.getArticles(), false, false, true, true);
            if (filteredView.getView().size() == 0)
                return;
            setGenre("Articles", filteredView);
            mediaId =
                    CategoryKeys.encode(
                    ((Media)filteredView.getView().get(0)).getHashId(),
                            "__BY_GENRE__", "Articles");
        }

        playbackController.playMediaId(mediaId);
        playbackController.play();

        // Set after playback starts, so sendKey and queueKey now act on local playback until a
        // scan clears it.
        browsing = true;
    }

    /**
     * Uploads only for a signed-in user whose articles are dirty and have been downloaded. Dirty
     * is cleared as soon as the upload is handed to the client.
     */
    public void syncArticles() {
        if (appData.user.getIsSignedIn() && appData.user.getDirty()
                && appData.user.getArticlesDownloaded()) {
            assistantClient.updateArticles(appData.user.getArticles());
            appData.user.setDirty(false);
        }
    }

    /**
     * Any property change on any media marks the user dirty when signed in, for syncArticles to
     * upload later.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public void onMediaPropertyUpdated(MediaPropertyUpdatedEvent event) {
        if (appData.user.getIsSignedIn()) {
            appData.user.setDirty(true);
        }
    }

    /**
     * Only the current genre is rebuilt. Listeners are detached and reattached around rebuild so
     * added or removed items are covered.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public void onMediaListUpdated(MediaListUpdatedEvent event) {
        if (event.genre.equals(genreName)) {
            detachMediaListeners();
            genreView.rebuild();
            attachMediaListeners();
            musicProvider.updateGenre(this.genreName, genreView.getView());
            mainBus.post(new GenreUpdatedEvent(this.genreName, genreView.getView()));
        }
    }

    /**
     * Only the played and local-file properties trigger a rebuild. All others are ignored.
     */
    private final Observable.OnPropertyChangedCallback propertyListener =
            new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    // Every attached Media shares this listener, so the sender is ignored and the
                    // whole current view is rebuilt and republished under genreName.
                    if (propertyId == BR.played || propertyId == BR.localFile) {
                        genreView.rebuild();
                        musicProvider.updateGenre(genreName, genreView.getView());
                        mainBus.post(new GenreUpdatedEvent(genreName, genreView.getView()));
                    }
                }
            };

    /**
     * A notification is read only with a headset, no active voice session and the screen off.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public void onNewNotificationReceived(NewNotificationEvent event) {
        if (!bluetoothScoManager.isHeadsetAvailable())
            return;
        if (voiceSession.isActive())
            return;
        if (!isScreenOff())
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When the preference has never been set, the set AppDialogPreference.excludedPackages is
        // used as the app list.
        Set<String> apps = sharedPref.getStringSet("setting_speak_push_notification_apps",
                AppDialogPreference.excludedPackages);
        if (apps.contains(event.packageName)) {
            VoiceSessionContext context = new VoiceSessionContext();
            context.setIntention(VoiceSessionContext.READ_NOTIFICATION);
            context.setData("packageName", event.packageName);
            startSession(context);
        }
    }

    /**
     * Adds every received article, marks the articles as downloaded so syncArticles may upload,
     * saves, then starts the synthesizer.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public void onGetArticlesCompleted(GetArticlesCompletedEvent event) {
        User user = appData.user;
        for (Article article : event.articles) {
            user.addArticle(article);
        }
        user.setArticlesDownloaded(true);

        getLocalDataStore().saveData();

        startSynthesizer();
    }

    /**
     * Known contacts only get a changed relation. Unknown ids become new contacts with the alias,
     * and each is announced by NewContactAddedEvent. Nothing is saved here.
     */
    @Keep
    @com.squareup.otto.Subscribe
    public void onGetFriendStatusReceived(GetFriendStatusReceivedEvent event) {
        User user = appData.user;
        for (FriendStatus friendStatus : event.statuses) {
            Contact existing = user.getContactById(friendStatus.userId);
            if (existing != null) {
                if (existing.getRelation() != friendStatus.relation)
                    existing.setRelation(friendStatus.relation);
            } else {
                // Add into the contact DB
                Contact contact = new Contact(friendStatus.userId,
                        friendStatus.alias);
                contact.setRelation(friendStatus.relation);
                user.addContact(contact);
                mainBus.post(new NewContactAddedEvent(contact));
            }
        }
    }

    @Keep
    @com.squareup.otto.Subscribe
    public void onMessagesReceived(MessagesReceivedEvent event) {
        User user = appData.user;
        long lastTimestamp = user.getLastGetMessagesTimestamp();
        // A stored timestamp of 0 means the first sync: every message is marked heard, and the
        // method returns after saving, with no wake lock, notification or session.
        boolean firstSync = lastTimestamp == 0;
        int newMessageCount = 0;
        Contact newMessageContact = null;
        if (event.messages.size() > 0) {
            for (Map.Entry<String, List<com.syterex.assistant.model.Message>> entry : event.messages.entrySet()) {
                Contact contact = user.getContactById(entry.getKey());
                // Messages for ids that are not in the contact list are skipped.
                if (contact == null)
                    continue;

                List<com.syterex.assistant.model.Message> contactMessages = entry.getValue();
                if (firstSync) {
                    for (com.syterex.assistant.model.Message message : contactMessages)
                        message.setHeard(true);
                }

                int addedMessageCount = contact.addMessages(contactMessages,
                        VoiceCommandService.this, false);
                // lastTimestamp ends as the largest of the stored value, each contact's last
                // update time and each system message's timestamp.
                if (lastTimestamp < contact.getLastUpdateTime()) {
                    lastTimestamp = contact.getLastUpdateTime();
                }
                newMessageCount += addedMessageCount;
                // The contact is captured the first time the running total is exactly 1. Adds of 0
                // then 1 capture the second contact; adds of 1 then 1 reach 2 and use the
                // several-messages branch.
                if (newMessageCount == 1 && newMessageContact == null)
                    newMessageContact = contact;
            }
        }
        if (event.systemMessages != null && event.systemMessages.size() > 0) {
            for (SystemMessage message : event.systemMessages) {
                // Each system message of type 1 triggers its own friend-status request.
                if (message.messageType == 1) {
                    assistantClient.getFriendStatus();
                }
                if (lastTimestamp < message.timestamp)
                    lastTimestamp = message.timestamp;
            }
        }
        // The stored timestamp only moves forward.
        if (user.getLastGetMessagesTimestamp() < lastTimestamp)
            user.setLastGetMessagesTimestamp(lastTimestamp);

        localDataStore.saveData();

        if (firstSync)
            return;

        // 5 * 60 * 1000 = 300000 ms of partial wake lock, extended by any later call.
        if (newMessageCount > 0) {
            holdWakeLock(5 * 60 * 1000);
        }

        PendingIntent pendingIntent;
        Intent contentIntent = null;
        VoiceSessionContext voiceSessionContext;
        NotificationCompat.Builder builder = null;
        // One new message: the title names the contact, the text is the transcript or a default,
        // and a tap opens MessageActivity for that file. With a headset, a READ_MESSAGE session
        // with reply enabled also starts.
        if (newMessageCount == 1) {
            com.syterex.assistant.model.Message message = newMessageContact.getLatestUnHeardMessage();
            String transcript = message.getTranscript();
            String title = String.format(getString(R.string.notification_newmessage_title),
                    newMessageContact.getAlias());
            String content = TextUtils.isEmpty(transcript) ?
                    getString(R.string.notification_newmessage_content) : transcript;
            builder = new NotificationCompat.Builder(this, "Message");
            builder
                .setSmallIcon(R.drawable.ic_voice_message)
                .setContentTitle(title)
                .setContentText(content);

            contentIntent = new Intent(this, MessageActivity.class);
            contentIntent.putExtra("userId", newMessageContact.getUserId());
            contentIntent.putExtra("filename", message.getFilename());

            if (bluetoothScoManager.isHeadsetAvailable()) {
                voiceSessionContext = new VoiceSessionContext();
                voiceSessionContext.setPromptText(title);
                voiceSessionContext.setIntention(VoiceSessionContext.READ_MESSAGE);
                voiceSessionContext.setData("userId", newMessageContact.getUserId());
                voiceSessionContext.setData("filename", message.getFilename());
                voiceSessionContext.setData("reply", true);
                startSession(voiceSessionContext);
            }
        } else if (newMessageCount > 1) {
            // Several messages: a count notification whose tap opens MainActivity on tab 1 with
            // CLEAR_TOP. With a headset, a READ_MESSAGE session starts with the count formatted
            // into the prompt.
            builder = new NotificationCompat.Builder(this, "Message");
            builder
                .setSmallIcon(R.drawable.ic_voice_message)
                .setContentTitle(String.format(getString(R.string.notification_newmessages_title),
                        newMessageCount))
                .setContentText(getString(R.string.notification_newmessage_content));

            contentIntent = new Intent(this, MainActivity.class);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra("tab", 1);

            if (bluetoothScoManager.isHeadsetAvailable()) {
                voiceSessionContext = new VoiceSessionContext();
                voiceSessionContext.setPromptText(String.format("您有%d个快信", newMessageCount));
                voiceSessionContext.setIntention(VoiceSessionContext.READ_MESSAGE);
                voiceSessionContext.setData("reply", true);
                startSession(voiceSessionContext);
            }
        }

        // Notification id 1 and request code 0 are shared by both branches, so a new notification
        // replaces the last one and FLAG_UPDATE_CURRENT refreshes its extras.
        if (builder != null) {
            pendingIntent =
                    PendingIntent.getActivity(this, 0, contentIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            notificationManager.notify(1,
                builder
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build());
        }
    }

    private void startSession(VoiceSessionContext voiceSessionContext) {
        // A resume is marked pending only when silence is not hooked. sessionRequested stops an
        // external pause from starting a second session.
        resumeOnSessionEnd = !mediaHooked;
        sessionRequested = true;
        voiceSession.start(voiceSessionContext);
    }


    /**
     * Like queueKey, but it keeps the previous seekStepMillis.
     */
    public void queuePendingKey(int keyCode) {
        if (browsing) {
            dispatchKey(keyCode, 0);
            return;
        }

        pendingKey = keyCode;
    }

    public void setTtsEngine(String engine) {
        voiceSession.setTtsEngine(engine);
    }

    public LocalDataStore getLocalDataStore() {
        return localDataStore;
    }

    public AssistantClient getAssistantClient() {
        return assistantClient;
    }

    public ContactDirectory getContactDirectory() {
        return voiceSession.getContactLookup();
    }

    /**
     * Set while MainActivity is bound and not paused. A voice session then shows no UI of its own.
     */
    private volatile boolean uiVisible = false;

    /**
     * MainActivity binds only once notification-listener access exists, so session tracking can
     * start here if it could not when the service was created.
     */
    public void onActivityBound() {
        uiVisible = true;
        startMediaSessions();
    }

    /**
     * The user's changes to the articles are uploaded before the list is fetched again, so the
     * fetch cannot bring back an article deleted while MainActivity was away.
     */
    public void onActivityReady() {
        syncArticles();
        requestArticles();
    }

    /**
     * MainActivity saves the data right after this, so changed article state is uploaded first.
     */
    public void onActivityPaused() {
        uiVisible = false;
        syncArticles();
    }

    public boolean isUiVisible() {
        return uiVisible;
    }

    /**
     * After sign-in the stored user has its id, which is reported as loadUser does.
     */
    public void initUser() {
        AnalyticsReporter.trackUser(appData.user);
    }

    /**
     * After sign-in: the friends' relations and their messages, as the contacts tab refreshes them.
     */
    public void refreshContacts() {
        assistantClient.getFriendStatus();
        assistantClient.getMessages();
    }

    /**
     * Before a background sync. The ping recreates the server channel when no answer comes back.
     */
    public void prepareConnection() {
        assistantClient.sendReceiveNotificationPing();
    }

    /**
     * A session asked for from the UI, which unlike startListeningFromMedia needs no headset.
     */
    public void startSession() {
        if (!initialized)
            return;

        startSession(new VoiceSessionContext());
    }

    public class DeviceInfo {
        /**
         * Read from the secure settings through the service's content resolver on each call.
         * getDeviceInfo returns a new instance every time.
         */
        public String getDeviceId() {
            return android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }
}
