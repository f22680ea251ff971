/*
 * Robolectric tests of SettingsFragment hosted in a bare activity. setUp installs three fake apps
 * through the shadow package manager and stores a location choice. open clicks a preference
 * through the screen's root adapter and returns the dialog it shows; stored reads the raw stored
 * value back as text. The tests check the summary of the stored choice, the multi-choice list of
 * apps to read aloud, and the single-choice pickers for the default music and audiobook apps.
 */
package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen and its dialog preferences, over the apps installed on the device. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    SettingsFragment settings;

    @Before
    public void setUp() {
        // Notes appears in the read-aloud list. The last test expects each of the other two
        // packages to be the only entry of one picker.
        for (String[] installed : new String[][]{{"com.example.notes", "Notes"}, {"com.kugou.android", "Kugou"},
                {"fm.qingting.qtradio", "Qingting"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = installed[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = installed[0];
            info.applicationInfo.nonLocalizedLabel = installed[1];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The value is committed before the fragment is created, and the summary test expects the
        // label that goes with "1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_location", "1").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = new SettingsFragment();
        // commitNow attaches the fragment at once, so its preference screen exists when setUp
        // returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
    }

    /** Taps the preference as the settings list does and gives its dialog. */
    AlertDialog open(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The preference's position is found by identity in the flattened adapter, and onItemClick
        // at that position performs the tap.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) screen.onItemClick(null, null, i, 0);
        }
        // Running the main looper lets the dialog finish showing before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
    }

    String stored(String key) {
        // The lookup throws if the key was never stored. A stored string set prints in bracketed
        // list form, which is the form the read-aloud test compares.
        return PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key).toString();
    }

    @Test
    public void settingsShowTheStoredChoice() {
        assertEquals("美国", settings.findPreference("setting_location").getSummary());
    }

    @Test
    public void appsReadAloudAreTickedInTheListAndStored() {
        AlertDialog dialog = open("setting_speak_push_notification_apps");
        // The row holding the "Notes" label is found by its text, and its first child is clicked
        // to tick it.
        ViewGroup row = (ViewGroup) MainScreenTest.find(dialog.getWindow().getDecorView(), "Notes").getParent();
        row.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[com.example.notes]", stored("setting_speak_push_notification_apps"));   // of the apps listed
    }

    @Test
    public void defaultMusicAndAudiobookAppsArePickedFromTheInstalledOnes() {
        for (String[] pick : new String[][]{{"setting_app_shortcut_music", "com.kugou.android"},
                {"setting_app_shortcut_podcast", "fm.qingting.qtradio"}}) {
            AlertDialog dialog = open(pick[0]);
            // Exactly one installed app fits each picker, at position 0, which the item click
            // selects.
            assertEquals(1, dialog.getListView().getCount());
            dialog.getListView().performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pick[1], stored(pick[0]));
        }
    }
}
