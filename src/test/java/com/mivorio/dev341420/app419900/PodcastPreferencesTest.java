/*
 * Robolectric test of the podcast settings screen. It first checks the play mode reported when
 * nothing is stored. It then opens the screen, finds the mode list in the fragment hosted in
 * podcast_pref_content and selects DOWNLOAD. It expects the shown summary and the static getter to
 * both follow that choice.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingAModeStoresItAndShowsItsEntry() {
        // Nothing stored: STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        AppHost host = new AppHost();
        PodcastPreferences screen = host.launch(PodcastPreferences.class, new Intent()).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // ListPreference.setValue persists the enum name under the preference's key; the last
        // assertion reads it back through getDefaultPlayMode, so that method must parse the same
        // name.
        mode.setValue(PlayMode.DOWNLOAD.name());
        host.run(50);

        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }
}
