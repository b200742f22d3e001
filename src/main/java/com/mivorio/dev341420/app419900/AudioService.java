/*
 * Plays one held playlist on a single MediaPlayer, driven by start commands and read by bound
 * screens through its getters. A track runs playTrack, setDataSource and prepareAsync, then
 * preparedListener applies any queued seek or pause before starting; completion moves on by the
 * playlist's rules and an error stops playback. Every state change goes through setState, which
 * mirrors it into the playlist, refreshes the foreground notification and broadcasts it. The
 * static hooks post to the main looper, so all fields are touched on one thread. A PLAY for a
 * playlist not held waits in pendingPlay until the reloaded playlist arrives or the manager
 * reports failure.
 */
package com.mivorio.dev341420.app419900;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. Screens bind it (action START) to read its
 * state, start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT, and follow it through local
 * broadcasts. A PLAY that names a playlist the service no longer holds (the "play later"
 * PendingIntent) first reloads that playlist through its manager, which hands it back through
 * onPlaylistLoaded. While a track plays the service runs in the foreground with a notification.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped follows releasePlayer, so no
     * prepared player exists in it.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev341420.app419900.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev341420.app419900.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app419900.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running instance, for the statics the playlist managers call from their worker thread. */
    private static volatile AudioService instance;

    /** The PLAYER_TYPE of the screen that drives playback; echoed in STATE_CHANGED. */
    public int playerType;
    /** Index in the held playlist of the track loaded in the player, -1 for none. */
    public int currentTrackIndex = -1;
    /** Where playback resumes (ms) when it comes back after a transient loss of audio focus. */
    public int resumePosition;

    /**
     * Hands this instance to the screens that bind, so they call the public getters and setters
     * directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private MediaPlayer player;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean streaming;
    private boolean localFile;
    /**
     * True only between onPrepared and releasePlayer; every getter and seek that needs the player
     * checks it first.
     */
    private boolean prepared;
    /**
     * A PAUSE that comes while preparing is kept here, and onPrepared then goes to Paused instead
     * of starting.
     */
    private boolean pauseWhenPrepared;
    /**
     * -1 means no queued seek; onPrepared seeks only for values above 0, so 0 behaves the same.
     */
    private int seekWhenPrepared = -1;
    /**
     * Set by screens and cleared by stop(); while set, playlistLoaded does not swap the held
     * playlist for a manager's copy.
     */
    private boolean active;
    /**
     * Set on a transient focus loss during playback and cleared when the focus comes back or is
     * lost for good.
     */
    private boolean autoResume;
    private String nowPlayingText;

    /** A PLAY that waits for its playlist to come back from the manager, and that manager's receiver. */
    private Intent pendingPlay;
    private BroadcastReceiver managerReceiver;

    //----------------------------------------------------------------------
    // Statics for the playlist managers
    //----------------------------------------------------------------------

    /**
     * A manager has read a playlist from its file. If a PLAY waits for this playlist, the service
     * takes it and plays. Otherwise a stopped copy of the same playlist that no screen drives is
     * replaced by the fresh one.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so onDestroy clearing it cannot turn the checked value
        // into null before use; the post moves the work onto the main thread.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A manager has rebuilt a playlist from its sources; it passes the playlist as it was before.
     * A stopped copy of it is dropped, so the screens hand over the rebuilt one instead of taking
     * back the old one from the service.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    // Only a stopped copy is dropped; a playlist that is playing or paused stays
                    // held.
                    if (service.state == PlaybackState.Stopped && service.holds(original)) {
                        service.playlist = null;
                        service.currentTrackIndex = -1;
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------------
    // Service
    //----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // All player callbacks and posted jobs run on the main looper, so the fields need no
        // locking.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Published last, so the static hooks only reach a service whose handler and managers are
        // set.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The player type changes only while stopped, so binding from another screen does not
        // alter the type echoed with ongoing playback.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE) && state == PlaybackState.Stopped) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            step(false);
        } else if (ACTION_NEXT.equals(action)) {
            step(true);
        } else if (ACTION_START.equals(action) && state == PlaybackState.Stopped) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance that already set it keeps
        // it.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        clearPendingPlay();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        super.onDestroy();
    }

    //----------------------------------------------------------------------
    // State read by the screens
    //----------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist a screen shows. Another instance of the same playlist keeps the loaded
     * track playing, found again in the new instance by its URL; a different playlist stops it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Example: a recreated screen hands over a new instance of the held playlist; the loaded
        // track's URL is looked up in it, and if found the new instance takes the current state
        // and index, else currentTrackIndex becomes -1 while the track plays on.
        if (newPlaylist != null && playlist != null && currentItem != null && newPlaylist.isSamePlaylist(playlist)) {
            int index = newPlaylist.indexOfUri(currentItem.url);
            currentTrackIndex = index;
            if (index != -1) {
                newPlaylist.playerState = state;
                newPlaylist.setCurrentIndex(index);
            }
        } else if (newPlaylist != playlist) {
            if (state != PlaybackState.Stopped) {
                stop();
            }
            currentTrackIndex = -1;
        }
        playlist = newPlaylist;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player has the track ready, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** A track is in the player: preparing, playing or paused. */
    public boolean isTrackLoaded() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The loaded track is played from its remote URL. */
    public boolean isStreaming() {
        return isTrackLoaded() && streaming;
    }

    /** The loaded track is played from a file on the device: a downloaded copy or a local file. */
    public boolean isPlayingLocalFile() {
        return isTrackLoaded() && localFile;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** In ms; -1 while no prepared track can tell. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no prepared track can tell. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            seekWhenPrepared = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service's own last mode is returned, which setRepeatMode keeps in
        // step with the playlist's.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A screen hands over the held playlist and drives it; a manager's copy then does not replace it. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether playback comes back at resumePosition when the audio focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    //----------------------------------------------------------------------
    // Jobs
    //----------------------------------------------------------------------

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist "a" and the PLAY names "b", so the PLAY waits for a
        // reload; a PLAY with no playlist ID always plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            reloadPlaylist(intent, playlistId);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist), null);
            return;
        }
        // Without a track index the playlist's current one is used; -1 for the seek means start
        // from the beginning.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item), null);
            return;
        }
        // Index and URL must both match, so an index that now points to another track in a changed
        // playlist loads that track afresh.
        if (index == currentTrackIndex && currentItem != null && state != PlaybackState.Stopped && item.url != null
                && item.url.equals(currentItem.url)) {
            // The loaded track goes on: a paused one resumes, a playing one only seeks.
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A PLAY during preparation cancels an earlier PAUSE, so the track starts once
            // prepared.
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index, seekTo);
    }

    /**
     * The PLAY names a playlist the service does not hold: its load PendingIntent makes the
     * manager read the playlist again, and the PLAY waits for onPlaylistLoaded. A manager that
     * reports failure ends the wait with an ERROR broadcast.
     */
    private void reloadPlaylist(Intent intent, String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist), null);
            return;
        }
        // Only one PLAY waits at a time: an earlier one and its receiver are dropped.
        clearPendingPlay();
        pendingPlay = intent;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // Listens for the manager's failure broadcasts, whose actions are built from its
            // prefix; the default category lets broadcasts carrying it still match.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Late failure broadcasts after the wait has ended are ignored.
                    if (pendingPlay != null) {
                        clearPendingPlay();
                        broadcastError(getString(R.string.error_playlist_not_loaded), null);
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            // On success the manager reports back through onPlaylistLoaded, which resumes the
            // waiting PLAY.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_playlist_not_loaded), null);
        }
    }

    private void playlistLoaded(Playlist loaded) {
        // The playlist is set before play() runs, so its ID now matches the PLAY's and no second
        // reload starts.
        if (pendingPlay != null && loaded.id != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            clearPendingPlay();
            setPlaylist(loaded);
            play(intent);
        } else if (!active && state == PlaybackState.Stopped && holds(loaded)) {
            setPlaylist(loaded);
        }
    }

    private void clearPendingPlay() {
        pendingPlay = null;
        // A receiver exists only when the PLAY carried a manager prefix.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private boolean holds(Playlist other) {
        return playlist != null && playlist.isSamePlaylist(other);
    }

    /** Loads the track at index into a fresh player; it starts once prepared. */
    private void playTrack(int index, int seekTo) {
        // The old player is released before the new one exists, and the track-changed and
        // now-playing broadcasts go out before the data source is set, so screens show the track
        // even when it fails.
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        seekWhenPrepared = seekTo;
        pauseWhenPrepared = false;
        broadcastTrackChanged(index);
        setNowPlayingText(buildNowPlayingText(item));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        // Audio focus is asked for only in onPrepared; until then the state is Preparing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * An asset lives in the playlist's folder; a remote track plays from its downloaded copy when
     * the cache has one, else it streams; anything else is a file or content URI on the device.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        localFile = false;
        if (item.isAsset()) {
            // The asset path joins the playlist folder and the item URL, e.g. folder music and URL
            // a.mp3 give music/a.mp3; the descriptor is closed once the player has it.
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (item.isRemote()) {
            // The shared cache every screen selects in AudioCacheService.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // The downloaded copy is used only when the cache reports it ready and the file
            // exists; otherwise the URL streams.
            String cached = cache != null && cache.isReady(item.url) ? cache.getFilePath(item.url) : null;
            if (cached != null && new File(cached).isFile()) {
                localFile = true;
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        } else {
            Uri uri = Uri.parse(item.url);
            localFile = true;
            if ("content".equals(uri.getScheme())) {
                player.setDataSource(this, uri);
            } else {
                player.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : item.url);
            }
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // A denied focus request leaves the track paused.
        if (state == PlaybackState.Paused && requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Clears any waiting PLAY and the screen's hold, then ends the service even when already
        // stopped.
        clearPendingPlay();
        active = false;
        if (state != PlaybackState.Stopped) {
            // The last position goes out before the player is released, while it can still be
            // read.
            if (prepared) {
                broadcastPosition();
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        audioManager.abandonAudioFocus(focusListener);
        stopSelf();
    }

    /** PREVIOUS and NEXT: the playlist's repeat and shuffle rules pick the track; past an end nothing changes. */
    private void step(boolean forward) {
        if (playlist == null) {
            return;
        }
        // Resets the playlist to the loaded track, so the step counts from it and not from an
        // index the playlist was set to since.
        if (currentTrackIndex != -1) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        boolean moved = forward ? playlist.advance(Playlist.AdvanceType.MANUAL) : playlist.previous();
        // A false result means an end was reached and no track was picked, so the loaded track
        // keeps playing.
        if (moved) {
            playTrack(playlist.getCurrentIndex(), -1);
        }
    }

    /** A finished track makes way for the one the repeat mode gives; past the end playback stops. */
    private void advance() {
        // The finished track's position is sent before the next track replaces the player.
        broadcastPosition();
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            audioManager.abandonAudioFocus(focusListener);
            stopSelf();
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Falls back to the URL when the title is null or empty.
        String name = item.title != null && item.title.length() > 0 ? item.title : item.url;
        broadcastError(getString(R.string.error_unable_to_play, name), item.url);
    }

    private void releasePlayer() {
        // Cleared first, so getters that check prepared never touch a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean requestFocus() {
        // Asks for lasting focus on the music stream; only a granted request lets playback start
        // or resume.
        return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    //----------------------------------------------------------------------
    // Player callbacks
    //----------------------------------------------------------------------

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Applies a seek queued by PLAY or seekTo while preparing, then clears it so it is not
            // repeated.
            if (seekWhenPrepared > 0) {
                mp.seekTo(seekWhenPrepared);
            }
            seekWhenPrepared = -1;
            // A queued pause skips the focus request; a denied request also ends in Paused rather
            // than playing.
            if (pauseWhenPrepared || !requestFocus()) {
                pauseWhenPrepared = false;
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            advance();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener and advance.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (currentItem != null) {
                fail(currentItem);
            }
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            broadcastPosition();
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only after a transient loss and only once: the flag is cleared before
                // seeking back to resumePosition.
                if (autoResume && state == PlaybackState.Paused) {
                    autoResume = false;
                    player.seekTo(resumePosition);
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                pause();
            } else if (state == PlaybackState.Playing) {
                // A transient loss: playback comes back where it was when the focus returns.
                resumePosition = player.getCurrentPosition();
                autoResume = true;
                pause();
            }
        }
    };

    //----------------------------------------------------------------------
    // State, notification and broadcasts
    //----------------------------------------------------------------------

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrors the state into the playlist so screens that read the playlist see it too.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item travels as a Parcelable extra, so receivers can tell which track the
        // state belongs to.
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        send(intent);
    }

    /** Foreground with the notification while a track is loaded; paused keeps it, stopped removes it. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        int status = state == PlaybackState.Preparing ? R.string.buffering
                : state == PlaybackState.Paused ? R.string.status_paused : R.string.status_playing;
        // The launch intent can be null, and then the notification has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(status))
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true);
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, 0));
        }
        Notification notification = builder.build();
        // Paused leaves the foreground but keeps the notification, which is not ongoing and can be
        // swiped away; notify under the same ID replaces the earlier one.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            // Called again on every change while preparing or playing, which keeps the service in
            // the foreground and updates the shown notification.
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.url;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Sends the text through getNowPlayingText, so a null text goes out as the no-track
        // string.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        send(intent);
    }

    private void broadcastPosition() {
        // The position is only read from a prepared player with a loaded item.
        if (prepared && currentItem != null) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_FILE, currentItem.url);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            send(intent);
        }
    }

    private void broadcastError(String message, String file) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        if (file != null) {
            intent.putExtra(EXTRA_FILE, file);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, as the manager filters in reloadPlaylist
        // also expect.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
