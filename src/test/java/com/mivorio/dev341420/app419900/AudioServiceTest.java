/*
 * Exercises AudioService in Robolectric by binding to it once in setUp, then sending it command
 * intents through startService and reading back the local broadcasts it sends. Every broadcast
 * with one of the five watched actions lands in the shared broadcasts list. send() clears that
 * list before each command, so states() and last() see only what that command caused.
 * ShadowMediaPlayer gives every source a TRACK_MS duration, and elapse() moves the main looper
 * clock so players advance and complete. tearDown destroys every service the host created and
 * resets the static shadow, cache and feed server state, so each test starts fresh.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven the way the screens drive it: PLAY/PAUSE/... intents, the binder, local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra key; B below is the prefix of every broadcast action the service
     * sends.
     */
    private static final String X = "com.mivorio.dev341420.app419900.extra.";
    private static final String B = "com.mivorio.dev341420.app419900.broadcast.";
    /**
     * Every fake track reports this duration, so getDuration() returns it and a track completes
     * once the clock moves past it.
     */
    private static final int TRACK_MS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver in arrival order and read by states() and last(); send() or the test
     * clears it to limit what an assertion sees.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AppHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source, whatever its path, gets a TRACK_MS duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Only this path fails to prepare, which unplayableSourceBroadcastsError relies on; all
        // other paths prepare normally.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unsupported format"));
        host = new AppHost();
        // Binding with the START action creates the service, and the callback takes the instance
        // out of the binder so tests can call it directly. PLAYER_TYPE 2 is the same value play()
        // sends.
        app.bindService(new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, app, AudioService.class)
                .putExtra(X + "PLAYER_TYPE", 2), new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(B + action);
        // An intent is rejected if it carries a category the filter lacks, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The bind callback is delivered only when the host runs, so this must come before
        // setPlaylist; otherwise service would still be null.
        host.run(50);
        // Three local tracks, indexes 0 to 2. Several tests rely on index 2 being the last.
        playlist = playlist("AudioTest/list_1", "/music/a.mp3", "/music/b.mp3", "/music/c.mp3");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        FeedServer.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service the host created, including ones a test restarted, so none
        // carries over into the next test.
        for (org.robolectric.android.controller.ServiceController<?> running : host.services.values())
            running.destroy();
        // Registers null for the cache file that the remote test selects, so the next test starts
        // without it.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The media info provider and the broken.mp3 exception are static, so they must be reset
        // here.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Entries whose path starts with http become REMOTE_FILE and all others LOCAL_FILE. For
     * example, a FeedServer url gives REMOTE_FILE, while /music/a.mp3 gives LOCAL_FILE.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i].startsWith("http") ? "REMOTE_FILE" : "LOCAL_FILE";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        return expander.expand(files, files.clone(), new String[files.length], types).build();
    }

    private Intent command(String action) {
        return new Intent(action, null, app, AudioService.class);
    }

    /**
     * Earlier broadcasts are dropped first, so after the command only its own broadcasts remain.
     * host.run(150) gives the service time to prepare and broadcast.
     */
    private void send(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.run(150);
    }

    /**
     * The same PLAY intent the screens send, with the track index and the player type used in
     * setUp.
     */
    private void play(int index) {
        send(command(service.getPlayAction()).putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 2));
    }

    /** Runs the players (their clocks) for this long. */
    private void elapse(int millis) {
        // Moving the main looper clock is what advances the shadow players and fires their
        // completions; host.run then handles the work that scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(20);
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, in order; for example, [Preparing, Playing]
     * after a fresh play.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((B + "STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(X + "STATE"));
        return states;
    }

    /**
     * Returns the latest matching broadcast, or null if none arrived since the list was last
     * cleared.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if ((B + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void playBroadcastsPreparingThenPlaying() {
        play(1);
        // A new track goes through Preparing before Playing, and both states arrive within one
        // send.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals("/music/b.mp3", ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).url);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("/music/b.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(TRACK_MS, service.getDuration());
        // Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseAndResume() {
        play(0);
        elapse(3000);
        send(command(service.getPauseAction()));
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals("/music/a.mp3", last("POSITION_CHANGED").getStringExtra(X + "FILE"));
        // The pause broadcast carries the position reached, which is at least the 3000 ms that
        // elapsed.
        int pausedAt = last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1);
        assertTrue(pausedAt >= 3000);
        // While paused, the clock moves on but the position must not.
        elapse(2000);
        assertEquals(pausedAt, service.getCurrentPosition());
        // The play button sends PLAY for the current track: it goes on where it was.
        play(0);
        // Resuming the same track skips Preparing.
        assertEquals(Arrays.asList("Playing"), states());
        assertTrue(service.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // Each mode starts from whatever the previous mode left, so play() sets the track
        // explicitly every time.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            play(2);
            send(command(service.getNextAction()));
            // Next on the last track wraps to 0 only under ALL_TRACKS. Other modes stay at 2 and
            // send no TRACK_CHANGED.
            int afterLast = mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2;
            assertEquals(mode.name(), afterLast, service.currentTrackIndex);
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS, last("TRACK_CHANGED") != null);
            play(0);
            send(command(service.getPreviousAction()));
            // Previous on track 0 wraps to 2 under ALL_TRACKS and otherwise stays at 0, so the
            // next step below gives 0 (a wrap from 2) or 1.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, service.currentTrackIndex);
            send(command(service.getNextAction()));
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1, service.currentTrackIndex);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void shuffleStepsThroughEveryTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() runs with the mode already set and index 0 current. The steps below follow the
        // resulting order, not 0, 1, 2.
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        play(0);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        seen.add(service.currentTrackIndex);
        for (int i = 0; i < 2; i++) {
            send(command(service.getNextAction()));
            seen.add(service.currentTrackIndex);
        }
        // Three tracks and two next steps: each step must land on a track not yet seen.
        assertEquals(3, seen.size());
        // Once every track has played, another next sends no TRACK_CHANGED.
        send(command(service.getNextAction()));
        assertNull(last("TRACK_CHANGED"));
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        play(1);
        // Passing the end of track 1 by 100 ms makes the service move to track 2 on its own under
        // the default mode.
        elapse(TRACK_MS + 100);
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        // ONE_TRACK replays track 2 from Preparing rather than moving on or stopping.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        elapse(TRACK_MS + 100);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        broadcasts.clear();
        // With OFF, the end of the last track stops playback, and the playlist's state changes
        // with it.
        elapse(TRACK_MS + 100);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        play(0);
        broadcasts.clear();
        // The last POSITION_CHANGED carries exactly the requested 6000 ms.
        service.seekTo(6000);
        host.run(100);
        assertEquals(6000, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", -1));
        assertTrue(service.getCurrentPosition() >= 6000);
        // An episode screen starts a track where its bar stands.
        send(command(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 2).putExtra(X + "SEEK_TO", 4000));
        // SEEK_TO makes the new track start at 4000 ms rather than 0.
        assertTrue(service.getCurrentPosition() >= 4000);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopEndsPlaybackAndTheForeground() {
        play(0);
        send(command(service.getStopAction()));
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // Stop also ends the foreground, so no foreground notification remains.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    /** The "play later" PendingIntent of the list screens, as Podcast2192x.buildPlayIntent makes it. */
    private PendingIntent playLater(String playlistId, int index, String file) {
        // The play intent names the playlist and its manager's action prefix. It also carries a
        // nested PendingIntent that asks the manager to load the file, which the service uses once
        // it no longer holds that playlist.
        Intent play = command("com.mivorio.dev341420.app419900.audio.action.PLAY").putExtra(X + "TRACK_INDEX", index)
                .putExtra(X + "PLAYER_TYPE", 2).putExtra(X + "PLAYLIST_ID", playlistId)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio112282_PlaylistManager.getActionPrefix()).putExtra(X + "TITLE", "Later")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 100 + index,
                        Audio112282_PlaylistManager.createLoadIntent(app, file), 0));
        // Request codes index and 100 + index keep the play and load PendingIntents apart. With
        // flags 0, an equal existing PendingIntent would be returned with its old extras.
        return PendingIntent.getService(app, index, play, 0);
    }

    @Test
    public void playLaterReloadsTheLostPlaylistThroughItsManager() throws Exception {
        // Saved first, because stopping the service loses the in-memory playlist, and the manager
        // must read it back from this file.
        new Playlist.PlaylistLoader(playlist).save(app, "AudioTest_playlist.json");
        // The service is gone, and with it the playlist.
        app.stopService(command(service.getStopAction()));
        host.run(50);
        broadcasts.clear();
        // Sending starts a fresh service, which must get the playlist through the load intent
        // before it can play track 2.
        playLater(playlist.id, 2, "AudioTest_playlist.json").send();
        // A long run covers the restart, the manager's load and the prepare.
        host.run(1500);
        AudioService restarted = host.service(AudioService.class).get();
        assertTrue(restarted != service);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(playlist.id, restarted.getPlaylist().id);
        assertEquals(2, restarted.currentTrackIndex);
        assertEquals("/music/c.mp3", restarted.getCurrentItem().url);
        // A playlist the manager cannot read ends the wait with an error.
        broadcasts.clear();
        // missing.json cannot be read, so the service reports the not-loaded error and keeps the
        // track it had.
        playLater("AudioTest/other", 0, "missing.json").send();
        host.run(1500);
        assertEquals(app.getString(R.string.error_playlist_not_loaded), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(2, restarted.currentTrackIndex);
    }

    @Test
    public void remoteTrackStreamsUntilTheCacheHoldsItsDownload() throws Exception {
        // External storage is reported as mounted for the download step below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The http url makes this a REMOTE_FILE entry, served by the local feed server.
        String url = FeedServer.start() + "/audio/tone_a.wav";
        Playlist remote = playlist("AudioTest/remote", url);
        service.setPlaylist(remote);
        play(0);
        assertTrue(service.isStreaming());
        send(command(service.getStopAction()));
        // Menu 11 of the list screens: download, then play through the "play later" PendingIntent.
        AudioCacheService cache = host.service(AudioCacheService.class).get();
        cache.selectCache("audio_cache.dat");
        Intent play = command(service.getPlayAction()).putExtra(X + "TRACK_INDEX", 0).putExtra(X + "PLAYLIST_ID", remote.id);
        broadcasts.clear();
        // The PendingIntent passed here is the play command. The loop below waits up to 100 host
        // runs for it to start playback.
        cache.startDownload(url, false, true, PendingIntent.getService(app, 7, play, 0));
        for (int i = 0; i < 100 && !service.isPlaying(); i++)
            host.run(100);
        // Once the cache holds the download, the same url plays from the local copy rather than as
        // a stream.
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // The second entry is the path set up in setUp to fail on prepare.
        service.setPlaylist(playlist("AudioTest/list_2", "/music/a.mp3", "/music/broken.mp3"));
        play(1);
        assertEquals("/music/broken.mp3", last("ERROR").getStringExtra(X + "FILE"));
        // The error message names the failing path, and the service ends up stopped.
        assertEquals(app.getString(R.string.error_unable_to_play, "/music/broken.mp3"), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
