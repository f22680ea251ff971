package com.syterex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.media.MediaBrowserService;

import com.syterex.assistant.service.NotificationService;
import com.syterex.assistant.service.VoiceCommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does for the app and Robolectric does not: it creates VoiceCommandService when the app binds it
 * (ServiceBinding's action and the MediaBrowser interface) and hands over the service's own binders. Runs and
 * tests point the app at the stand-in servers through the settings the app reads.
 */
public final class AppHost {
    private AppHost() {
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
}
