/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome as a local broadcast and keeping a status both in memory and in SharedPreferences.
 * onHandleIntent dispatches on the action: LOAD runs loadPlaylist and then sends a loaded or
 * not-loaded broadcast; EXPAND builds a new Playlist from four string-array resources and may save
 * it; SAVE writes the current playlist. The static current playlist changes only through
 * setCurrentPlaylist, which the loaded and expanded broadcast helpers call before sending. CANCEL
 * is handled on the main thread in onStartCommand, which flags the shared volatile store and
 * expander that the worker checks after each step.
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

public class Audio112279_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PREFS_NAME = "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before widening to long. This is the
	 * default maximum age when a LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long PLAYLIST_TTL_MS = 24 * 60 * 60 * 1000;	// 24 hours
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio112279_PlaylistManager()
	{
		super("Audio112279_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio112279_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for CANCEL
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancelling happens here rather than in onHandleIntent, because a queued CANCEL would
			// only run after the current load or expand had finished. The worker sees these flags
			// when it next checks them.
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
		
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// Do NOT cancel the loader/saver if the playlist is being saved
		if (status != PlaylistStatus.SAVING)
		{
			// With status SAVING this step is skipped, so a save already in progress is not
			// cancelled; the expander is cancelled either way.
			if (store != null)
			{
				if (store.isLoading() || store.isSaving())
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		String filename;
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the 24-hour limit.
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_TTL_MS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// Any of the three flags counts, and CANCELLED_LOADING replaces whatever status
			// loadPlaylist set.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				// null covers stale, not found, I/O error, and a store that failed. loadPlaylist
				// has already set the status that the broadcast carries.
				if (playlist != null)
				{
					// Loaded in-memory Playlist
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// Not loaded
					sendPlaylistNotLoaded(filename);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expanded = null;
			final Playlist current = getCurrentPlaylist();
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				final String currentPlaylistId = current.id;
				
				// Get the stuff to expand
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off even when the flag is true.
				final boolean saveAfterExpanding = (! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null)
				{
					final Resources resources = getResources();
					if(resources!=null)
					{
						// Kept in the field so that a CANCEL or onDestroy arriving during expand
						// can reach it.
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The new playlist takes its id and name from the constructor and its
							// other metadata from the current one.
							expander.description = current.description;
							expander.imageUrl = current.imageUrl;
							expander.author = current.author;
							expander.link = current.link;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expand is reported as CANCELLED_EXPANDING even if build returned
				// a playlist.
				if (expander != null && expander.isCancelled())
				{
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else
				{
					if (expanded != null)
					{
						// An expanded Playlist is ready
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the pre-expansion playlist, since the broadcast on the
						// next step replaces the current one.
						AudioService.onPlaylistExpanded(current);
						
						// Make the expanded Playlist  the "current" Playlist, telling any interested parties
						broadcastPlaylistExpanded(expanded);
						
						// Save?
						if (saveAfterExpanding)
						{
							// By now the expanded playlist is already current, and savePlaylist
							// reports its own result.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						// Not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The SAVING status set above is what onDestroy checks before cancelling the store.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Does nothing here
		}
	}
	
	public static String getActionPrefix()
	{
		// Shared by the ACTION_ and BROADCAST_ names, but not by the EXTRA_ keys, which lack the
		// Audio112279 segment.
		return "com.mivorio.dev341420.app419900.Audio112279.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reading from preferences lets any component check the state without a live service
		// instance; with no stored key the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			final String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored string always comes from writeStatus via name(), so it maps back to a
			// constant.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist result = null;
		// A fresh store replaces the field each time, so a later CANCEL reaches the loader that is
		// running now.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				final long start = System.currentTimeMillis();
				store.load(this, filename);
				// A store that ends cancelled or failed without throwing returns null; a failed
				// one sets ERROR_LOADING, a cancelled one is reported by the caller.
				if (! (store.isCancelled() || store.hasFailed()))
				{
					// Stale if older than maxAgeMs (when maxAgeMs > 0)
					final long loadedAgeMs = start - store.timestamp;
					if (maxAgeMs > 0 && (loadedAgeMs < 0 || loadedAgeMs > maxAgeMs))
					{
						// Stale (also when < 0, e.g. the system clock has been changed)
						setStatus(PlaylistStatus.STALE);
						// getPlaylist is never called, so the caller receives null and sends the
						// not-loaded broadcast carrying STALE.
						return result;
					}
					
					// Loaded
					result = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the caller's broadcast makes this the current
					// playlist.
					AudioService.onPlaylistLoaded(result);
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A SAVE with no current playlist, or an expand whose filename is null, ends here as
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again because the expand path reaches here without having set SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Make a PlaylistLoader using the Playlist passed in
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) return;
		
		try
		{
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step runs. The in-memory field is what broadcastError and sendPlaylistNotLoaded put
		// in EXTRA_STATUS.
		writeStatus(PREFS_KEY_STATUS, status);
	}
	
	private void writeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		// A null playlist sends nothing and leaves the current playlist as it was.
		if (playlist == null) return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Update our current Playlist
		setCurrentPlaylist(playlist);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this extra names the reason, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		// The filename and id are optional; the expand paths send only the id, and the load and
		// save paths only the filename.
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistExpanded(Playlist expanded)
	{
		if (expanded == null) return;
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Update our current Playlist
		setCurrentPlaylist(expanded);
		
		i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void sendPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// No changes to our current Playlist
		
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

}
