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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. Status
 * is persisted to SharedPreferences for the static getters, and results go out as local
 * broadcasts.
 */
public class Audio111865_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by all instances and outlives the service. It is replaced by a
	 * successful LOAD or EXPAND, or by setPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile com.mivorio.dev341420.app419900.Playlist.PlaylistLoader store;
	private volatile com.mivorio.dev341420.app419900.Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;

	public Audio111865_PlaylistManager()
	{
		super("Audio111865_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.LOAD", null, context, Audio111865_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist. The stored playlist is then
		// accepted whatever its timestamp.
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String s, long l)
	{
		store = new com.mivorio.dev341420.app419900.Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (store != null)
		{
			PlaylistStatus failure;
			try
			{
				long now = System.currentTimeMillis();
				store.load(this, s);
				// A cancelled or failed store yields null, a failed one with ERROR_LOADING. The
				// caller checks for cancellation itself.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long age = now - store.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (l > 0L && (age < 0L || age > l))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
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
			catch (FileNotFoundException filenotfoundexception)
			{
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = wrapper.getSharedPreferences("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager", 0);
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException.
		return sharedpreferences != null && sharedpreferences.contains("STATUS")
				? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : result;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String s)
	{
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new com.mivorio.dev341420.app419900.Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(s);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(s, null);
	}

	/**
	 * The field and the persisted copy are updated together. Broadcasts report the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String s)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", s);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
		{
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", s);
		}
		if (s1 != null)
		{
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", s1);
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
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus current = getStatus(wrapper);
		// EXPANDING counts here as well as in isLoading, because an EXPAND intent can end with a
		// save.
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String s = intent.getAction();
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.LOAD".equals(s))
		{
			setStatus(PlaylistStatus.LOADING);
			String s1 = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
			// This default applies only when the extra is absent. createLoadIntent always sets it.
			long l = intent.getLongExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if (s1 == null || "".equals(s1))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(s1, null);
				return;
			}
			Playlist playlist = loadPlaylist(s1, l);
			// Cancellation is checked after loading and overrides a loaded result. That playlist
			// is discarded.
			if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(s1, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist;
					intent1.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", s1);
					intent1.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent1);
				}
				return;
			} else
			{
				Intent intent2 = new Intent();
				intent2.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory("android.intent.category.DEFAULT");
				// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				intent2.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
				intent2.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", s1);
				broadcastManager.sendBroadcast(intent2);
				return;
			}
		} else
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.EXPAND".equals(s))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist from the last LOAD or setPlaylist. If there is none,
			// the error broadcast carries no id.
			Playlist playlist1 = currentPlaylist;
			if (playlist1 != null)
			{
				String s2 = playlist1.id;
				// Missing resource ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int i = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", 0);
				int j = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", 0);
				int k = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int l1 = intent.getIntExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String s3 = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
				boolean flag = false;
				// Save-after-expand is read only when FILENAME is not empty. A null filename
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(s3))
				{
					flag = intent.getBooleanExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				Playlist expanded;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist1.id);
					expanded = null;
					return;
				} else
				if (playlist1 != null)
				{
					Resources resources = getResources();
					expanded = null;
					if (resources != null)
					{
						expander = new com.mivorio.dev341420.app419900.Playlist.PlaylistExpander(playlist1.id, playlist1.name);
						expanded = null;
						if (expander != null)
						{
							String as[] = resources.getStringArray(i);
							String as1[] = resources.getStringArray(j);
							String as2[] = resources.getStringArray(k);
							String as3[] = resources.getStringArray(l1);
							expander.author = playlist1.author;
							expander.description = playlist1.description;
							expander.imageUrl = playlist1.imageUrl;
							expander.link = playlist1.link;
							expanded = expander.expand(as, as1, as2, as3).build();
						}
					}
				} else
				{
					expanded = null;
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, s2);
					return;
				}
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist, and currentPlaylist is
					// replaced by the expanded one below.
					AudioService.onPlaylistExpanded(playlist1);
					if (expanded != null)
					{
						Intent intent3 = new Intent();
						intent3.setAction("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent3.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expanded;
						intent3.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(intent3);
					}
					if (flag)
					{
						savePlaylist(expanded, s3);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, s2);
					return;
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
		} else
		if ("com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.SAVE".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME"));
			return;
		} else
		{
			"com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.CANCEL".equals(s);
			return;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before any onHandleIntent call sends a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the store is left alone. Otherwise an unfinished load or save is
		// marked cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
		{
			store.state = com.mivorio.dev341420.app419900.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// CANCEL is acted on here on the main thread, because intents queued for onHandleIntent
		// wait behind the running one. The intent is still passed on, and onHandleIntent then
		// ignores it.
		if (intent != null && "com.mivorio.dev341420.app419900.Audio111865.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				store.state = com.mivorio.dev341420.app419900.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}
}
