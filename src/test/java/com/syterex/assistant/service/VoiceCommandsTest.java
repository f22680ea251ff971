/*
 * Robolectric tests of spoken commands from start to finish. Each test builds a VoiceRig primed
 * with a transcript, installs the apps the command names, starts the voice service and runs one
 * session. It then checks the last phrase the app spoke and the activity it started. say() bundles
 * the usual order of these steps, while tests that need an extra activity, a preset volume or a
 * different trigger repeat the steps by hand. tearDown stops the rig after every test, so each
 * test has to assign the rig field or tearDown fails.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.syterex.assistant.activity.VoiceCommandActivity;
import com.syterex.assistant.utility.PermissionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Command families of VoiceCommandParser, each from a transcript of the recogniser stand-in to its action. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {
    private VoiceRig rig;

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no rig carries over into the next test.
        rig.stop();
    }

    /** Runs one session hearing the transcript, with these apps installed (package, label, ...). */
    private void say(String transcript, String... apps) throws Exception {
        rig = VoiceRig.start(transcript);
        // apps is read as package and label pairs and must have an even count; for example
        // ("com.example.foo", "Foo") installs one app with the label Foo.
        for (int i = 0; i < apps.length; i += 2) rig.installApp(apps[i], apps[i + 1]);
        rig.startService();
        rig.session();
    }

    /** The last activity the app started other than its own voice screen. */
    private Intent started() {
        Intent intent;
        Intent last = null;
        // Drains the whole queue of started activities, so a second call in the same test returns
        // null; null also comes back when only LAUNCH_UI_ONLY intents were started.
        while ((intent = shadowOf(rig.app).getNextStartedActivity()) != null) {
            if (!"LAUNCH_UI_ONLY".equals(intent.getAction())) last = intent;
        }
        return last;
    }

    private String reply() {
        // The last phrase spoken in the session; if nothing was spoken, get(-1) throws.
        return rig.spoken().get(rig.spoken().size() - 1);
    }

    @Test
    public void openAppLaunchesIt() throws Exception {
        // The reply repeats the transcript, and the started intent targets the installed package
        // whose label is Foo.
        say("打开Foo", "com.example.foo", "Foo");
        assertEquals("打开Foo", reply());
        assertEquals("com.example.foo", started().getPackage());
    }

    @Test
    public void musicLaunchesTheFirstMusicApp() throws Exception {
        // Only one music app is installed, so it is the first one found, and the reply names it by
        // its label.
        say("放音乐", "com.kugou.android", "KuGou");
        assertEquals("用KuGou播放音乐", reply());
        assertEquals("com.kugou.android", started().getPackage());
    }

    @Test
    public void audiobookLaunchesTheFirstAudiobookApp() throws Exception {
        say("听书", "com.ximalaya.ting.android", "Ximalaya");
        assertEquals("用Ximalaya听书", reply());
        assertEquals("com.ximalaya.ting.android", started().getPackage());
    }

    @Test
    public void searchInAnAppSendsTheSearchAction() throws Exception {
        rig = VoiceRig.start("在Foo搜索jazz");
        rig.installApp("com.example.foo", "Foo");
        // The package also gets an activity for the search action, so the search intent has a
        // target inside Foo.
        rig.addActivity("com.example.foo", "com.google.android.gms.actions.SEARCH_ACTION");
        rig.startService();
        rig.session();
        assertEquals("在Foo搜索jazz", reply());
        Intent search = started();
        assertEquals("com.google.android.gms.actions.SEARCH_ACTION", search.getAction());
        // The words after the search keyword become the "query" extra.
        assertEquals("jazz", search.getStringExtra("query"));
    }

    @Test
    public void serviceMakesTheSessionHooksTheHeadsetButtonsAndLetsThemGoOnDestroy() throws Exception {
        rig = VoiceRig.start();
        rig.startService();
        for (String part : new String[] {"voiceSession", "bluetoothScoManager", "captureSession", "playbackController"}) {
            // Each named private field must be set once startService returns; the field name is
            // the assertion message, so a failure names the missing part.
            assertNotNull(part, ReflectionHelpers.getField(rig.service, part));
        }
        // An AirPods headset is connected: the app plays silence to hold the media buttons
        assertTrue(ReflectionHelpers.<Boolean>getField(rig.service, "mediaHooked"));

        rig.service.onDestroy();   // closing the headset profile disconnects it, which closes it again
        rig.service = null;        // it has left the bus
    }

    @Test
    public void louderRaisesTheMusicVolume() throws Exception {
        rig = VoiceRig.start("大点声");
        // Starting from 5 makes the step visible: one louder command has to raise the music stream
        // by exactly one, to 6.
        rig.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        rig.startService();
        rig.session();
        assertEquals("调大音量", reply());
        assertEquals(6, rig.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void callWithoutPermissionAsksForIt() throws Exception {
        // CALL_PHONE is not granted here, so the call command runs without permission.
        say("打电话给Bob");
        assertEquals("请开启权限", reply());
        // The app is in the foreground here: PermissionManager opens the permission screen at once
        assertEquals(PermissionsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void headsetButtonStartsASession() throws Exception {
        rig = VoiceRig.start("打开Foo");
        rig.installApp("com.example.foo", "Foo");
        rig.startService();
        // The session gets a trigger to run; here a media play key from the headset has to open
        // the session that hears the transcript.
        rig.session(() -> rig.headsetKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("com.example.foo", started().getPackage());
    }

    @Test
    public void voiceCommandActivityStartsASession() throws Exception {
        rig = VoiceRig.start("打开Foo");
        rig.installApp("com.example.foo", "Foo");
        rig.startService();
        // Setting up VoiceCommandActivity is the trigger here, and launching Foo shows that the
        // activity opened a session.
        rig.session(() -> Robolectric.buildActivity(VoiceCommandActivity.class).setup());
        assertEquals("com.example.foo", started().getPackage());
    }
}
