package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is unset. valueOf throws if the stored string is not a
     * PlayMode name. The key must match the one PodcastPreferencesFragment looks up.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode mode = PlayMode.STREAM;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPrefs != null)
            mode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));

        return mode;
    }

    /**
     * Method invoked when the activity is being created.
     *
     * @param savedInstanceState If the activity is being
     *                           re-initialized after previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so a recreated activity holds one fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // The toolbar is optional in the layout, so the action bar is set up only when it is
        // present.
        this.toolbar = this.findViewById(R.id.toolbar);

        if (this.toolbar != null)
            this.setSupportActionBar(this.toolbar);

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity. The item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Method invoked when the activity is being resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Method invoked when the activity is being started/restarted.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Method invoked when the activity is being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The ad loader is told on every stop.
        AdLoader.onActivityStopped(this);
    }
}
