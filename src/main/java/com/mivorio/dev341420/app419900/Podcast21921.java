/*
 * Shows a podcast's episode list and drives playback, downloads and ringtone setting for it.
 * Playback goes through a bound AudioService and downloads through a started-and-bound
 * AudioCacheService. The playlist itself is loaded, expanded and saved by
 * Podcast21921_PlaylistManager, which this screen starts as a service; its results return as local
 * broadcasts caught by four receivers. onStart binds the services and registers those receivers,
 * and onStop saves state, unbinds the services and unregisters the receivers, so the two methods
 * must stay paired. PlaybackCacheTask runs in the background to reconcile cache entries with the
 * files on disk and the player's state. The track context menu built in onTrackMenuCreate encodes
 * the action as the group id and the row as the item id, and onContextItemSelected dispatches on
 * that pair.
 */
package com.mivorio.dev341420.app419900;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter callbacks wire row taps to opening the episode screen and row long-presses to the
 * context menu built in onTrackMenuCreate.
 */
public class Podcast21921 extends MivorioActivity implements View.OnClickListener,
                                                        PlaylistAdapter.PlaylistItemClickListener,
                                                        PlaylistAdapter.PlaylistItemMenuListener,
                                                        PlaylistAdapter.AdapterListener,
                                                        PlaylistAdapter.AdLoadListener {
    /**
     * Static, so it is shared by every instance of this screen; onTrackMenuCreate offers the
     * download entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcast;

    /**
     * Taken from the binder in playbackConnection and kept until onDestroy, even after
     * onServiceDisconnected clears audioServiceConnected, so most uses check it for null.
     */
    private AudioService audioService;
    private boolean audioServiceConnected = false;
    private AudioCacheService audioCache;
    /**
     * audioCacheBound turns true only when the connection arrives, while audioCacheStarted turns
     * true as soon as the bind is requested; onStart checks both flags to avoid binding twice, and
     * onStop unbinds if either is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * At most one sync task is kept: every place that starts one cancels the previous task first,
     * and onStop cancels it and nulls the field.
     */
    private PlaybackCacheTask cacheSyncTask;
    int accentColor = -1;
    private int toolbarColor;
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    private Playlist playlist;
    private CacheFilter cacheFilter;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Records the blink phase, so each tick of blinkTimer shows the time text if it was hidden and
     * hides it if it was shown.
     */
    private boolean currentTimeHidden = false;

    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private String statusText;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * auto-play has been attempted, so a reconnect does not start playback again.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    private boolean refreshAvailable;
    private boolean playlistExpandable;

    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind a second time; onStop clears it together with audioServiceConnected.
     */
    private boolean audioServiceStarted = false;

    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Each of these three flags gates one of context-menu groups 1 to 3 in onContextItemSelected;
     * while a flag is false, its group does nothing.
     */
    private boolean ringtonePermissionPending = false;
    private boolean alarmPermissionPending = false;
    private boolean notificationPermissionPending = false;
    /**
     * shareEnabled adds the Share entry to each row's context menu; shareMenuVisible keeps the
     * toolbar share action and pins it to the bar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created when the activity is constructed on the main thread, so work posted to it runs
     * there; callbacks from the track-info tasks post through it before they touch dialogs or show
     * toasts.
     */
    private final Handler handler = new Handler();

    /**
     * State of the track-info dialog. It is written to the bundle in onSaveInstanceState and read
     * back in onCreate, so an open dialog keeps its contents and scroll position across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask infoTask;
    /**
     * Volatile because the fetch callbacks and the main thread may both reach it. isNewBadHtml
     * compares a stream URL against it, and it survives recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched behind the progress dialog. While it is non-null,
     * onCreate treats a fetch as still running and onSaveInstanceState stores it.
     */
    AudioItem pendingTrackItem;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in or starts the fetch for it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm (the mapping in
     * setRingtoneOrRequestPermission), and the same number serves as the permission request code.
     * Both fields go back to -1 once a request finishes or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the two sides must use the same
     * strings or the restored values come back null, false or 0.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_6_HTML = "LastBad7Html";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CURRENT_STATUS_TEXT = "StatusText";
    /**
     * Inflated once in onCreateDialog and kept here, because onPrepareDialog fills this same view
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Toggles the visibility of the current time text on each tick
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so the blinker does nothing
            // until that lookup has happened.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Redraws the seek bar and the elapsed-time text, then reposts itself every 1000 ms while the
     * service reports that it is playing. Once playback stops, the chain ends and must be posted
     * again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means no position. The bar is still set to
                    // -1, and the text falls back to 0:00 instead of being formatted.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast21921.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Listens for the two SetRingtoneService result actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the outcome of the LOAD and EXPAND requests sent to the playlist manager: it
     * adopts the manager's current playlist, applies this screen's repeat and shuffle modes, and
     * passes the playlist on to the service when the service is idle or is playing the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be worked out before playlist is reassigned below, because it compares the
                // service's playlist with the one this screen showed before the load.
                boolean replace = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast21921.this.getPlaylistOrder();
                Playlist newPlaylist = Podcast21921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    Podcast21921.this.refreshAdapter();
                    // Writes the freshly loaded list back to Podcast21921_playlist.json through
                    // the manager; the expansion path relies on SAVE_AFTER_EXPANDING instead.
                    Podcast21921.this.savePlaylist();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used (for example, older than the max age passed to
                // loadPlaylistFile), so the list is rebuilt from the resource arrays.
                Podcast21921.this.expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replace = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast21921.this.getPlaylistOrder();
                Playlist newPlaylist = Podcast21921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    Podcast21921.this.refreshAdapter();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion has finished, so the spinner in the refresh action is collapsed even
                // when the manager had no playlist to hand back.
                Podcast21921.this.hideRefreshAction();
            }
            else if ("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that no constant matches,
                    // so the extra must hold an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs a reaction here: it stops the refresh
                        // spinner that expandPlaylist started.
                        case ERROR_EXPANDING:
                            Podcast21921.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows' download badges in step with the cache service, and restarts the sync task
     * when one of this screen's cache files has been loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                String trackUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(trackUri);
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action)) {
                String trackUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted URI belongs to a track in this
                    // playlist; deletions made for other screens pass silently.
                    int index = playlist.indexOfUri(trackUri);
                    if (index != -1) {
                        Toast.makeText(Podcast21921.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");
                // Only the two cache files this screen selects and merges (in cacheConnection and
                // onStart) trigger a resync; loads made for other screens are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21921_cache.dat"))) {
                    // The previous sync task is cancelled before a new one starts, so two tasks
                    // never reconcile the same entries at once.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new PlaybackCacheTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast21921.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Redraws rows and progress from player broadcasts, but the early return drops every broadcast
     * while the service is playing some other screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast moves both the bar and the time text at once; the extra
                // defaults to 0 when it is missing.
                if (progressBar != null) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
                }
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error goes through setTrackTitle, so it is also stored in statusText and
                    // shown again after recreation.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same playlist
    private void inlineSetPlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or the new playlist is null; otherwise it
        // always ends by making the service play from newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the very instance on screen, its index is correct
                // and nothing is remapped. A different playlist identity returns early and leaves
                // the service alone.
                if (!activePlaylist.equals((Object) playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Chooses the index to carry over. The service's own index is used if it still
                    // points at the item being played; otherwise the item is looked up in the new
                    // list, first as an item and then by URL. Example: the service reports index
                    // 3, but a refreshed feed moved that episode to 5, so indexOf returns 5.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that onTrackMenuCreate, which reads
                // playlist.playerState, offers Pause and Stop correctly for the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to read Podcast21921_playlist.json; maxCacheAge of 0 or
     * DateUtils.DAY_IN_MILLIS sets how old the file may be. The receiver's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylistFile(long maxCacheAge) {
        Intent loadIntent = new Intent("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.action.LOAD", null, this, Podcast21921_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21921_playlist.json");
        loadIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(loadIntent);
    }

    /**
     * On connect, the service is given this playlist if it has none, or its own instance is
     * adopted if it already plays the same list. Then the cache is resynced and any pending
     * auto-play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // get() on the binder's reference may yield null, which is why the block below checks
            // audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceConnected = true;

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // If the service is playing a different, non-empty list, it is left untouched, and
                // auto-play below can still replace it through playTrack.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    // The service already holds this playlist; use its instance
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new PlaybackCacheTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A requested track wins over auto-play from the top. Both markers are cleared
                // afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Rebuilds the menu so that onPrepareOptionsMenu can recompute whether Go to current
            // track is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceConnected = false;
        }
    };

    /**
     * On connect, selects audio_cache.dat and then merges Podcast21921_cache.dat into it, in that
     * order, attaches the cache to the adapter as its filter and restarts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge("Podcast21921_cache.dat");

            // The service is reactivated only when it is already playing this screen's playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheFilter(audioCache);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaybackCacheTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter's filter is dropped as well, so rows stop consulting a cache service
            // that is gone.
            audioCacheBound = false;

            cacheFilter = null;
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheFilter((CacheFilter)null);
            }
        }
    };

    /**
     * statusText is stored before the view lookup, so onSaveInstanceState keeps the text even when
     * the view cannot be found yet. The view reference is cached and gets cleared in playTrack and
     * onStop.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and keeps it; a missing view turns the call into a
     * no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, then asks the service to play it. The stored cache progress goes
     * along as SEEK_TO, so a partly heard episode resumes: progress 0 or more is sent, and a
     * negative value means none. Without an adapter item or a service reference, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", index);
                if (audioCache != null) {
                    int progress = audioCache.getProgress(item.url);
                    if (progress >= 0) {
                        playIntent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", progress);
                    }
                }
                startService(playIntent);
                // Forces the next setTrackTitle call to look the title view up again.
                trackTitleView = null;
                // The service reference exists but the connection has dropped, so the play intent
                // is also used to bind again.
                if (!audioServiceConnected) {
                    audioServiceStarted = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks storage, playlist, item, live stream and, for ringtones only, a phone radio in that
     * order, and shows a toast for the first check that fails. Only when all of them pass does it
     * hand the item, its folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws for any other value, so callers
     * must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Takes the local code 1, 2 or 3 (not a RingtoneManager constant) and a row index. Both are
     * stored first so the permission result can resume the job. When storage permission is already
     * granted, the ringtone is set at once and the pending pair is cleared.
     */
    private void setRingtoneOrRequestPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean requestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestPermissionRationale) {
                // The rationale dialog requests the permission only on OK; Cancel or Back clears
                // the pending pair, so a later result cannot act on a stale item.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast21921.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the local code to the platform constant, for example 2 to TYPE_NOTIFICATION.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Changing system sounds needs the user to grant the write-settings permission on a system
     * screen. The pending pair is stored so onActivityResult can carry on with the same item and
     * type.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package, so the settings screen opens
                                // directly on its own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app419900"));
                                // Result arrives in onActivityResult with request code 50
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whether the toggle was granted is checked again with canWriteSettings, not taken from
        // resultCode. On success the flow re-enters setRingtoneOrRequestPermission, which then
        // checks storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setRingtoneOrRequestPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        // Called for every request code, including 50, so the base activity also sees its own
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21921_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch of -1 leaves the previous toolbarColor in place.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent itemActivity = new Intent(this, Podcast21921_Episode.class);
        // With CLEAR_TOP, if an episode screen is already in the task, the screens above it are
        // closed instead of a second copy being stacked.
        itemActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        itemActivity.putExtra("TRACK_INDEX", position);
        // The episode screen receives only an index in the intent, so the playlist itself is
        // published through the manager's shared current-playlist slot first.
        Podcast21921_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, itemActivity));
        return;
    }

    /**
     * Publishes an empty placeholder playlist with the fixed id and modes, then asks the manager
     * to expand the four resource arrays and save the result to the JSON file. The spinner stays
     * up until the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21921_PlaylistManager.class);
        int resourceId;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast21921/podcast_playlist_12";
        expander.playTrigger = Playlist.PlayTrigger.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21921_Episode";
        // The placeholder replaces whatever the manager held, so a PLAYLIST_EXPANDED handler finds
        // at least this list if expansion yields nothing else.
        Podcast21921_PlaylistManager.setCurrentPlaylist(expander.build());
        resourceId = R.array.Podcast21921_track_files;
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", resourceId);
        int titlesId = R.array.Podcast21921_track_titles;
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        int descriptionsId = R.array.Podcast21921_track_descriptions;
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21921_track_types);
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21921_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use; later calls swap in the current playlist and cache. It
     * then restores the scroll position and runs any pending auto-play. Auto-play happens only
     * when the service is stopped, or paused on another list, so a paused session of this same
     * list is not restarted.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            // The activity serves as all three adapter listeners; the cache may still be null here
            // and is supplied later through setCacheFilter.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast21921));
        }
        else {
            // Add new playlist and optional cache
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheFilter(audioCache);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistMatch == false)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was skipped, so it applies
                // only to the first adapter refresh that has a service.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistMatch == false)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads the listIndex that savePlaybackState stored and scrolls there; a missing value scrolls
     * to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets up the list before anything touches trackList, restores saved dialog and refresh state,
     * reads the launch extras, and then chooses how to get the playlist: load the saved file,
     * build the list directly from resources, or take over from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21921_activity_title);
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks an unset value, which is then taken from AppResources.getDefaultResId.
        if (accentColor == -1) {
            accentColor = AppResources.getDefaultResId(this);
        }

        boolean fromNotification = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true if the info dialog was open or a fetch was still
            // pending; below, it forces a fresh playlist load with max age 0.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_6_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(CURRENT_STATUS_TEXT);
            // Shows the restored text at once; this also caches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so the value is false and
        // nothing starts playing again.
        autoPlayOnStart = savedInstanceState == null && fromNotification == false ? true : false;

        // When the manager is idle, an expandable list is loaded from its saved file. A fixed list
        // is built here synchronously and shown at once.
        if (Podcast21921_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21921_track_types, R.array.Podcast21921_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is a day. It is 0 while a track info dialog is
                // showing or being fetched.
                long maxAge = showingTrackInfo == false && gettingTrackInfo == false ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAge);
            }
            else
                {
                // The fixed list uses the same id and modes as expandPlaylist, but gets its tracks
                // directly through addTracks, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast21921/podcast_playlist_12";
                expander = expander.addTracks(this, R.array.Podcast21921_track_files,
                   R.array.Podcast21921_track_titles,
                   R.array.Podcast21921_track_descriptions,
                   R.array.Podcast21921_track_types);
                expander.playTrigger = Playlist.PlayTrigger.MANUAL;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21921_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A recreated screen keeps the flags it restored from the bundle; only a fresh start
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast21921_track_types, R.array.Podcast21921_track_files);
                refreshAvailable = playlistExpandable;
            }
            // If an expansion is running, only the spinner is shown; its result arrives as
            // PLAYLIST_EXPANDED.
            if (Podcast21921_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            else {
                // While it loads, the manager still holds the playlist of the last load or
                // expansion; it is shown until PLAYLIST_LOADED brings the new one.
                playlist = Podcast21921_PlaylistManager.getCurrentPlaylist();
                refreshAdapter();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player without starting it. The cache service is started as well as bound, so it
     * stays alive when onStop unbinds it. If the cache is already bound, the two cache files are
     * simply selected and merged again. Each receiver is registered only while its field is null,
     * and onStop nulls the field, so every start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (audioServiceConnected == false && audioServiceStarted == false) {
            audioServiceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the same player type value that this class assigns to
            // audioService.playerType.
            startIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheBound == false && audioCacheStarted == false) {
            audioCacheStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            // BIND_IMPORTANT raises the bound cache service's priority to match this foreground
            // screen.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound == true && audioCache != null) {
            audioCache.selectCache("audio_cache.dat");
            // Same order as in cacheConnection: select first, then merge, so the merge lands in
            // the selected cache.
            audioCache.loadAndMerge("Podcast21921_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");
            // Intents that carry no category still match this filter; the category only admits
            // senders that add DEFAULT.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcast.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Applies only to expandable lists. If the manager last finished an expansion, the list is
     * expanded again; if it last saved, the file is reloaded with a one-day max age; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast21921_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(maxAge);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding, so two writes to
            // the JSON file do not overlap.
            if (Podcast21921_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioServiceStarted covers a bind that was requested but has not connected yet; the
        // connection is still registered then, so it must be unbound.
        if (audioServiceConnected == true || audioServiceStarted == true) {
            unbindService(playbackConnection);
            audioServiceConnected = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheFilter((CacheFilter)null);
        }

        // Must run before audioCache is set to null below; otherwise unsaved cache changes would
        // have nothing to save from.
        AudioCacheService.saveCacheIfChanged(this, audioCache);
        if (audioCacheBound == true || audioCacheStarted == true) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped; setTrackTitle and setCurrentTimeText look them up again,
        // and progressUpdater stops while progressBar is null.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata fetch and drops the item and service references before the
        // activity is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True only when a service is bound and it holds the same playlist as this screen, according
     * to isSamePlaylist. The receivers and the prev/next buttons use it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, the write-settings permission needs no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (an empty list, or a row
     * taller than the screen), along with the player state and current index. commit writes
     * synchronously, so the values are on disk before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; when shareMenuVisible is false,
        // it is removed from the menu altogether.
        if (shareMenuVisible == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable == true) {
            // The refresh item is kept so showRefreshAction can expand its action view. If a
            // refresh was requested before the menu existed, the spinner is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress == true) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean gotoCurrent = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (samePlaylist && position != -1) {
                    gotoCurrent = true;
                }
            }
            item.setVisible(gotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * New and reloaded playlists always start with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns SEQUENTIAL, the value mode starts with; the playlist's and the service's modes are
     * read only when mode is null.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
     * the named preferences file. One Toast object is reused, so quick repeated taps replace its
     * text instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app419900.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(Podcast21921.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                // Builds the share text. If a track is loaded, it is "listening to" plus the
                // now-playing text, followed by a space and the item URL. Otherwise it is the
                // label of the playlist's current item. As a last resort, the app name from
                // AppResources.getText is used.
                String title = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is never quoted as a track title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (title.length() > 0)
                            title += " ";
                        title += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    String appName = AppResources.getText(this, accentColor);
                    title = getString(R.string.listening_to, appName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the adapter contents, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Unlike a row tap, this opens the episode screen directly, without the
                // interstitial step, and shows a toast when nothing is current.
                boolean openedTrack = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (samePlaylist && position != -1) {
                        intent = new Intent(this, Podcast21921_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast21921_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        openedTrack = true;
                    }
                }
                if (openedTrack == false) {
                    Toast.makeText(this, com.mivorio.dev341420.app419900.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                // Each repeat choice counts as handled only when a playlist exists; otherwise the
                // item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given to menu.add in onTrackMenuCreate, and the group id
        // is the action: 1 to 3 sound types, 4 share, 6 info, 11 to 13 downloads, 14 and 15 play,
        // 16 pause, 17 stop, 18 rewind, 19 delete.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // The write-settings permission is handled first; only after it is granted does
                // setRingtoneOrRequestPermission check storage permission.
                if (ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (alarmPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (notificationPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled == true) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        String title = null;
                        if (audioItem != null) {
                            title = buildTrackLabel(audioItem);
                            if (title.length() == 0) {
                                String appName = AppResources.getText(this, accentColor);
                                title = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is recorded here; onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() == true && audioItem.type.isLiveStream() == false) {
                        // A fresh request code for each call keeps PendingIntents for different
                        // tracks apart, because intents that differ only in their extras would
                        // otherwise map to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playLaterIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (playLaterIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent, which also starts the
                            // service.
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.url, false, true, playLaterIntent);
                            }
                            else {
                                Intent priorityDownloadIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                priorityDownloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", audioItem.url);
                                priorityDownloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
                                priorityDownloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", playLaterIntent);
                                startService(priorityDownloadIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Local files and live streams are never downloaded, even if the menu offered
                    // the entry.
                    if (audioItem != null && audioItem.isRemote() == true && audioItem.type.isLiveStream() == false) {
                        if (audioCache != null) {
                            audioCache.downloadFile(audioItem.url, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case 13:
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            // Stream (14) and Play (15) both end in playTrack, which passes any stored progress so
            // playback resumes.
            case 15:
                playTrack(index);
                logEvent = true;
                break;
            case 16:
            {
                if (audioService != null && playlist != null) {
                    // Pause and Stop act only on the track the service is currently playing from
                    // this list; for any other row they do nothing.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(index);
                    if (currentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(index);
                    if (currentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18:
            {
                // For the playing track, rewinding seeks to 0 and resets the stored progress. For
                // any other track, it only resets the stored progress, which requires the cache.
                // Rows are redrawn only when something changed.
                boolean rewindStarted = false;
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            (playlist.isCurrentIndex(index));
                    if (currentPlaylist) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(index), 0);
                        }
                        rewindStarted = true;
                    }
                    else {
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(index), 0);
                            rewindStarted = true;
                        }
                    }

                    if (rewindStarted) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            // With the cache bound, the file is deleted directly; otherwise a
                            // DELETE intent carries the URI to the service. The DELETED broadcast
                            // then shows the toast.
                            audioCache.deleteCache(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Returns "podcast_event": the activity type in lower case plus the suffix.
     */
    private static String buildEventName() {
        String activityName = "Podcast";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * The row header is the item title. Without a cache service, only the Share entry is added. A
     * remote item that is not yet cached gets the download, cancel, stream and transport entries;
     * local or already cached items get play, transport and delete entries based on
     * playlist.playerState.
     */
    @Override
    public void onTrackMenuCreate(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCache != null) {
                // This branch covers remote items that are not yet ready in the cache; everything
                // else, including local files, goes to the else branch.
                if (audioItem != null && audioItem.isRemote() == true &&
                    audioItem.isLocalFile() == false && audioCache.isReady(audioItem.url) == false) {
                    if (downloadOptionsEnabled == true) {
                        boolean downloadAllowed = false;
                        String fileUri = audioItem.url;
                        if (audioCache != null) {
                            CacheItem.CacheItemStatus status = audioCache.getStatus(fileUri);
                            // Downloads are offered only when the item is not already queued,
                            // downloading, downloaded or playing. Download and play (group 11) is
                            // also withheld while the item streams.
                            downloadAllowed = status != CacheItem.CacheItemStatus.QUEUED &&
                                 status != CacheItem.CacheItemStatus.DOWNLOADING &&
                                 status != CacheItem.CacheItemStatus.DOWNLOADED &&
                                 status != CacheItem.CacheItemStatus.PLAYING;
                        }
                        if (downloadAllowed) {
                            CacheItem.CacheItemStatus status = audioCache.getStatus(audioItem.url);
                            if (status != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel = false;
                    if (audioCache != null) {
                        CacheItem.CacheItemStatus status = audioCache.getStatus(audioItem.url);
                        // Cancel appears only during an active download.
                        canCancel = status == CacheItem.CacheItemStatus.DOWNLOADING;
                    }
                    if (canCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canPlay = false;
                    if (audioCache != null) {
                        CacheItem.CacheItemStatus status = audioCache.getStatus(audioItem.url);
                        canPlay = status != CacheItem.CacheItemStatus.STREAMING &&
                                 status != CacheItem.CacheItemStatus.DOWNLOADING &&
                                 status != CacheItem.CacheItemStatus.DOWNLOADED &&
                                 status != CacheItem.CacheItemStatus.PLAYING;
                    }
                    if (canPlay) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Transport entries depend on the service playing this very row of this
                    // playlist; for other rows, only a stored progress greater than 0 brings up
                    // Rewind.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCache.getProgress(audioItem.url) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    // Play is offered unless this row is current and playing. Example: the current
                    // row is paused, so Play and Stop appear but Pause does not.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCache.getProgress(audioItem.url) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items whose download the cache reports as ready.
                    if (audioItem != null && audioCache.isReady(audioItem.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled == true) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is sent.
                    int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", selectedTrack);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local current index moves, and the rows are redrawn to show it.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleIsOn = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleIsOff = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF and shows a toast for each step;
                // with no playlist, the mode counts as OFF, so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatCurrent = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatCurrent);
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatIsOff = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatIsOff);
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatAll);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to write is passed through the
     * manager's shared current-playlist slot.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.action.SAVE", null, this, Podcast21921_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21921_playlist.json");
        Podcast21921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; its presence alone tells onCreate that
        // a fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_6_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the reopened dialog returns to
        // the same place in a long description.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(CURRENT_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textview;
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo == true && trackInfoView != null) {
                    textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textview.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View info = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    info = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    info = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    info = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    info = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because scrollTo before the new text has
                                // been laid out would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Three routes: a live stream queries its status unless its URL equals
                // lastBadHtml, an asset reads tags from the packaged file, and anything else
                // fetches metadata by URL. Every failure clears the task state, removes the
                // progress dialog and shows a toast.
                if (pendingTrackItem != null) {
                    AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            StreamStatusTask.StatusListener callbacks = new StreamStatusTask.StatusListener() {
                                @Override
                                public void onResult(StreamStatus result) {
                                    showTrackInfo(audioItem, result);
                                }
                                @Override
                                public void onStatusError(String url, int code) {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    if (audioItem != null) {
                                        if (handler != null) {
                                            // Posted through handler so the dialog and toast calls
                                            // run on the main thread, whatever thread reported the
                                            // failure.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    Toast.makeText(Podcast21921.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            StreamStatusTask task = new StreamStatusTask(callbacks);
                            infoTask = task;
                            task.execute(audioItem.url);
                        }
                        else {
                            // The URL matched lastBadHtml, so no network query is made and the
                            // dialog shows the title and description alone.
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener callbacks = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // Non-stream items are shown with StreamStatus.empty(), so
                                // showTrackInfo leaves the stream status section blank and fills
                                // in the title and description.
                                showTrackInfo(audioItem, StreamStatus.empty());
                            }
                        };
                        final Runnable failure = new Runnable() {
                            @Override
                            public void run() {
                                infoTask = null;
                                pendingTrackItem = null;
                                if (audioItem != null) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Podcast21921.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(callbacks, failure);
                            infoTask = loader;
                            try {
                                String trackUri = audioItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && (folder.equals("") == false)) {
                                    trackUri = folder + "/" + trackUri;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch below reports that as a normal fetch
                                // failure.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(trackUri);
                                loader.execute(assetDescriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast21921.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            MetadataFetchTask task = new MetadataFetchTask(callbacks, failure);
                            infoTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast21921.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Podcast21921.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag when the dialog is closed keeps
                                // onSaveInstanceState from reopening it after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Podcast21921.this);
                dialog = progress;
                progress.setMessage(Podcast21921.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a late result cannot open the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * One listener serves both buttons, and callers switch on which; the cancel listener covers
     * Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast21921.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the fetch state at once and posts the UI work to the main thread. With a stream
     * status, the title becomes the item title, two line separators and the song title (for
     * example "Radio" then "Song"), and the info text lists status, listeners, peak, max and
     * bitrate. Otherwise the status text is empty.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus downloadResult) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoText;
                    if (downloadResult != null && downloadResult != StreamStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + downloadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        infoText = getString(downloadResult.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        infoText = "";
                    }

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; null returns false, so
     * onPrepareDialog then shows the dialog without querying.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise the cache
     * resolves the file path and checks that the file exists.
     */
    private boolean isExistingFile(String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player. It
     * returns whether any entry changed, and only then does onPostExecute redraw the rows.
     */
    final class PlaybackCacheTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled() == false) {
                if (changed && trackList != null) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public PlaybackCacheTask() {}

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // onStop clears the field on the main thread; the loop keeps the cache it began with.
            AudioCacheService audioCache = Podcast21921.this.audioCache;
            if (playlist != null && audioCache != null) {
                boolean allowPlayback = StorageChecker.isAvailable();
                boolean allowDownloads = StorageChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared with an empty item,
                    // so none of them is treated as the one playing.
                    AudioItem nowPlaying = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked for each item, so cancelling stops the loop partway
                    // through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            boolean playingThis = audioItem.isSameAs(nowPlaying);
                            if (audioCache.containsEntry(trackUri)) {
                                CacheItem cacheItem = audioCache.getItem(trackUri);
                                // An entry marked complete whose file is gone, or whose storage is
                                // unavailable, loses its completed mark. Example: the user deleted
                                // the file outside the app.
                                if (cacheItem.completed) {
                                    boolean isFile = allowPlayback && isExistingFile(cacheItem.fileName);
                                    if (!isFile) {
                                        audioCache.setCompleted(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean isFile = allowPlayback && isExistingFile(cacheItem.fileName);
                                    if (isFile) {
                                        audioCache.setCompleted(trackUri, true);
                                    }
                                    else {
                                        audioCache.setStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads are restarted only when storage allows
                                // downloads and the item is remote and not a live stream.
                                if (allowDownloads && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isRemote() && audioItem.type.isLiveStream() == false) {
                                        audioCache.downloadFile(audioItem.url, false);
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                           status == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not playing becomes STOPPED.
                                    if (!(playlistMatch && playingThis)) {
                                        audioCache.setStatus(trackUri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the mark unchanged.
                            if (playlistMatch && playingThis) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheItemStatus status = audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING :
                                                                                 CacheItem.CacheItemStatus.PLAYING;
                                    audioCache.setStatus(trackUri, status);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
                                    audioCache.setStatus(trackUri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only file existence is checked; each continue skips items
                    // left unchanged, so changed is set only when an entry was actually updated.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.url;
                            if (audioCache.containsEntry(trackUri)) {
                                CacheItem cacheItem = audioCache.getItem(trackUri);
                                boolean isFile;
                                if (cacheItem.completed) {
                                    isFile = allowPlayback && isExistingFile(cacheItem.fileName);
                                    if (!isFile) {
                                        audioCache.setCompleted(trackUri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    isFile = allowPlayback && isExistingFile(cacheItem.fileName);
                                    if (isFile) {
                                        audioCache.setCompleted(trackUri, true);
                                    }
                                    else {
                                        audioCache.setStatus(trackUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cache = audioCache;
            }
            return changed;
        }
    }

    /**
     * False only when telephony reports PHONE_TYPE_NONE, as on a Wi-Fi-only tablet; a missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telMngr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        hasPhone = (telMngr != null && telMngr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
        return hasPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage blocks setting sounds.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * If the menu item exists, its action view is expanded now and the flag stays false. Otherwise
     * refreshInProgress records the request, and onCreateOptionsMenu expands the view once the
     * menu is built.
     */
    private void showRefreshAction() {
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        refreshInProgress = started;
    }

    /**
     * Collapses the spinner when the menu item exists and clears any deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        refreshInProgress = false;
    }

    /**
     * Wraps the play intent in a service PendingIntent with no flags; callers must pass a distinct
     * request code so different tracks get different PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the index, player type, playlist id, manager action prefix and an
     * optional title. It also nests a PendingIntent, with its own fresh request code, that loads
     * Podcast21921_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_MANAGER_PREFIX", Podcast21921_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev341420.app419900.extra.TITLE", title);
        }
        Intent playlistIntent = Podcast21921_PlaylistManager.buildLoadIntent(context, "Podcast21921_playlist.json");
        int loadIntentId = RequestCodes.next();
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, loadIntentId, playlistIntent, 0);
        intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * Builds "title (album, artist, date) URL", leaving out empty parts, and wraps the result in
     * the listening_to string. Example: title T, artist B and a date give "T (B, date) URL". With
     * no title, only the URL is used, and a null item wraps an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                name = item.title;
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showDate = date != null && date.length() > 0;
                if (showAlbum || showArtist || showDate) {
                    name += " (";
                    if (showAlbum) {
                        name += album;
                        if (showArtist) {
                            name += ", " + artist;
                        }
                        if (showDate) {
                            // The date string is parsed and then formatted as an abbreviated date
                            // for the device locale.
                            Date parsedDate = DateParser.parse(date);
                            name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (showArtist) {
                        name += artist;
                        if (showDate) {
                            Date parsedDate = DateParser.parse(date);
                            name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (showDate) {
                            Date parsedDate = DateParser.parse(date);
                            name += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    name += " ";
                }
                name += item.url;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    name = item.url;
                }
            }
        }

        name = getString(R.string.listening_to, name);
        return name;
    }

}
