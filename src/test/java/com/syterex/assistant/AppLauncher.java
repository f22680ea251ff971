package com.syterex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.stubs.BackendStandIn;
import com.syterex.stubs.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a user does: the stand-in servers (in-process, or the running ones named by -Dlaunch.server=host:port
 * and -Dlaunch.http=http://host:port/), the settings pointing at them, the permissions and notification access a user
 * grants, the voice service Android would create, then the launcher activity. Prints the screen, keeps the main looper
 * running for -Dlaunch.seconds (default 10) and prints it again.
 *   mvn -B test-compile exec:exec@launch [-Dlaunch.seconds=30] [-Dlaunch.server=127.0.0.1:50100 -Dlaunch.http=http://127.0.0.1:50180/]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "launch OK" : "launch FAILED");
        if (Boolean.getBoolean("launch.exit")) System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String server = System.getProperty("launch.server", ""), http = System.getProperty("launch.http", "");
        SpeechStandIn speech = null;
        BackendStandIn backend = null;
        if (server.isEmpty()) {
            speech = SpeechStandIn.start(0, List.of("你好"));
            backend = BackendStandIn.start(0, 0, 1, "1.0", null, null, speech.getPort());
            server = "127.0.0.1:" + backend.getPort();
            http = backend.getHttpBase();
        }
        System.out.println("Stand-ins: setting_server=" + server + ", downloads at " + http);
        try {
            prepare(server, http);
            Activity activity = startLauncherActivity().get();
            run(Duration.ofSeconds(1));
            print(activity);
            run(Duration.ofSeconds(Long.getLong("launch.seconds", 10)));
            print(activity);
        } finally {
            if (backend != null) backend.stop();
            if (speech != null) speech.stop();
        }
    }

    /** The device's and the user's part: settings pointing at the stand-ins, the grants, the voice service. */
    public static VoiceCommandService prepare(String server, String http) throws Exception {
        // A device has an id (Robolectric's has none)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        AppHost.useServers(server, http);
        AppHost.grantUserPermissions();
        return AppHost.startService();
    }

    /** The launcher activity, as the home screen starts it. */
    public static ActivityController<? extends Activity> startLauncherActivity() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup();
    }

    /** Runs the main looper in step with the clock for the given time. */
    public static void run(Duration duration) throws InterruptedException {
        for (long end = System.currentTimeMillis() + duration.toMillis(); System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== Screen: " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== Dialog ===");
            print(dialog.getWindow().getDecorView(), "");
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) System.out.println("=== Started: " + next + " ===");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
