/*
 * Drives the playlist manager services through Robolectric and checks the broadcasts they send
 * back. Each test calls manager(), which registers one local receiver for that screen's five
 * broadcast actions and then creates the service. The test starts commands with hand-built LOAD,
 * EXPAND or CANCEL intents through send(), then takes the broadcasts in order with next(), which
 * pumps the main looper while the manager's worker thread runs. The receiver reduces each
 * broadcast to a short "NAME" or "NAME STATUS" string so assertions compare plain text. One feed
 * server is started for the whole class so EXPAND has feeds to fetch, and age() rewrites saved
 * files so they look older.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The jobs of the playlist managers, started by intents as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the managers read; each extra name is appended to it, as in EXTRA
     * + "FILENAME".
     */
    private static final String EXTRA = "com.mivorio.dev341420.app419900.PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used both as a maximum age and as an offset
     * for age().
     */
    private static final long DAY = 86400000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received so far, oldest first; next() removes from the front, so each assertion
     * consumes exactly one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so an action ending in
            // ".broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // A broadcast with a STATUS extra becomes e.g. "PLAYLIST_NOT_LOADED STALE"; one
            // without just its name.
            broadcasts.add(status == null ? name : name + " " + status);
        }
    };
    /**
     * Raised before each send so every startCommand gets a new start id, as the system would give.
     */
    private int startId;

    @BeforeClass
    public static void startFeedHost() throws Exception {
        FeedServer.start();
    }

    @AfterClass
    public static void stopFeedHost() {
        FeedServer.stop();
    }

    @After
    public void stopListening() {
        // Undoes the registration manager() makes, so the receiver does not stay registered once
        // the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        // One track per type the save and load must keep, with empty descriptions; saved under the
        // name the LOAD intents below use.
        Playlist songs = new Playlist.PlaylistExpander("Audio112282/playlist_9", "Songs").expand(
                new String[] {"intro.mp3", "http://localhost/radio", "http://localhost/song.mp3"},
                new String[] {"Intro", "Radio", "Song"}, new String[] {"", "", ""},
                new String[] {"ASSET", "LIVE_STREAM", "REMOTE_FILE"}).build();
        new Playlist.PlaylistLoader(songs).save(app, "Audio112282_playlist.json");
        ServiceController<Audio112282_PlaylistManager> manager =
                manager(Audio112282_PlaylistManager.class, "Audio112282");

        // With a one-day maximum age a file just written loads; the manager then holds the
        // playlist statically and records FRESH, readable from the service.
        send(manager, load("Audio112282", "Audio112282_playlist.json", DAY));
        assertEquals("PLAYLIST_LOADED", next());
        Playlist loaded = Audio112282_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(songs));
        assertEquals(3, loaded.size());
        // The track type must survive the save and load round trip; index 1 was built as
        // LIVE_STREAM.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(1).type);
        assertEquals(PlaylistStatus.FRESH, Audio112282_PlaylistManager.readStatus(manager.get()));

        // A timestamp two days back against a one-day limit makes the file STALE.
        age("Audio112282_playlist.json", 2 * DAY);
        send(manager, load("Audio112282", "Audio112282_playlist.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", next());
        // A negative age puts the timestamp one minute in the future, and that is reported as
        // STALE too, not as fresh.
        age("Audio112282_playlist.json", -60000L);
        send(manager, load("Audio112282", "Audio112282_playlist.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", next());
        // The screens' own load intent accepts any age.
        send(manager, Audio112282_PlaylistManager.createLoadIntent(app, "Audio112282_playlist.json"));
        assertEquals("PLAYLIST_LOADED", next());

        // A missing file and a file that is not JSON get different statuses, NOT_FOUND and
        // ERROR_LOADING.
        send(manager, load("Audio112282", "missing.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", next());
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of this name.
        OutputStream out = app.openFileOutput("broken.json", 0);
        out.write("<html>not a playlist</html>".getBytes("UTF-8"));
        out.close();
        send(manager, load("Audio112282", "broken.json", DAY));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", next());

        // The status outlives the service: screens read it from the preferences.
        manager.destroy();
        // After destroy the last status, ERROR_LOADING, is still read back, and no job counts as
        // running.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio112282_PlaylistManager.readStatus(manager.get()));
        assertFalse(Audio112282_PlaylistManager.isLoadingOrExpanding(manager.get()));
    }

    @Test
    public void expandFetchesTheFeedThenSavesWhereLoadReadsIt() throws Exception {
        // isExpandable decides from the resource arrays whether a feed must be fetched: the
        // podcast arrays need it, the plain audio arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast21921_track_types, R.array.Podcast21921_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio112282_track_types, R.array.Audio112282_track_files));
        ServiceController<Podcast21921_PlaylistManager> manager =
                manager(Podcast21921_PlaylistManager.class, "Podcast21921");
        // Seeds the manager's current playlist with an empty template holding only the folder key
        // before EXPAND is sent.
        Podcast21921_PlaylistManager.setCurrentPlaylist(template("Podcast21921/podcast_playlist_12"));

        // With SAVE_AFTER_EXPANDING one EXPAND yields two broadcasts, PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        send(manager, expand("Podcast21921", "Podcast21921_playlist.json"));
        assertEquals("PLAYLIST_EXPANDED", next());
        assertEquals("PLAYLIST_SAVED", next());
        assertEquals(PlaylistStatus.SAVED, Podcast21921_PlaylistManager.getStatus(manager.get()));
        Playlist expanded = Podcast21921_PlaylistManager.getCurrentPlaylist();
        // The name comes from the feed while the owner stays the screen name.
        assertEquals("The Tinkering Hour", expanded.name);
        assertEquals("Podcast21921", expanded.ownerName);
        assertTrue(expanded.size() >= 3);
        // The feed's newest episode comes first, with its enclosure URL under the local server's
        // base URL.
        AudioItem newest = expanded.getItem(0);
        assertEquals("Episode 3", newest.title);
        assertEquals(FeedServer.baseUrl() + "/audio/tone_a.wav", newest.url);
        assertEquals("Mon, 07 Dec 2026 06:00:00 GMT", newest.date);
        assertEquals(2, newest.duration);
        assertEquals("Ravi Menon", newest.artist);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, newest.type);

        // Clearing the held playlist makes sure the result of this LOAD comes from the saved file,
        // not from the expansion still in memory.
        Podcast21921_PlaylistManager.setCurrentPlaylist(null);
        send(manager, Podcast21921_PlaylistManager.buildLoadIntent(app, "Podcast21921_playlist.json"));
        assertEquals("PLAYLIST_LOADED", next());
        Playlist loaded = Podcast21921_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        // The first item read back matches the expanded one and keeps its date string unchanged
        // through the file.
        assertTrue(loaded.getItem(0).isSameAs(newest));
        assertEquals(newest.date, loaded.getItem(0).date);
    }

    @Test
    public void cancelStopsTheRunningExpandAndTheQueuedLoad() throws Exception {
        ServiceController<Audio50752_PlaylistManager> manager = manager(Audio50752_PlaylistManager.class, "Audio50752");
        new Playlist.PlaylistLoader(template("Audio50752/playlist")).save(app, "Audio50752_playlist.json");
        Audio50752_PlaylistManager.setCurrentPlaylist(template("Audio50752/playlist"));
        // Each feed response waits 5000 ms, so the expand is still running when CANCEL arrives.
        FeedServer.setDelay(5000);
        try {
            // The EXPAND occupies the worker, so the LOAD sent next waits in the queue behind it.
            send(manager, expand("Audio50752", ""));
            send(manager, load("Audio50752", "Audio50752_playlist.json", DAY));
            // Polls the stored status for up to five seconds until expanding has begun, then
            // allows 200 ms more before cancelling.
            long end = System.currentTimeMillis() + 5000;
            while (Audio50752_PlaylistManager.readStatus(manager.get()) != PlaylistStatus.EXPANDING
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            // One CANCEL ends both jobs: the running expand reports CANCELLED_EXPANDING first,
            // then the queued load CANCELLED_LOADING, each as an ERROR broadcast.
            send(manager, new Intent(prefix("Audio50752") + "action.CANCEL"));

            assertEquals("ERROR CANCELLED_EXPANDING", next());
            assertEquals("ERROR CANCELLED_LOADING", next());
        } finally {
            // Resetting the delay in finally keeps the class-wide server fast for later tests even
            // when an assertion fails.
            FeedServer.setDelay(0);
        }
    }

    private static String prefix(String screen) {
        // Actions are per screen, e.g. prefix("Audio50752") + "action.CANCEL".
        return "com.mivorio.dev341420.app419900." + screen + ".PlaylistManager.";
    }

    private static Playlist template(String key) {
        // A null name and empty arrays give a playlist with no tracks but the given folder key.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, null);
        return expander.expand(new String[0], new String[0], new String[0], new String[0]).build();
    }

    /**
     * Registers the receiver before the service is created, so no broadcast from its first command
     * is missed.
     */
    private <T extends Service> ServiceController<T> manager(Class<T> cls, String screen) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return Robolectric.buildService(cls).create();
    }

    private void send(ServiceController<?> manager, Intent intent) {
        // Sets the intent and calls onStartCommand with flags 0 and the next start id.
        manager.withIntent(intent).startCommand(0, ++startId);
    }

    /** The next broadcast of the manager ("NAME" or "NAME STATUS"), waiting for its worker thread. */
    private String next() throws InterruptedException {
        // Waits up to 15 seconds; each round idles the main looper so broadcasts posted there
        // reach the receiver, then sleeps 10 ms for the worker thread.
        long end = System.currentTimeMillis() + 15000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with "no broadcast" when nothing came in time; otherwise returns the oldest one.
        assertTrue("no broadcast", !broadcasts.isEmpty());
        return broadcasts.remove(0);
    }

    private Intent load(String screen, String file, long maxAge) {
        // Carries the file name and an explicit maximum age in milliseconds.
        return new Intent(prefix(screen) + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String screen, String file) {
        // Always uses the Podcast21921 resource arrays, whatever screen is named, and asks for the
        // result to be saved.
        return new Intent(prefix(screen) + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast21921_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast21921_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast21921_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast21921_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Makes a saved playlist file look written this long ago. */
    private void age(String file, long millis) throws Exception {
        // Reads the saved JSON, sets its timestamp to now minus millis and writes it back; millis
        // of 2 × DAY makes the file look two days old.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - millis);
        OutputStream out = app.openFileOutput(file, 0);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }
}
