/*
 * Settings screen loaded from the setting XML that keeps the summaries of three preferences
 * showing their current values. One shared listener writes each summary. bindSummary both attaches
 * it and runs it once with the stored value, so the summary is correct before any change.
 */
package com.syterex.assistant.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AssistantUtils;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Location and prompt sound show the label of the chosen list entry, for example the entry
     * whose value is "0"; a value with no matching entry clears the summary. Volume boost shows
     * the raw value. Returning true always accepts the change.
     */
    private static Preference.OnPreferenceChangeListener SUMMARY_LISTENER = (preference, value) -> {
        String stringValue = value.toString();

        if (preference.getKey().equals("setting_location") || preference.getKey().equals("setting_promptsound")) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
        } else if (preference.getKey().equals("setting_volumeboost")) {
            preference.setSummary(stringValue);
        }

        return true;
    };

    private static void bindSummary(Preference preference, String defaultValue) {
        preference.setOnPreferenceChangeListener(SUMMARY_LISTENER);

        // Stored values are read as strings, so each default is passed as a string; the volume
        // boost default goes through Integer.toString.
        SUMMARY_LISTENER.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), defaultValue));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

        bindSummary(findPreference("setting_location"), "0");
        bindSummary(findPreference("setting_volumeboost"), Integer.toString(AssistantUtils.getDefaultVolumeBoost()));
        bindSummary(findPreference("setting_promptsound"), "0");
    }

}
