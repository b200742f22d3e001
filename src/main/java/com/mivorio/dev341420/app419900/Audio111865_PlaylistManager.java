/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND and SAVE intents. A CANCEL intent is acted on in onStartCommand on the main thread, so it
 * can reach an operation already running. Progress is kept in the status field and written to
 * SharedPreferences under "STATUS", where the static query methods read it without a service
 * instance. Results go out as local broadcasts, and the loaded or expanded playlist is held in the
 * static currentPlaylist. EXPAND and SAVE work from that playlist, so a LOAD or setPlaylist call
 * must come first.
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

public class Audio111865_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives each service instance; it is replaced on a successful load or
	 * expansion and by setPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
	 * the write visible across threads.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each operation, so a cancel reaches the loader or expander that is currently
	 * running.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The last status that was set; error and not-loaded broadcasts copy it into their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status;

	public Audio111865_PlaylistManager()
	{
		super("Audio111865_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, because only positive ages are
	 * checked; an intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.LOAD", null, context, Audio111865_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null)
		{
			PlaylistStatus failure;
			try
			{
				// Captured before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed store yields null, a failed one with ERROR_LOADING. The
				// caller checks for cancellation itself.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long age = now - store.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						// Example: maxAgeMillis of one day and a playlist 25 hours old give STALE
						// and a null result, and the playlist is never read from the store.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told about the playlist before this method returns and
					// before any broadcast goes out.
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
				if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING;
				// both paths return null.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager", Context.MODE_PRIVATE);
		return prefs != null && prefs.contains("STATUS")
				? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast, and so does an IOException; only a successful save returns early with the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Keeps the field and the stored value in step, so getStatus from another component sees each
	 * transition.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the current field, so setStatus must run first; filename and playlist
	 * id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
			// Intents built without this extra get a one-day limit.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load and wins over any result, whether it came
			// from the flag or from the loader's or expander's state.
			if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist from the last load or setPlaylist; with none,
			// ERROR_EXPANDING is broadcast with no ids.
			Playlist playlist = currentPlaylist;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Saving after expansion is read only when the filename is not empty.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expanded;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					expanded = null;
					return;
				} else
				if (playlist != null)
				{
					Resources resources = getResources();
					expanded = null;
					if (resources != null)
					{
						// The expander copies the id, name and metadata from the current playlist,
						// so the expanded playlist keeps them, and the four resource arrays supply
						// its tracks.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						expanded = null;
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} else
				{
					expanded = null;
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers get the expanded playlist
						// from getPlaylist.
						currentPlaylist = expanded;
						broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding)
					{
						// The save runs on the same worker thread, moving the status through
						// SAVING to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
		} else
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME"));
			return;
		} else
		{
			"com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.CANCEL".equals(action);
			return;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a running load or expansion
		// sees the cancel. The intent is still passed on, reaching onHandleIntent, where CANCEL
		// does nothing.
		if (intent != null && "com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
