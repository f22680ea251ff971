package com.syterex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.media.MediaBrowserService;

import com.syterex.assistant.service.NotificationService;
import com.syterex.assistant.service.VoiceCommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app and Robolectric does not: it creates VoiceCommandService when the app binds it
 * (ServiceBinding's action and the MediaBrowser interface) and hands over the service's own binders. Runs and
 * tests point the app at the stand-in servers through the settings the app reads.
 */
public final class AppHost {
    private AppHost() {
    }

    /** A web server on this machine that answers every path with the body, as the pages and images the app fetches. */
    public static com.sun.net.httpserver.HttpServer serve(byte[] body) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Points the backend and speech channels (setting_server) and the download hosts at this machine. */
    public static void useServers(String server, String httpBase) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_server", server)
                .putString("setting_media_server", httpBase)
                .putString("setting_download_server", httpBase)
                .commit();
    }

    /** Creates the voice service and lets later binds of the app reach it. */
    public static VoiceCommandService startService() {
        Application app = RuntimeEnvironment.getApplication();
        // The device's player: every source plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<VoiceCommandService> controller = Robolectric.buildService(VoiceCommandService.class).create();
        VoiceCommandService service = controller.get();
        ComponentName name = new ComponentName(app, VoiceCommandService.class);
        Intent local = new Intent(app, VoiceCommandService.class).setAction("com.syterex.assistant.actions.VoiceCommandService");
        Intent browser = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(local, name, service.onBind(local));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browser, name, service.onBind(browser));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * What Android does with an intent for an activity that runs below: one of another launch mode than the standard
     * one, or asked for with FLAG_ACTIVITY_SINGLE_TOP, gets it in onNewIntent and comes forward; otherwise a new one is
     * created with the intent, and FLAG_ACTIVITY_CLEAR_TOP first finishes the running one.
     */
    public static ActivityController<? extends Activity> deliver(ActivityController<? extends Activity> running, Intent intent)
            throws PackageManager.NameNotFoundException {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return running.newIntent(intent).restart().resume();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) running.destroy();
        return Robolectric.buildActivity(running.get().getClass(), intent).setup();
    }

    /** The user's grant of notification access to the app's NotificationService, which the voice service's init waits for. */
    public static void grantNotificationAccess() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
    }

    /** What a user grants: the manifest's permissions (the runtime ones included) and notification-listener access. */
    public static void grantUserPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        grantNotificationAccess();
    }

    /**
     * Android joins a session and the controllers on its token: their transport controls reach the session's
     * callback and the session's metadata reaches them. Use with ControllerShadow and TransportShadow in @Config.
     */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
        static final Map<MediaSession.Token, MediaMetadata> metadatas = new HashMap<>();   // what later controllers see
        @RealObject private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            callbacks.put(session.getSessionToken(), callback);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            metadatas.put(session.getSessionToken(), metadata);
            for (ControllerShadow controller : ControllerShadow.all) {
                if (session.getSessionToken().equals(controller.real.getSessionToken())) {
                    controller.setMetadata(metadata);
                    controller.executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    /** The controllers that SessionShadow reaches. */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        static final List<ControllerShadow> all = new ArrayList<>();
        @RealObject private MediaController real;

        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            setMetadata(SessionShadow.metadatas.get(token));
            all.add(this);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportShadow {
        @RealObject private MediaController.TransportControls controls;

        private MediaSession.Callback session() {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            return SessionShadow.callbacks.get(controller.getSessionToken());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session().onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void skipToNext() {
            session().onSkipToNext();
        }

        @Implementation
        protected void pause() {
            session().onPause();
        }
    }
}
