package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background. The status of these actions is kept in
 * the shared preferences and broadcast as they progress.
 */
public class Podcast21922_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Bundle Keys for extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app419900.PlaylistManager.extra.";
	// Parameter to ACTION_LOAD
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Status (PlaylistStatus) for BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// Parameter ids to ACTION_EXPAND
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	// Playlist ID for BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Shared Prefs file
	private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager";
	
	// Shared Prefs keys
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand() and onDestroy() read it on the main thread while
	 * onHandleIntent() writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty. LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist; 
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
	 * class clears it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Helper to create an Intent which, when handed off to a Context's startService(), will load
	 * the playlist specified, whatever its age.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Podcast21922_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist(). Without this extra, onHandleIntent()
		// uses a one-day limit instead.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist, optionally constrained by when it was written to disk compared to the
	 * system clock. A maximum age of zero or less means any age is accepted.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist playlist = null;
		PlaylistStatus newStatus;
		try {
			// Taken before the load starts, so time spent loading does not count toward the age.
			// Example: now 100000, timestamp 40000, age 60000; with a limit of 50000 the playlist
			// is STALE.
			long now = System.currentTimeMillis();
			loader.load (this, filename);
			// A cancelled or failed load returns null; a failed one sets ERROR_LOADING, a
			// cancelled one is reported by the caller.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A negative age means the file's timestamp is ahead of the clock. It counts as
				// stale only when a limit is set.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus (PlaylistStatus.STALE);
					// Returns null with status STALE, so the caller broadcasts NOT_LOADED carrying
					// STALE.
					return playlist;
				}
				playlist = loader.getPlaylist (this);
				setStatus (PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded (playlist);
			}
			else if (loader.hasFailed()) {
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus (newStatus);
		return playlist;
	}

	/**
	 * Helper to read the status from the shared prefs file. Returns UNKNOWN if no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus answer = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains (PREF_STATUS)) {
				// valueOf() throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				answer = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS,
						PlaylistStatus.UNKNOWN.name ()));
			}
		}
		return answer;
	}

	/**
	 * Get the prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * Setter for current playlist.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Podcast21922_PlaylistManager () {
		super ("Podcast21922_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy () {
		// Any loader in progress should be shut down, unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Any expander in progress should also be shut down ...
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy ();
	}
	
	
	/**
	 * Load, expand or save a playlist, as the Intent's action says.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD
			if (ACTION_LOAD.equals (action)) {
				// Set before the filename is checked, so readers of the prefs see LOADING at once.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// With a null filename the error broadcast carries no filename extra.
				if (filename == null || "".equals (filename)) {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else {
					Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
					// Any of three signals counts as a cancel: the service flag, the loader, or an
					// expander left from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							// Let any waiting activities know the playlist is ready
							broadcastPlaylistLoaded (playlist, filename);
						}
						else {
							broadcastPlaylistNotLoaded (filename);
						}
					}
					else {
						// Cancelled: either the service was stopped or the loader was cancelled
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
			}
			// EXPAND
			else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND needs a playlist that was set earlier by a LOAD or by
				// setCurrentPlaylist().
				final Playlist playlist = Podcast21922_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
				else {
					final String playlistId = playlist.id;
					// A missing id extra gives 0, and getStringArray() rejects 0 with
					// Resources.NotFoundException. That exception is not caught here.
					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist() then sets ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals (filename) &&
							intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = this.getResources ();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
								if (expander != null) {
									String files[] = resources.getStringArray (filesResId);
									String titles[] = resources.getStringArray (titlesResId);
									String descriptions[] = resources.getStringArray (descriptionsResId);
									String trackTypes[] = resources.getStringArray (trackTypesResId);
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									expandedPlaylist = expander.expand (files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancel takes precedence, even if the expansion produced a result.
					if (expander != null && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus (PlaylistStatus.EXPANDED);
							// Load into the AudioService
							AudioService.onPlaylistExpanded (playlist);
							
							broadcastPlaylistExpanded (expandedPlaylist);
							if (saveAfterExpanding) {
								// Runs on the same worker thread after the broadcast, so the
								// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist (expandedPlaylist, filename);
							}
						}
						else {
							setStatus (PlaylistStatus.ERROR_EXPANDING);
							broadcastError (null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals (action)) {
				// Saves currentPlaylist. If none is set, savePlaylist() reports ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (Podcast21922_PlaylistManager.currentPlaylist,
						intent.getStringExtra (EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals (action)) {
				// Cancelling is handled in onStartCommand()
			}
		}		
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand() runs on the main thread before the intent is queued. That lets a
			// cancel reach a load or expansion that is already running on the worker thread.
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super must still be called so the IntentService queues the intent. A queued CANCEL does
		// nothing in onHandleIntent().
		return super.onStartCommand (intent, flags, startId);
	}

	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals (filename)) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
		else {
			setStatus (PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy() and CANCEL act on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (filename, null);
				}
			}
		}
	}

	// Call this to update internal state and make sure the new value goes into the shared prefs file
	private void setStatus (PlaylistStatus newStatus) {
		// Also persisted so other components can read it through readStatus() without binding to
		// the service.
		status = newStatus;
		saveStatus (PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Updated before sending, so receivers calling getCurrentPlaylist() get this playlist.
		Podcast21922_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast (intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// Carries the reason, for example STALE or NOT_FOUND.
		intent.putExtra (EXTRA_STATUS, status.name());
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast (intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast (intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		Podcast21922_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast (intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent ();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast (intent);
	}

	// Shared Prefs handling etc

    /**
     * Helper method to write a PlaylistStatus object to the shared preferences. 
     */
    private void saveStatus (String key, PlaylistStatus value) {

		// Use app-specific SharedPreferences to store the status
		SharedPreferences prefs = getSharedPreferences (SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString (key, value.name());
				// commit() writes synchronously, so the status is on disk before the broadcast
				// that follows. apply() would not guarantee this.
				editor.commit();
			}				
		}

    }

	/**
	 * Getter for current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the stored status says a playlist is being loaded or expanded.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		// Returns true for EXPANDING as well as for LOADING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the stored status says a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
