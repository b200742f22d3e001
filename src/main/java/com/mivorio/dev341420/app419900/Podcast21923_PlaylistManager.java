/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in the volatile
 * field and in private SharedPreferences, so the static helpers can query progress from any
 * component through getStatus. A static currentPlaylist carries data between requests: a
 * successful load or expand sets it, and a later expand or save reads it. Cancel requests are
 * handled on the main thread in onStartCommand. They mark the shared loader and expander as
 * cancelled, and the worker checks those flags after each step.
 */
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

public class Podcast21923_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action names, but ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent through the local broadcast manager with CATEGORY_DEFAULT. These
     * names and the action names share the prefix returned by getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Podcast21923 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * PREF_STATUS holds PlaylistStatus.name() in this preferences file, and getStatus parses it
     * back with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save. onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true by a cancel and never reset in this class. Every later load or expand handled by
     * the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance for as long as the process lives. It is
     * also reachable through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * The string names the worker thread. UNKNOWN is set only in memory, and the persisted status
     * is left as it was.
     */
    public Podcast21923_PlaylistManager() {
        super("Podcast21923_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent. A max age of 0 makes loadPlaylist accept a stored playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);

        intent.setClass(context, Podcast21923_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passes. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. On a cancel it
     * sets nothing, so the caller's LOADING status remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before load() runs, so the time spent reading is not counted
                // toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel or failure null is returned. A failure sets ERROR_LOADING; the caller
                // checks the cancellation flags.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 5000 ms before now, age is
                    // 5000, so the result is FRESH. A timestamp later than now gives a negative
                    // age, so the result is STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller sets currentPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught before the
                // general IOException clause.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance, even after the
     * service has stopped. valueOf throws IllegalArgumentException if the stored text is not an
     * enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
     * Otherwise a loader wraps the playlist and writes it. Because the wrapper is stored in
     * this.loader, a cancel during the save targets it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Always updates both the field and the preferences, so broadcasts and the static queries
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before the next
     * step runs. Its boolean result is not checked.
     */
    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers set the failure status before calling
     * this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify anyone listening for errors.
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers read the persisted status and do not ask a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called on the initial creation of this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress is allowed
        // to finish. A pending or running expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time here, so requests never overlap on this
        // worker.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // from LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Podcast21923_PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to one day. Intents from createLoadIntent always
                // carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(Podcast21923_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Try loading the current playlist.
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // A cancelled load also returns null, so cancellation is tested first;
                    // otherwise it would be reported as PLAYLIST_NOT_LOADED. An expander cancelled
                    // earlier in this instance also marks the load as cancelled.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Notify anyone listening that there's no playlist.
                        Intent notFoundIntent = new Intent();

                        // The status extra reports why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        notFoundIntent.setAction(Podcast21923_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notFoundIntent.putExtra(Podcast21923_PlaylistManager.EXTRA_STATUS, this.status.name());
                        notFoundIntent.putExtra(Podcast21923_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notFoundIntent);
                    } else {
                        // Notify anyone listening that we have a playlist.
                        if (playlist != null) {
                            Intent loadIntent = new Intent();

                            loadIntent.setAction(Podcast21923_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            Podcast21923_PlaylistManager.setCurrentPlaylist(playlist);

                            loadIntent.putExtra(Podcast21923_PlaylistManager.EXTRA_FILENAME, filename);
                            loadIntent.putExtra(Podcast21923_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, so isExpanding and the other helpers report it while the resources
                // are read.
                this.setStatus(PlaylistStatus.EXPANDING);

                playlist = Podcast21923_PlaylistManager.getCurrentPlaylist();
                // Keeps the pre-expansion playlist, because playlist is reassigned to the built
                // result. AudioService receives this source.
                final Playlist sourcePlaylist = playlist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Try expanding the current playlist.
                    final int filesResId = intent.getIntExtra(Podcast21923_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Podcast21923_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Podcast21923_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Podcast21923_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Podcast21923_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast21923_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // A cancel that arrived earlier ends the request before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);

                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            // The expander gets the source's id and name, and the lines below copy
                            // author, image, description and link, so the built playlist keeps
                            // that metadata.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (this.expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                this.expander.link = playlist.link;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }

                    // Cancellation is tested before the result, since a cancelled expansion may
                    // still have built a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the source playlist, not the expanded one, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Notify anyone listening that we've expanded the playlist.
                        if (playlist != null) {
                            Intent expandIntent = new Intent();

                            expandIntent.setAction(Podcast21923_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers read the expanded
                            // playlist.
                            Podcast21923_PlaylistManager.setCurrentPlaylist(playlist);

                            expandIntent.putExtra(Podcast21923_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // Saving starts only after PLAYLIST_EXPANDED is sent, and the status then
                        // moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            this.savePlaylist(playlist, filename);
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If there is no current playlist, it reports
                // ERROR_SAVING instead.
                this.setStatus(PlaylistStatus.SAVING);

                playlist = Podcast21923_PlaylistManager.getCurrentPlaylist();

                final String filename = intent.getStringExtra(Podcast21923_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action immediately, before queued work runs: flags the service as
     * cancelled, cancels any running load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running. The super call still queues the cancel intent, and onHandleIntent
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service runs onDestroy, which cancels any pending expansion.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
