/*
 * Loads, expands and saves a Playlist on this IntentService's worker thread, one queued request at
 * a time, without playing anything. It shares the result through the static currentPlaylist field
 * and reports each outcome with a local broadcast. onHandleIntent branches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a new playlist from four string-array resources and may
 * then call savePlaylist, and SAVE writes currentPlaylist. updateStatus keeps each status in a
 * volatile field and commits it to a private preferences file, so other components can read it
 * through getStatus and the is* helpers. CANCEL is handled in onStartCommand on the main thread,
 * which marks the loader and expander held in fields while the worker is using them.
 */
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
 * Helper service to load, save & expand playlist (does not do the actual playback). Distributes
 * the playlist via the currentPlaylist field, and broadcasts events to any receivers; if other
 * components need the actual playlist they should get it from this class.
 */
public class Audio50749_PlaylistManager extends IntentService {

	/**
	 * Action names that onStartCommand and onHandleIntent match to choose a branch.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys: the filename, resource-id, save-flag and max-age keys are read from request
	 * intents, while the status, filename and playlist-id keys are put on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must be
	 * registered in this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.broadcast.ERROR";

	/**
	 * The prefix of this manager's action and broadcast names, hence the trailing dot (the other
	 * managers call it getActionPrefix). The status preferences file is named without the dot.
	 */
	public static String getPrefsName () {
		return "com.mivorio.dev341420.app419900.Audio50749.PlaylistManager.";
	}

	/**
	 * Static, so it outlives each service instance. The LOAD and EXPAND branches replace it only
	 * on success, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist; // shared static instance, for example accessed by AudioService
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The last value passed to updateStatus. It goes into the status extra of error and not-loaded
	 * broadcasts, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are held in fields so that onStartCommand and onDestroy can cancel the running work.
	 * Each load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component. An expand counts as loading.
	 */
	static boolean isLoading (ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, because an expand can end in a save.
	 */
	static boolean isSaving (ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The file name is the prefix without its trailing dot, the same file saveStatus writes. It
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev341420.app419900.Audio50749.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
		}
		return result;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio50749_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio50749_PlaylistManager () {
		super("Audio50749_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// A loader is not cancelled while the status is SAVING, which lets a save that is under
		// way finish its write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled only if it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// mark a load or expand still running in onHandleIntent. The CANCEL intent is still
			// queued afterwards, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoading reports true at once.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing the max age defaults to one day, while createLoadIntent
			// sends 0.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked before the null result. A cancelled load therefore gets
			// CANCELLED_LOADING on BROADCAST_ERROR even if the loader produced a playlist. A
			// cancelled expander left from an earlier expand in this instance also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist == null) {
				// load failed
				Intent broadcast = new Intent();
				// The status extra holds the reason set in loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// loaded successfully
				if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast is sent, so receivers that
					// call getCurrentPlaylist see the new one.
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the shared playlist, so a load or setCurrentPlaylist must come
			// first. Otherwise the result is ERROR_EXPANDING.
			Playlist original = currentPlaylist;
			if (original == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = original.id;
			Playlist expandedPlaylist = null;
			// Each id must name a string-array resource. Resources.getStringArray throws
			// Resources.NotFoundException for 0 or any other missing id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Example: with a null filename and the flag set to true, save is true, and
			// savePlaylist then rejects the null name, broadcasting ERROR_SAVING after
			// PLAYLIST_EXPANDED.
			boolean save = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is stored before use so a CANCEL can reach it mid-expand. It
					// starts from only the id and name, so the other metadata is copied from the
					// original.
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = original.description;
						expander.imageUrl = original.imageUrl;
						expander.author = original.author;
						expander.link = original.link;
						// The four arrays are passed in parallel to expand, and build produces the
						// new playlist.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is told with the original playlist, before currentPlaylist is
				// swapped for the expanded one.
				AudioService.onPlaylistExpanded(original);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save) {
					savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With a null playlist or a null or empty filename, savePlaylist ends in ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}

	}

	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader(); // kept in a field so that onStartCommand can cancel it
		if (loader != null) {

			try {

				// The time is taken before loading, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail leaves the status at LOADING. onHandleIntent
				// then sets CANCELLED_LOADING.
				if ((loader != null && loader.isCancelled()) || (loader != null && loader.hasFailed())) {
					result = null;
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else if (loader != null) {
					long age = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age is over the limit, so the result is STALE and null. A negative
					// age, from a timestamp in the future, is stale too. A max age of 0 or less
					// skips the check.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// Only a fresh load builds the playlist and tells AudioService, and this
						// happens before onHandleIntent publishes it.
						result = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// a missing file is not logged
				updateStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}

		}

		return result;

	}

	private void savePlaylist (Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			updateStatus(PlaylistStatus.SAVING);

			// This replaces any loader from an earlier load, so onDestroy and CANCEL act on the
			// save.
			loader = new Playlist.PlaylistLoader(playlist); // kept in a field so that onStartCommand can cancel it
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// The early return means the error tail runs only for bad input or an IOException.
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; // success
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes synchronously on the worker thread, so getStatus elsewhere sees the value once
	 * this returns.
	 */
	private void updateStatus (PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}

	private void saveStatus (String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app419900.Audio50749.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra names the current status, for example CANCELLED_EXPANDING. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries only the filename, without the playlist id.
	 */
	private void broadcastPlaylistSaved (String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

}
