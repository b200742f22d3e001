/*
 * Shows the podcast settings screen from XML and keeps the default play mode's summary set to the
 * label of the chosen entry. It listens for preference changes only between onResume and onPause.
 */
package com.mivorio.dev341420.app419900;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Assumes the XML declares DEFAULT_PLAY_MODE as a ListPreference. onResume uses this field
        // without a null check.
        this.playModePreference = (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with the registration in onResume.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires the stored value to match an entry, since toString is called on getEntry().
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires for any changed key, but only list preferences get their summary updated.
        Preference pref = this.findPreference(key);

        // Set summary to be the user-description for the selected value
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            pref.setSummary(listPref.getEntry());
        }
    }
}
