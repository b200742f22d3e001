/*
 * Runs playlist loading, expansion and saving as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome through local broadcasts. A load reads a file through
 * a PlaylistLoader and rejects it if it is older than a maximum age. An expand builds a new
 * playlist from the static current playlist plus four string-array resources, and can save the
 * result. Both publish their result as the static current playlist, which later expand and save
 * intents read. Every state change goes through setStatus, which also writes it to
 * SharedPreferences so the static status queries work without a service instance.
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

public class Audio136689_PlaylistManager extends IntentService
{
    // Constants
	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app419900.Audio136689.PlaylistManager.";
	/**
	 * Extra keys use a prefix without the Audio136689 segment, so they cannot be built from
	 * getNamePrefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app419900.PlaylistManager.extra.";
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always sets one.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;		// 24 hours
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev341420.app419900.Audio136689.PlaylistManager";
	private static final String STATUS_TAG = "STATUS";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The worker thread writes these fields and the main thread reads them in onStartCommand and
	 * onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Only a cancel intent sets this, and nothing shown sets it back to false for this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each short-lived service instance and other classes can
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Rejects a null or empty filename or a null playlist with ERROR_SAVING, and otherwise ends in
	 * SAVED plus a saved broadcast, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if (filename == null || "".equals(filename) || playlist == null)
	    {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;
	    }
	    
	    setStatus(PlaylistStatus.SAVING);
	    // Kept in the shared field so onDestroy can see the save, and it skips cancelling while
	    // status is SAVING.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null)
	    {
	        return;
	    }
	    
	    try
	    {
	        loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
	        return;
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	// Constructors
	public Audio136689_PlaylistManager()
	{
		super("Audio136689_PlaylistManager");
	}
	
	// Methods
	
	// Builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename)
	{
		// Naming this class makes the intent explicit, so the action reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio136689_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// Zero disables the age test, because loadPlaylist checks age only when the maximum is
		// above zero.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Every broadcast action starts with this prefix, so receivers can filter on it.
	 */
	public static String getNamePrefix()
	{
		return ACTION_PREFIX;
	}
	
	// The local broadcaster is initialized on create
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a running load (don't do this if we are saving), and stop a running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			// loadPlaylist checks isCancelled after load returns, so this state makes it give up
			// without a playlist.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		// Now call the parent implementation
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Written first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked before the result, so a cancel that arrives during the load gives
			// CANCELLED_LOADING even when a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				// Broadcast back that the loading has finished
				if (playlist != null)
				{
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio136689_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    Audio136689_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Broadcast back loading has not finished
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio136689_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries why loading stopped, such as STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(STATUS_EXTRA, status.name());
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist expandedPlaylist = null;
			boolean saveAfterExpanding = false;
			// Copied to a local so a later setCurrentPlaylist cannot change the playlist partway
			// through this expansion.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null)
			{
				playlistId = playlistToExpand.id;
				// All four ids are needed; the default 0 names no resource, so getStringArray
				// cannot load it.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes the empty-string test. With the flag set, savePlaylist
				// then rejects it and ends in ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field so a cancel or onDestroy on the main thread can stop
						// the expansion.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null)
						{
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
                            
							expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				// A cancel during expand() wins over any playlist it built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio136689_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving changes status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, and sends its own broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
			}
			// Reached when no current playlist existed, resources were null, or nothing was built.
			// In the first case the error carries no playlist id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current when this intent is handled, so load or expand intents
			// queued earlier change what is written.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			return;
		}
		
		// Cancelling is handled in onStartCommand
		if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do, because the cancel already took effect on arrival.
			return;
		}
	}
	
	// The startService method call causes the onStartCommand method to be called, 
	// and it calls the onHandleIntent method
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// If the action is Cancel Playlist Loading or Expanding, then stop everything
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancelling works at once instead of waiting behind queued work.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try
		{
			// Read before the load, so the age is measured from the start of the load.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel without a failure returns null and leaves status LOADING; the caller's
			// cancellation check then reports it.
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago is
			// STALE. A timestamp later than now gives a negative age and is STALE too.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				// file is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// This handler must come before the IOException one, because FileNotFoundException is
			// its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void saveStatus(String tag, PlaylistStatus newStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(tag, newStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// Held in memory for broadcasts and onDestroy, and persisted for the static readers.
		status = newStatus;
		saveStatus(STATUS_TAG, status);
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_TAG))
			{
				// Gives UNKNOWN when no status was ever written. valueOf needs the stored text to
				// be an exact constant name, which setStatus always writes.
				returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so each caller sets the failure status just before calling.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Not synchronized; written from the worker thread and read from any caller.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// Reads the last persisted value, so it does not by itself show whether the service is
		// running.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
