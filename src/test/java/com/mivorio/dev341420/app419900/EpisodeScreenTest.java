/*
 * Drives the list and episode screens as a user would: it launches a list screen with the launcher
 * intent, taps a row, then starts the episode activity that the tap asked for. SCREENS pairs each
 * list screen with its episode screen, and most tests repeat the same checks for every pair. Each
 * pass must therefore undo the shared state it leaves behind, such as downloaded files, stored
 * positions and preferences. A local FeedServer, started once for the class, supplies feeds and
 * audio. until() polls the host until a condition holds, while elapse() moves the main looper
 * clock that drives the fake players and the screens' timers.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The episode screens' jobs, each screen opened the way the app opens it: list screen, row tap. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /** Each list screen with its episode screen. */
    private static final Class<?>[][] SCREENS = {
            {Podcast21921.class, Podcast21921_Episode.class},
            {Podcast21922.class, Podcast21922_Episode.class},
            {Podcast21923.class, Podcast21923_Episode.class}};
    /** The same with Podcast21920_Episode, which shows the Podcast21922 playlist. */
    private static final Class<?>[][] ALL_SCREENS = {SCREENS[0], SCREENS[1], SCREENS[2],
            {Podcast21922.class, Podcast21920_Episode.class}};
    /**
     * Prefix for actions and extras in intents the test builds by hand.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app419900.";

    /**
     * Hosts the activities and services; audio() and cache() read the running services from it.
     */
    private final AppHost host = new AppHost();
    /**
     * The list screen and the episode screen opened last; the view helpers read from episode.
     */
    private Activity list;
    private Activity episode;

    @BeforeClass
    public static void startFeedHost() throws Exception {
        FeedServer.start();
    }

    @AfterClass
    public static void stopFeedHost() {
        FeedServer.stop();
    }

    @Before
    public void setUp() {
        // Every episode lasts 2000 ms, so its total time shows as 0:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // Resets a slowed server even when a test failed partway through.
        FeedServer.setDelay(0);
        ShadowMediaPlayer.resetStaticState();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Polls instead of running a fixed amount, and fails after 20 seconds of wall-clock time. Each
     * pass lets the host run 20 more steps.
     */
    private void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    /** Lets the player clocks and the screens' timers run this long. */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(20);
    }

    private void openList(Class<?> cls) {
        // The same launcher intent a home screen sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        list = host.launch(cls.asSubclass(Activity.class), launcher).get();
    }

    /** Taps the row in the list screen and opens the episode screen it starts; returns the row's episode. */
    private AudioItem tap(int row) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // The row's view holder exists only after the feed has loaded and the recycler has laid it
        // out.
        until(() -> recycler.findViewHolderForAdapterPosition(row) != null);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The tap only records the started intent. The episode screen is launched here from that
        // same intent, so it gets the extras the list screen put in.
        Intent intent = shadowOf(list).getNextStartedActivity();
        episode = host.launch(classOf(intent).asSubclass(Activity.class), intent).get();
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    /** Opens the episode of this row of the list: a row tap, or Podcast21920_Episode with TRACK_INDEX. */
    private AudioItem episodeAt(Class<?> cls, int row) {
        // Podcast21920_Episode has no list of its own. It is opened with TRACK_INDEX once the
        // Podcast21922 list has loaded enough rows.
        if (cls != Podcast21920_Episode.class)
            return tap(row);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > row);
        episode = host.launch(Podcast21920_Episode.class, new Intent().putExtra("TRACK_INDEX", row)).get();
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Maps the started intent's component back to the episode activity class.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks a visible options menu item the way a tap on it does. */
    private void select(int id) {
        // Running first lets the screen update which menu items are visible; only a visible item
        // is picked, as a user could.
        host.run(20);
        assertTrue(menuItem(id).isVisible());
        ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run(50);
    }

    private AudioService audio() {
        return host.service(AudioService.class).get();
    }

    /** The player plays this episode (the list screen may have started its first one). */
    private boolean playing(String url) {
        return audio().isPlaying() && url.equals(audio().getCurrentItem().url);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class).get();
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesAndSeeksFollowingThePlayMode() {
        for (Class<?>[] screen : SCREENS) {
            openList(screen[0]);
            AudioItem item = tap(1);
            assertEquals(item.title, text(R.id.title_text));
            // Row 1 of a three-episode feed shows as 2 of 3.
            assertEquals("2 of 3", text(R.id.track_text));
            assertTrue(shown(R.id.date_text));
            assertFalse(text(R.id.date_text).contains("2026"));
            assertTrue(text(R.id.description_text).startsWith("Episode 2 of "));
            // The 2000 ms duration from setUp, in minutes and seconds.
            assertEquals("0:02", text(R.id.time_total));

            // STREAM (the default): play streams the episode.
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(item.url));
            assertTrue(audio().isStreaming());
            assertTrue(shown(R.id.pause));
            assertFalse(shown(R.id.play));
            SeekBar seekBar = episode.findViewById(R.id.seekbar);
            // After 1100 ms, the bar has followed the player past 1000, and the current time
            // rounds down to 0:01.
            elapse(1100);
            assertTrue(seekBar.getProgress() >= 1000);
            assertEquals("0:01", text(R.id.time_current));
            // A user drag (fromUser true) to 300 seeks the player, so its position lands between
            // 300 and 1000.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
            host.run(20);
            assertTrue(audio().getCurrentPosition() >= 300 && audio().getCurrentPosition() < 1000);

            episode.findViewById(R.id.pause).performClick();
            until(() -> audio().isPaused());
            assertTrue(shown(R.id.play));
            // While paused, the current time blinks: over three 500 ms steps it must be hidden at
            // least once.
            boolean blinked = false;
            for (int i = 0; i < 3; i++, elapse(500))
                blinked |= !shown(R.id.time_current);
            assertTrue(blinked);

            // DOWNLOAD: play downloads the episode first; play then takes the downloaded file.
            PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            AudioItem next = tap(2);
            episode.findViewById(R.id.play).performClick();
            // The first play only downloads the file; playback has not started yet.
            until(() -> cache().isReady(next.url));
            host.run(100);
            assertEquals("Downloaded", text(R.id.status_text));
            assertFalse(audio().isPlaying());
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(next.url));
            assertTrue(audio().isPlayingLocalFile());
            // Clearing the preferences brings back STREAM for the next screen pair.
            PreferenceManager.getDefaultSharedPreferences(list).edit().clear().commit();
            // The feeds share their audio files: the next screen starts with nothing downloaded.
            cache().deleteCache(next.url);
            until(() -> !cache().isReady(next.url));
        }
    }

    @Test
    public void downloadsFromTheMenuPlaysTheFileDeletesItAndCancels() {
        for (Class<?>[] screen : SCREENS) {
            openList(screen[0]);
            String url = tap(1).url;
            List<String> statuses = new ArrayList<>();
            ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    statuses.add(s.toString());
                }
            });
            // Nothing is downloaded yet, so delete is hidden.
            assertFalse(menuItem(R.id.delete).isVisible());
            select(R.id.download);
            until(() -> cache().isReady(url));
            host.run(100);
            // A status like Downloading x of y appears while the file arrives, and Downloaded is
            // the last status.
            assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.matches("Downloading .+ of .+")));
            assertEquals("Downloaded", statuses.get(statuses.size() - 1));
            assertFalse(menuItem(R.id.download).isVisible());

            // Play takes the downloaded file.
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(url));
            assertTrue(audio().isPlayingLocalFile());
            episode.findViewById(R.id.pause).performClick();

            // The path is taken while the file exists, then used to wait for its removal.
            File file = new File(cache().getFilePath(url));
            assertTrue(file.exists());
            select(R.id.delete);
            until(() -> !file.exists());
            assertFalse(cache().isReady(url));
            assertEquals("Deleted", text(R.id.status_text));
            assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

            // A slow host: the download is cancelled while it waits.
            FeedServer.setDelay(3000);
            select(R.id.download);
            until(() -> menuItem(R.id.cancel_download).isVisible());
            select(R.id.cancel_download);
            until(() -> cache().getStatus(url) == CacheItem.CacheItemStatus.CANCELLED);
            assertEquals("Download cancelled", text(R.id.status_text));
            assertFalse(cache().isReady(url));
            // Reset here so the next screen pair downloads without delay.
            FeedServer.setDelay(0);
        }
    }

    @Test
    public void sharesGoesToTheCurrentTrackOpensPreferencesRewindsAndStops() {
        for (Class<?>[] screen : SCREENS) {
            openList(screen[0]);
            AudioItem item = tap(1);
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(item.url));
            elapse(1100);

            select(R.id.share);
            Intent share = shadowOf(episode).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            // The share text has the form Listening to <title> (...) <url>; the part in
            // parentheses is not checked.
            assertTrue(text, text.startsWith("Listening to " + item.title + " (") && text.endsWith(") " + item.url));

            // Rewind sets the bar and the time to zero at once; the player follows after the host
            // runs.
            select(R.id.rewind);
            assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:00", text(R.id.time_current));
            host.run(20);
            assertTrue(audio().getCurrentPosition() < 500);

            // Another episode of the list: the menu leads back to the one playing.
            tap(2);
            assertEquals("3 of 3", text(R.id.track_text));
            select(R.id.goto_current_track);
            assertEquals(item.title, text(R.id.title_text));
            assertEquals("2 of 3", text(R.id.track_text));
            // Back on the playing episode, the menu item hides.
            assertFalse(menuItem(R.id.goto_current_track).isVisible());

            select(R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

            // After stop, the play button is shown again and the time returns to 0:00.
            select(R.id.stop);
            until(() -> audio().getState() == AudioService.PlaybackState.Stopped);
            assertTrue(shown(R.id.play));
            assertEquals("0:00", text(R.id.time_current));
        }
    }

    @Test
    public void podcast21920EpisodeShowsAndPlaysAnEpisodeOfTheLoadedPodcast21922Playlist() {
        openList(Podcast21922.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Podcast21920_Episode reads the Podcast21922 playlist, so all three rows must be loaded
        // before it is opened.
        until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(1);
        episode = host.launch(Podcast21920_Episode.class, new Intent().putExtra("TRACK_INDEX", 1)).get();
        assertEquals(item.title, text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("0:02", text(R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        until(() -> playing(item.url));
        assertTrue(audio().isStreaming());

        // Download and play (context menu): the list screen's play intent starts the downloaded file.
        AudioItem last = ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        episode = host.launch(Podcast21920_Episode.class, new Intent().putExtra("TRACK_INDEX", 2)).get();
        // Context item 11 downloads the episode and then plays it through the list screen's play
        // intent, so it ends up playing from the local file.
        episode.onContextItemSelected(new RoboMenuItem(11));
        until(() -> playing(last.url));
        assertTrue(audio().isPlayingLocalFile());
    }

    @Test
    public void keepsToItsEpisodeWhatTheServiceDoesWithAnother() {
        // Tracks last 60000 ms here, long enough that none completes while the test moves time on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A separate three-track remote playlist, handed to the service later as another player's
        // playlist.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist", "Other").expand(new String[]{"http://localhost/a.mp3",
                "http://localhost/b.mp3", "http://localhost/c.mp3"}, null, null, new String[]{"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
        // ALL_SCREENS adds Podcast21920_Episode, so it is checked like the others.
        for (Class<?>[] screen : ALL_SCREENS) {
            openList(screen[0]);
            AudioItem first = episodeAt(screen[1], 0);
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(first.url));
            elapse(1100);

            // The next episode, downloaded while the first plays, keeps its own stored position.
            AudioItem item = episodeAt(screen[1], 1);
            SeekBar bar = episode.findViewById(R.id.seekbar);
            // A drag to 1500 on the episode that is not playing ends up stored as that episode's
            // progress once it is downloaded.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            select(R.id.download);
            until(() -> cache().isReady(item.url));
            host.run(100);
            assertEquals(1500, cache().getProgress(item.url));

            // Stopped, then back to the first: its stored position shows, and play resumes there.
            select(R.id.stop);
            until(() -> audio().isStopped());
            // goto_current_track returns to the first episode, and its bar shows the position
            // stored when playback stopped.
            select(R.id.goto_current_track);
            int stored = cache().getProgress(first.url);
            assertTrue(stored > 0);
            assertEquals(stored, bar.getProgress());
            episode.findViewById(R.id.play).performClick();
            until(() -> playing(first.url));
            // Play resumes from the stored position rather than from 0.
            assertTrue(audio().getCurrentPosition() >= stored);

            // Another player's playlist changes track: the screen keeps its episode and its position.
            audio().setPlaylist(other);
            list.startService(new Intent(PREFIX + "audio.action.PLAY").setClass(list, AudioService.class)
                    .putExtra(PREFIX + "extra.PLAYER_TYPE", 1).putExtra(PREFIX + "extra.TRACK_INDEX", 2));
            until(() -> audio().isPlaying());
            host.run(100);
            // The screen keeps its own episode (1 of 3) and that episode's stored position, not
            // the other playlist's track.
            assertEquals("1 of 3", text(R.id.track_text));
            assertEquals(cache().getProgress(first.url), bar.getProgress());
            // The feeds share their audio files: the next screen starts with nothing stored.
            cache().setProgress(first.url, 0);
            cache().deleteCache(item.url);
            until(() -> !cache().isReady(item.url));
        }
    }

    @Test
    public void podcast21920EpisodePlaysALocalEpisodeBeforeTheCacheServiceConnects() {
        // The cache service has not connected yet when play is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PREFIX + "AudioCache.action.START");
        // A one-track local playlist set directly on the manager, so no feed has to load.
        Podcast21922_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast21922/playlist", "Local")
                .expand(new String[]{"/sdcard/a.mp3"}, new String[]{"A"}, null, new String[]{"LOCAL_FILE"}).build());
        try {
            episode = host.launch(Podcast21920_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).get();
            episode.findViewById(R.id.play).performClick();
            // A local file plays without the cache, so the status reads Playing right after the
            // tap.
            assertEquals("Playing", text(R.id.status_text));
        } finally {
            // Cleared in finally so the playlist never reaches other tests.
            Podcast21922_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    @Test
    public void dateParserReadsFeedDatesAndNothingElse() {
        // Four forms must give the same instant: RFC 822 with GMT or with a numeric offset, and
        // ISO 8601 with Z or with an offset and milliseconds.
        assertEquals(1796623200000L, DateParser.parse("Mon, 07 Dec 2026 06:00:00 GMT").getTime());
        assertEquals(1796623200000L, DateParser.parse("Mon, 7 Dec 2026 07:00:00 +0100").getTime());
        assertEquals(1796623200000L, DateParser.parse("2026-12-07T06:00:00Z").getTime());
        assertEquals(1796623200000L, DateParser.parse("2026-12-07T07:00:00.000+01:00").getTime());
        // Free text, and a valid date followed by more text, both return null, so the whole string
        // must match.
        assertNull(DateParser.parse("last Monday"));
        assertNull(DateParser.parse("Mon, 07 Dec 2026 06:00:00 GMT and more"));
    }
}
