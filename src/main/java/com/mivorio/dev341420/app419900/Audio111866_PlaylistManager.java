package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist management requests.
 */
public class Audio111866_PlaylistManager extends IntentService {
    // Loads a playlist from a file
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.action.LOAD";
    // Expands a playlist from string arrays
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.action.EXPAND";
    // Saves a playlist to a file
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.action.SAVE";
    // Cancels all playlist processing
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.action.CANCEL";
    // Filename of the playlist file
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME";
    // Resource ID for the playlist file data array
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID";
    // Resource ID for the playlist title data array
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID";
    // Resource ID for the playlist description data array
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Resource ID for the playlist track type data array
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Boolean indicating whether to save a playlist after expanding it from string arrays
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Maximum age in milliseconds from when the playlist was saved
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Status name - actually the name of a PlaylistStatus enum
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS";
    /**
     * In broadcastError this extra carries the playlistId argument.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID";
    // Number of milliseconds in one day
    private static final long ONE_DAY = 86400000L;
    // Shared preferences for persisting current status
    static final String PREFS_NAME = "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager";
    /**
     * Key under PREFS_NAME holding a PlaylistStatus name; readStatus parses it with valueOf, so
     * only enum names may be written here.
     */
    static final String PREF_STATUS = "STATUS";
    // Currently active playlist
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reference to the broadcast manager
    private LocalBroadcastManager broadcaster;
    // Reference to the playlist loader object
    private volatile Playlist.PlaylistLoader store;
    // Reference to the playlist expander object
    private volatile Playlist.PlaylistExpander expander;
    // Boolean indicating whether any playlist operation has been cancelled
    private volatile boolean cancelled;

    public Audio111866_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio111866_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action Load with the given
     * parameters. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String id) {
        Intent intent = new Intent(context, Audio111866_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, id);
        // 0 = no max age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed load, a stale playlist, a missing file or an IO error.
     * A cancelled load sets no status (the caller reports it); a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String id, long maxAgeMs) {
        Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it.
        store = new Playlist.PlaylistLoader();
        if(store != null) {
            try {
                // Taken before the load, so time spent loading doesn't count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, id);
                if(!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // maxAgeMs <= 0 turns the check off. With one day (86400000) and a save 2
                    // hours ago, age 7200000 passes. A timestamp in the future gives a negative
                    // age, which counts as stale.
                    if(maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from the static preferences store, or returns {@link PlaylistStatus#UNKNOWN} if
     * it's not found
     *
     * @param ctx The context to create the SharedPreferences in
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // valueOf throws IllegalArgumentException if the stored string is
        // not an enum name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename saves nothing, sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store, so a later cancel targets this save.
            store = new Playlist.PlaylistLoader(playlist);
            if(store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step. The static status checks read only the
     * preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Broadcast success
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Post the broadcast
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so call setStatus first. Null arguments are
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Post the broadcast
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they need no service instance. If the process dies
     * mid-task, the last stored value stays.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're not saving a playlist, attempt to stop it parsing/loading
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left running; only parsing or loading is stopped.
            if (store != null) {
                if(store.isLoading()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // If we're expanding a playlist, attempt to stop it expanding
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        // Allow super to do it's job
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // ONE_DAY applies only when the extra is absent; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if(filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result. The expander field may still hold one
                    // from an earlier expand request.
                    if(cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(result != null) {
                            if(result != null) {
                                // Broadcast a playlist loaded event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                // Post the broadcast
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast a playlist NOT loaded event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Post the broadcast
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist, so a load must have finished first; otherwise
                // ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    // Unique ID of the playlist
                    String playlistId = playlist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four must be supplied.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String optionalSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(optionalSaveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            Resources resources = getResources();
                            if(resources != null) {
                                // Kept in the field so a cancel can reach it during expand().
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(expander != null) {
                                    String[] files = resources.getStringArray(filesRes);
                                    String[] titles = resources.getStringArray(titlesRes);
                                    String[] descriptions = resources.getStringArray(descriptionsRes);
                                    String[] trackTypes = resources.getStringArray(trackTypesRes);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // Playlist metadata comes from the source; tracks come from
                                    // the resource arrays.
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.link = playlist.link;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked after expand() returns, since a cancel can arrive while it runs.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if(expandedPlaylist != null) {
                                // Broadcast a playlist expanded event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev341420.app419900.Audio111866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                // Post the broadcast
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving follows the expanded broadcast, so receivers get EXPANDED
                            // before SAVING and SAVED.
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, optionalSaveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the current task.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Attempt to stop any parsing/loading/saving
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Attempt to stop any expanding
            if(expander != null) {
                expander.cancel();
            }
            // Stops the service even with intents queued; onDestroy runs and requests not yet
            // started are dropped.
            stopSelf();
        }
        // Queues the intent for onHandleIntent, including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
