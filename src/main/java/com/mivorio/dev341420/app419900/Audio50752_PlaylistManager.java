/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences file. Other components can then check
 * progress through the static readStatus helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist. Expanding and saving read that field, so a load or a setCurrentPlaylist call
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread, where it flags
 * the loader and expander the worker is using.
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

public class Audio50752_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The product is 86,400,000 ms, one day, and it fits in int arithmetic. It applies only when a
	 * LOAD intent lacks the max-age extra. createLoadIntent always sets 0, which loadPlaylist
	 * treats as no age limit.
	 */
	private static final long kDefaultMaxAgeMillis = 24 * 3600 * 1000;

	private LocalBroadcastManager _broadcastManager;
	/**
	 * Static, because an IntentService stops itself once its queue is empty, so instance fields do
	 * not survive between jobs. This field is what carries the playlist from a LOAD to a later
	 * EXPAND or SAVE.
	 */
	private static Playlist _currentPlaylist;
	/**
	 * Volatile because these fields are written on the worker thread and read on the main thread
	 * by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	/**
	 * Once set it stays true for this service instance, so every later queued job is treated as
	 * cancelled. A new instance starts at false.
	 */
	private volatile boolean _cancelled = false;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
									null,
									context,
									Audio50752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, so a saved playlist is accepted
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes, so the answer is the last status
	 * written by any instance, even after the service has stopped. A missing key gives UNKNOWN. A
	 * stored string that names no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev341420.app419900.Audio50752.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String retStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retValue = PlaylistStatus.valueOf(retStr);
			}
		}
		return retValue;
	}

	// Checks whether the playlist manager is currently expanding a Playlist in the background.
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				   (status == PlaylistStatus.EXPANDING);
	}

	public Audio50752_PlaylistManager() {
		super("Audio50752_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, a saving loader is left running. Otherwise a loader that is
		// loading or saving is marked CANCELLED. The expander is cancelled in either case.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null) {
				if (_loader.isLoading() || _loader.isSaving()) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isRunning() || _expander.isPending()) {
				_expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, kDefaultMaxAgeMillis);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist returned just as a
					// CANCEL arrives is discarded rather than broadcast.
					if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						handlePlaylistLoaded(filename, playlist);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when no playlist came back. The status sent is whatever loadPlaylist
				// left: STALE, NOT_FOUND or ERROR_LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, _status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				_broadcastManager.sendBroadcast(broadcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist plToExpand = getCurrentPlaylist();
				if (plToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = plToExpand.id;
				boolean saveAfterExpanding = false;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename, "".equals(null) is false, so the save flag is still read.
				// savePlaylist later rejects the null and broadcasts ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plToExpand.id);
					return;
				} else if (plToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						_expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
						if (_expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Set values from the playlist we've already loaded
							_expander.description = plToExpand.description;
							_expander.imageUrl = plToExpand.imageUrl;
							_expander.author = plToExpand.author;
							_expander.link = plToExpand.link;
							// Use those as seeds to expand the list
							expandedPlaylist = _expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL or onDestroy can stop the expander mid-run. Checking this before the
				// null result means the broadcast says CANCELLED_EXPANDING rather than
				// ERROR_EXPANDING.
				if ((_expander != null) && _expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(plToExpand);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed or cancelled
					// expansion leaves the previously loaded playlist in place.
					_currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					_broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so listeners see EXPANDED before the
				// SAVED or ERROR broadcast for the same job.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds. If nothing has been loaded or set,
				// savePlaylist receives null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist currentPlaylist = getCurrentPlaylist();
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// during the running job instead of waiting behind it. The intent still reaches super
			// and is queued, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			try {
				// The time is taken before loading, and the loader's timestamp is read after load
				// fills it in.
				long currentTime = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					// Example: with the default one-day limit and a file stamped two hours
					// earlier, elapsed is 7,200,000, which is within range, so the result is
					// FRESH. A timestamp in the future gives a negative elapsed value, which
					// counts as STALE.
					long elapsedTime = currentTime - _loader.timestamp;
					if (maxAgeMillis > 0) {
						if (elapsedTime >= 0 && elapsedTime <= maxAgeMillis) {
							playlist = _loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						playlist = _loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (_loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void handlePlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			_currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			_broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * @param filename name of file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing _loader means a CANCEL or onDestroy arriving now acts on this saving
			// loader.
			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader != null) {
				try {
					_loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached either when the input was rejected or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field supplies the status name that the broadcasts carry. The preferences copy is what
	 * readStatus sees from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		_broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which failure occurred. The filename and playlist id
		// are added only when known.
		broadcast.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app419900.Audio50752.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously. That is acceptable here because setStatus is only
				// called from the worker thread.
				editor.commit();
			}
		}		
	}

	/**
	 * The prefix of this manager's action and broadcast names: the preferences file name plus a
	 * trailing dot.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev341420.app419900.Audio50752.PlaylistManager.";
	}
}
