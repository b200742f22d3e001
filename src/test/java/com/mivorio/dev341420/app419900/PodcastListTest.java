/*
 * Launches the podcast list screens in Robolectric against a local feed server that serves a
 * temporary copy of stubs/server. The tests then check the rows, row statuses and context menu
 * entries as the player and cache services change. The host launches screens, is run in steps
 * while waiting, and hands out the services the screens use. waitFor polls a condition between
 * those steps, and start() returns only once the list shows rows. Context menus are built as a
 * long press would build them, and entries are picked by group id. setUp resets the broadcast
 * singleton and the cache registration, and tearDown stops the services and the server.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The podcast list screens as the launcher starts them, with the feed host stand-in (FeedServer)
 * serving a copy of stubs/server that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew in each setUp; it launches the screens and keeps the services that tearDown
     * destroys.
     */
    private AppHost host;
    /**
     * The podcast21921 feed in the temporary copy; tests rewrite it or delete files beside it to
     * change what is served.
     */
    private File feed;

    @Before
    public void setUp() throws Exception {
        // Clears LocalBroadcastManager's static instance through reflection, so receivers
        // registered in an earlier test do not stay attached.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Resets the cache registration; tearDown does the same, so each test starts from it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow player opens reports a duration of 10000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Copies the feeds and audio folders into a fresh temporary directory, so tests can change
        // files without touching stubs/server.
        File root = Files.createTempDirectory("feeds").toFile();
        for (String dir : new String[] {"feeds", "audio"}) {
            new File(root, dir).mkdir();
            for (File file : new File("stubs/server", dir).listFiles())
                Files.copy(file.toPath(), new File(root, dir + "/" + file.getName()).toPath());
        }
        feed = new File(root, "feeds/podcast21921.xml");
        // An empty file named after this run's unique directory; only a server serving this copy
        // answers 200 for it.
        File probe = new File(root, "feeds/" + root.getName() + ".xml");
        probe.createNewFile();
        // Points the server at the copy before it is started below.
        System.setProperty("feedserver.root", root.getPath());
        // Another run on this machine may hold the port (FeedServer then leaves it to that host):
        // wait until this run's own copy is served.
        for (long end = System.currentTimeMillis() + 120000; !serves(FeedServer.start() + "/feeds/" + probe.getName()); ) {
            assertTrue("the feed host port stays taken", System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
        host = new AppHost();
    }

    private static boolean serves(String url) {
        try {
            // Any IOException, such as a refused connection, counts as not served.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    @After
    public void tearDown() {
        FeedServer.setDelay(0);
        FeedServer.stop();
        System.clearProperty("feedserver.root");
        // Destroys every service the host started during the test, after the server has stopped.
        for (org.robolectric.android.controller.ServiceController<?> service : host.services.values())
            service.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Clears the media info provider and other static player state set in setUp.
        ShadowMediaPlayer.resetStaticState();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, boolean autoPlay) {
        // A launcher intent; with fromNotification set, the screen does not start playing on its
        // own.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!autoPlay)
            intent.putExtra("fromNotification", true);
        ActivityController<T> controller = host.launch(screen, intent);
        // Returns only once the list shows at least one row.
        waitFor(() -> titles(controller.get()).size() > 0);
        return controller;
    }

    private void waitFor(BooleanSupplier condition) {
        // Runs the host 50 ms at a time until the condition holds, failing after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); host.run(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 1080 × 1920 measure and layout makes the RecyclerView bind view holders; without
        // it findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity screen, int position) {
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen);
        // The adapter is null until a playlist arrives; the list of titles is then empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
            titles.add(text(row(screen, i), R.id.row_title));
        return titles;
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden text view reads as "", so an empty expected status covers both a blank and a
        // hidden one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String status(Activity screen, int position) {
        return text(row(screen, position), R.id.row_status);
    }

    /** The row's context menu as a long press builds it: the group ids of its entries. */
    private static ContextMenuBuilder menu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids used below, as the inline comments mark them: 4 share, 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    private static List<Integer> groups(Activity screen, int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = menu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Selects the first entry of the group, then runs the host 100 ms so the action
                // can start.
                screen.onContextItemSelected(item);
                host.run(100);
                return;
            }
        }
        // The message lists the groups the row offers instead.
        throw new AssertionError("no entry " + group + " in " + groups(screen, position));
    }

    private AudioService player() {
        return host.service(AudioService.class).get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class).get();
    }

    private static String url(Activity screen, int position) {
        // The track URL is the key the cache and player use for the row's item.
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(position).url;
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItThenASecondStartLoadsTheFile() {
        // Without fromNotification and with no saved file, the first start fetches the feed.
        ActivityController<Podcast21921> first = start(Podcast21921.class, true);
        assertEquals(java.util.Arrays.asList("Episode 3", "Episode 2", "Episode 1"), titles(first.get()));
        View row = row(first.get(), 1);
        // The row shows the feed date in short form and the two-second duration as 0:02.
        assertEquals("Nov 30, 2026", text(row, R.id.row_date));
        assertEquals("0:02", text(row, R.id.row_duration));
        assertEquals("Episode 3 of The Tinkering Hour.", text(row(first.get(), 0), R.id.row_description));
        // A fresh launch plays the first episode.
        waitFor(() -> player().isPlaying() && first.get().getString(R.string.status_playing).equals(status(first.get(), 0)));
        // The expanded playlist is saved in the background, so the test waits for the file before
        // leaving.
        waitFor(() -> app.getFileStreamPath("Podcast21921_playlist.json").exists());
        first.pause().stop().destroy();

        // With the server stopped, the second start can only get its three episodes from the saved
        // file.
        FeedServer.stop();
        ActivityController<Podcast21921> second = start(Podcast21921.class, false);
        assertEquals(3, titles(second.get()).size());
    }

    @Test
    public void theOtherScreensListTheirFeedsAndOpenTheirOwnEpisodeScreens() {
        Class<?>[][] screens = {{Podcast21921.class, Podcast21921_Episode.class}, {Podcast21922.class, Podcast21922_Episode.class},
                {Podcast21923.class, Podcast21923_Episode.class}};
        for (Class<?>[] screen : screens) {
            Activity list = start(screen[0].asSubclass(Activity.class), false).get();
            assertEquals(3, titles(list).size());
            // A click on row 2 starts that screen's episode screen with TRACK_INDEX 2.
            row(list, 2).performClick();
            Intent episode = shadowOf(list).getNextStartedActivity();
            assertEquals(screen[1].getName(), episode.getComponent().getClassName());
            assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        }
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Podcast21921 screen = start(Podcast21921.class, false).get();
        String rss = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserts a new first item, Episode 4, so after the refresh four rows are expected with it
        // on top.
        Files.write(feed.toPath(), rss.replaceFirst("<item>", "<item>\n      <title>Episode 4</title>\n      <enclosure url="
                + "\"http://localhost:48219/audio/tone_d.wav\" length=\"16044\" type=\"audio/wav\"/>\n    </item>\n    <item>")
                .getBytes(StandardCharsets.UTF_8));
        choose(screen, 0, 14); // stream Episode 3
        waitFor(() -> player().isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> titles(screen).size() == 4);
        assertEquals("Episode 4", titles(screen).get(0));
        // The status, the row's pause entry and Go to current track follow the playing episode to its new row.
        assertEquals("", status(screen, 0));
        assertEquals(screen.getString(R.string.status_playing), status(screen, 1));
        assertFalse(groups(screen, 0).contains(16));
        assertTrue(groups(screen, 1).contains(16));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aFailedDownloadToastsTheReason() {
        Podcast21921 screen = start(Podcast21921.class, false).get();
        // Deleting the audio file of row 1 makes its download fail, and the toast starts with the
        // HTTP 404 reason.
        new File(feed.getParentFile().getParentFile(), "audio/tone_b.wav").delete();
        choose(screen, 1, 12); // download
        waitFor(() -> screen.getString(R.string.status_download_failed).equals(status(screen, 1)));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
    }

    @Test
    public void playbackEntriesOfARowFollowThePlayer() {
        Podcast21921 screen = start(Podcast21921.class, false).get();
        assertEquals("", status(screen, 1));
        choose(screen, 1, 14); // stream
        waitFor(() -> player().isPlaying());
        assertEquals(screen.getString(R.string.status_playing), status(screen, 1));
        // Runs the main looper 1.5 seconds before pause 16, stop 17 and rewind 18 are all
        // expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(groups(screen, 1).containsAll(java.util.Arrays.asList(16, 17, 18)));
        choose(screen, 1, 16); // pause
        waitFor(() -> player().isPaused());
        assertEquals(screen.getString(R.string.status_paused), status(screen, 1));
        choose(screen, 1, 18); // rewind
        // Rewind puts the player position back to 0.
        assertEquals(0, player().getCurrentPosition());
        choose(screen, 1, 17); // stop
        waitFor(() -> player().isStopped());
        assertEquals("", status(screen, 1));
    }

    @Test
    public void downloadEntriesOfARowFollowTheCache() {
        Podcast21921 screen = start(Podcast21921.class, false).get();
        String url = url(screen, 2);
        choose(screen, 2, 12); // download
        waitFor(() -> cache().isReady(url));
        waitFor(() -> screen.getString(R.string.status_downloaded).equals(status(screen, 2)));
        assertTrue(groups(screen, 2).contains(19));
        choose(screen, 2, 19); // delete
        waitFor(() -> !cache().isReady(url));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(groups(screen, 2).contains(19));
        assertEquals("", status(screen, 2));

        // Each response waits 3000 ms, so the row 1 download stays DOWNLOADING long enough to
        // cancel it with entry 13.
        FeedServer.setDelay(3000);
        choose(screen, 1, 12);
        waitFor(() -> cache().getStatus(url(screen, 1)) == CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(screen.getString(R.string.status_downloading), status(screen, 1));
        choose(screen, 1, 13); // cancel
        waitFor(() -> cache().getStatus(url(screen, 1)) == CacheItem.CacheItemStatus.CANCELLED);
        FeedServer.setDelay(0);

        // Entry 11 downloads the file first and then plays it; the player's current item must be
        // that row's URL.
        choose(screen, 0, 11); // download and play
        waitFor(() -> cache().isReady(url(screen, 0)) && player().isPlaying());
        assertEquals(url(screen, 0), player().getCurrentItem().url);
    }

    @Test
    public void shareEntryAndOptionsMenu() {
        Podcast21921 screen = start(Podcast21921.class, false).get();
        choose(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the episode and ends with a space and its URL.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2 ("));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url(screen, 1)));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing played yet, Go to current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(screen, 1, 14);
        waitFor(() -> player().isPlaying());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast21921_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + url(screen, 1)));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The mode is stored by its enum name under REPEAT_MODE in the preferences named after
        // SoundBoardActivity.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev341420.app419900.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // Lets the stop reach the player before checking it.
        host.run(200);
        assertTrue(player().isStopped());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesAnEmptyListUntilARefresh() throws Exception {
        FeedServer.stop();
        // Launched without the server and without the launcher category, so the feed fetch fails.
        ActivityController<Podcast21921> controller = host.launch(Podcast21921.class, new Intent(Intent.ACTION_MAIN));
        Podcast21921 screen = controller.get();
        waitFor(() -> Podcast21921_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
        host.run(100);
        assertEquals(0, titles(screen).size());
        // The refresh action view must not stay expanded after the failure, and the screen stays
        // open for a later refresh.
        assertFalse(((MenuItem) ReflectionHelpers.getField(screen, "refreshMenuItem")).isActionViewExpanded());
        assertFalse(screen.isFinishing());
        FeedServer.start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> titles(screen).size() == 3);
    }

    @Test
    public void rowStatusAndContextEntriesFollowTheCacheAndPlayerStatus() {
        ActivityController<Podcast21921> controller = start(Podcast21921.class, false);
        Podcast21921 screen = controller.get();
        String url = url(screen, 0);
        // Each case forces row 0's cache status directly, then checks the status text and the
        // group ids the row offers.
        Object[][] cases = {
                // cache status, row status text, context entries (group ids)
                {CacheItem.CacheItemStatus.NONE, "", "[11, 12, 14, 4]"},
                {CacheItem.CacheItemStatus.QUEUED, app.getString(R.string.status_queued), "[14, 4]"},
                {CacheItem.CacheItemStatus.DOWNLOADING, app.getString(R.string.status_downloading), "[13, 4]"},
                {CacheItem.CacheItemStatus.DOWNLOADED, app.getString(R.string.status_downloaded), "[4]"},
                {CacheItem.CacheItemStatus.STREAMING, "", "[12, 4]"},
                {CacheItem.CacheItemStatus.ERROR, app.getString(R.string.status_download_failed), "[11, 12, 14, 4]"}};
        for (Object[] c : cases) {
            cache().setStatus(url, (CacheItem.CacheItemStatus) c[0]);
            // Rebinds the rows so they show the forced status.
            list(screen).getAdapter().notifyDataSetChanged();
            assertEquals(c[0].toString(), c[1], status(screen, 0));
            assertEquals(c[0].toString(), c[2], groups(screen, 0).toString());
        }
        // A downloaded file: play and delete; a saved position adds rewind.
        cache().setCompleted(url, true);
        cache().setProgress(url, 1200);
        assertEquals("[15, 18, 19, 4]", groups(screen, 0).toString());
        // Stopped, the screen lets the cache service go: only share is offered.
        controller.pause().stop();
        assertEquals("[4]", groups(screen, 0).toString());
    }

    @Test
    public void aScreenRecreatedWhileItsManagerLoadsShowsThePlaylistTheManagerHolds() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Podcast21921.class, Podcast21922.class, Podcast21923.class)) {
            ActivityController<? extends Activity> controller = start(screen, false);
            // The manager reads the playlist file again (a play from the notification) as the screen rotates.
            app.getSharedPreferences(screen.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            assertEquals(screen.getSimpleName(), 3, titles(controller.get()).size());
        }
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Podcast21921.class, Podcast21923.class)) {
            Activity list = start(screen, false).get();
            // A bare view given the indicator's id is enough for the screen's onClick; each click
            // moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            View indicator = new View(list);
            indicator.setId(R.id.indicator_repeat);
            for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                    Playlist.RepeatMode.OFF}) {
                ((View.OnClickListener) list).onClick(indicator);
                assertEquals(screen.getSimpleName(), mode, player().getRepeatMode());
            }
        }
    }

    @Test
    public void leavingWhileEarlierCacheSyncsRunDoesNotCrash() throws Exception {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread instead of letting them end the run; the
        // old handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (Class<? extends Activity> screen : java.util.Arrays.asList(Podcast21922.class, Podcast21923.class)) {
                ActivityController<? extends Activity> controller = start(screen, false);
                cache().setStatus(url(controller.get(), 0), CacheItem.CacheItemStatus.STOPPED);
                // Two cache loads each start a sync; the first waits for the cache entries while the user leaves.
                synchronized (ReflectionHelpers.getField(cache(), "cache")) {
                    for (int i = 0; i < 2; i++)
                        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.mivorio.dev341420.app419900.AudioCache"
                                + ".broadcast.LOADED").putExtra("com.mivorio.dev341420.app419900.extra.FILENAME", "audio_cache.dat"));
                    // Polls up to 2 seconds (200 × 10 ms) until some thread is BLOCKED, then stops
                    // the screen while the sync waits.
                    for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED); i++)
                        Thread.sleep(10);
                    controller.pause().stop();
                }
                // Once the lock is released, 300 ms lets the waiting syncs finish against the
                // stopped screen.
                Thread.sleep(300);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No thread crashed only if nothing was collected.
        assertEquals("[]", crashes.toString());
    }
}
