/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action, and each phase is recorded by setStatus, which keeps the value in a volatile field and
 * also commits it to private shared preferences so the static readStatus helpers can check
 * progress from any component. A loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE requests read. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader and expander so the worker reports a cancelled status instead of
 * a result.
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

public class Audio112282_PlaylistManager extends IntentService {

	//----------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------

	private static final String ACTION_PREFIX = 
			"com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.";

	// Extras use a prefix without the "Audio112282." part
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev341420.app419900.PlaylistManager.";

	/**
	 * Preference file holding only the persisted status under PREF_KEY_STATUS, shared by the
	 * service instance and the static status helpers.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev341420.app419900.Audio112282.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	// Intent Actions
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// Intent Extras
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	//----------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so they must run after the matching setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * set, the next load or expand in this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives a single service instance; EXPAND and SAVE work on whatever
	 * was last loaded, expanded or set here, and do nothing useful while it is null.
	 */
	private static Playlist currentPlaylist;

	//----------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------

    public Audio112282_PlaylistManager() {
        super("Audio112282_PlaylistManager");
    }

	/**
	 * Receivers can build the broadcast actions from this, for example prefix plus
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//----------------------------------------------------------------------
	// Intent Creation Methods
	//----------------------------------------------------------------------

	static Intent createLoadIntent(Context context, 
			String filename) {
		Intent result = new Intent(ACTION_LOAD, null,
				context, Audio112282_PlaylistManager.class);
		result.putExtra(Audio112282_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
		// intent is accepted however old it is; the one-day default in onHandleIntent applies only
		// when this extra is absent.
		result.putExtra(Audio112282_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	//----------------------------------------------------------------------
	// Get/Set Methods
	//----------------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//----------------------------------------------------------------------
	// Status Methods
	//----------------------------------------------------------------------

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Without a stored value the result is UNKNOWN; a stored name that no longer matches an
		// enum constant makes valueOf throw IllegalArgumentException, so renaming constants
		// affects saved values.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null  && settings.contains(PREF_KEY_STATUS)) {
			String name = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	/**
	 * Reads the persisted value, not the field, so it works without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------
	// Loader
	//----------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load cannot push the computed age
				// past the limit.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING, and
				// the caller checks cancellation afterwards.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a file stamped two days
					// earlier, age is 172,800,000, which exceeds the limit, so the result stays
					// null with STALE; a timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {						
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only this branch returns a playlist; in every other path the caller gets
						// null and reads the reason from status.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					// A cancelled load sets no status here and leaves LOADING in place until
					// onHandleIntent sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	//----------------------------------------------------------------------
	// Saver
	//----------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename) {		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a new loader stored in the shared field, so onStartCommand and
			// onDestroy can see its state while it is writing.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from reaching the error path below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first and then persists the value with a synchronous commit, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_KEY_STATUS, value);
	}

	//----------------------------------------------------------------------
	// Broadcast
	//----------------------------------------------------------------------

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_PREFIX + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which tells receivers which operation failed or was
		// cancelled.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	//----------------------------------------------------------------------
	// Events
	//----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every outcome is reported through this
		// manager.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// A loader that is saving is left alone so that tearing down the service does not mark an
		// in-progress write as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = 
					intent.getLongExtra(Audio112282_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel request is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist on PLAYLIST_LOADED get this playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
            		// Each id names a string array resource; the four arrays are handed together
            		// to the expander with the playlist's metadata.
            		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving after expansion needs both the flag and a non-empty filename; a null
            		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            		boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before the work started ends the request without
					// building an expander.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
		        				String[] files = resources.getStringArray(filesId);
	        					String[] titles = resources.getStringArray(titlesId);
	        					String[] descriptions = resources.getStringArray(descriptionsId);
	        					String[] trackTypes = resources.getStringArray(trackTypesId);

	        					// Metadata is copied from the current playlist so the expanded
	        					// playlist keeps its description, image, author and link.
	        					expander.description = playlist.description;
	        					expander.imageUrl = playlist.imageUrl;
	        					expander.author = playlist.author;
	        					expander.link = playlist.link;
	        					expandedPlaylist = expander.expand(files, titles, 
				        			descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation checked after expansion takes priority over a built result,
					// mirroring the load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before broadcasting, so receivers and
							// a later SAVE see the expanded version.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(result);
						}
		        		// Runs after the EXPANDED broadcast, so a save moves the status on to
		        		// SAVING and then SAVED or ERROR_SAVING.
		        		if (save) {
		        			savePlaylist(expandedPlaylist, filename);
		        		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
            } else if (ACTION_SAVE.equals(action)) {
        		// SAVING is set here as well as inside savePlaylist, and a null current playlist
        		// still ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(getCurrentPlaylist(),
        			intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Intercept the cancel request before onHandleIntent, which is blocked
		//   while the loading logic is running.
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy, so this is
			// the only place a cancel can reach the running work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the queue drains; the cancel intent is still queued by
				// the super call and does nothing in onHandleIntent.
				stopSelf();
			}
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
