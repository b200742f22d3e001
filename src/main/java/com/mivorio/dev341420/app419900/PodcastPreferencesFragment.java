package com.mivorio.dev341420.app419900;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Fails fast when a_4 is not yet set.
        if (this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, b());
        android.support.v7.preference.d preferenceManager = this.a_4;
        boolean result;

        // The old screen gets l() and is replaced only when a different screen comes back.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null)
                preferenceManager.c.l();

            preferenceManager.c = preferenceScreen;

            result = true;
        } else {
            result = false;
        }

        if (result && preferenceScreen != null) {
            this.b = true;

            // Message 1 is posted only if none is already pending, so repeated calls do not queue
            // duplicates.
            if (this.c && !this.e.hasMessages(1))
                this.e.obtainMessage(1).sendToTarget();
        }

        // Must run before onResume, which dereferences this field. The key matches
        // PodcastPreferences.getDefaultPlayMode.
        this.playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPrefs = android.support.v7.preference.d.a(this.getActivity());

        // Unregistered in onPause to pair with the registration in onResume. Changes are handled
        // only while the screen is resumed.
        if (sharedPrefs != null)
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same summary update as onSharedPreferenceChanged, so the summary is current when the
        // screen shows.
        this.playModePreference.a((CharSequence) this.playModePreference.f().toString());

        SharedPreferences sharedPrefs = android.support.v7.preference.d.a(this.getActivity());

        if (sharedPrefs != null)
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = this.a(key);

        // Set summary to be the user-description for the selected value
        if (pref instanceof ListPreference) {
            // Keys with no preference on this screen, or with non-list preferences, are ignored.
            ListPreference listPref = (ListPreference) pref;

            pref.a(listPref.f());
        }
    }
}
