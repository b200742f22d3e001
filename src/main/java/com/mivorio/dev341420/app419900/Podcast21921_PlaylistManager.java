/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can read it through the static getStatus helpers. Results
 * are sent as local broadcasts whose actions start with getActionPrefix. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND uses as its source and SAVE writes
 * out, so both need a prior load or a call to setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which marks the running loader or expander as cancelled and
 * stops the service.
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

public class Podcast21921_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance for as long as the process runs, and the static
	 * getters and setters share it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it, so it
	 * holds for every later intent that this instance handles.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Podcast21921_PlaylistManager() {
		super("Podcast21921_PlaylistManager");
	}
		
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted whatever
	 * its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
	
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, 
	        	context, Podcast21921_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    	return intent;
    }
		
	/**
	 * Returns the playlist only on success, after setting FRESH and notifying AudioService; every
	 * other path returns null with NOT_FOUND, ERROR_LOADING, STALE or an unchanged status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
		        // Taken before the load, so time spent reading the file does not count toward the
		        // playlist's age.
		        long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // Returns null; a failed load sets ERROR_LOADING, a cancelled one is reported by
	            // the caller.
	            if (loader.hasFailed())
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            if (loader.isCancelled() || loader.hasFailed())
	            	return playlist;
	            // For example, a timestamp 30 minutes before now with the default one-day limit
	            // gives an age well under maxAgeMillis and the playlist is used; a timestamp later
	            // than now gives a negative age and counts as STALE.
	            long age = now - loader.timestamp;
	            if (maxAgeMillis > 0) { 
		            if ( (age < 0) || (age > maxAgeMillis) ) {
		            	setStatus(PlaylistStatus.STALE);
		            	return playlist;
		            }
	            }
	            playlist = loader.getPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that putStatus writes, so callers see the status of the
		// most recent step even without a running service.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename or a null playlist fails at once; otherwise the status moves from
	 * SAVING to SAVED, with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING, with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
				
		if (   (playlist == null) 
				|| (filename == null) 
				|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
		}
		
		setStatus(PlaylistStatus.SAVING);
	    
	    // Replaces the loader field, so a CANCEL arriving during the save can mark this save
	    // loader as cancelled.
	    loader = new Playlist.PlaylistLoader(playlist);
	    
	    if (loader != null) {
		    boolean error = false;
		    
		    try {
		    	loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	broadcastSaved(filename);
		    } catch (IOException e) {
		        e.printStackTrace();
		        error = true;
		    }
			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
	    }
	}

	/**
	 * The status is written before any broadcast that follows, so receivers that call getStatus
	 * read the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev341420.app419900.Podcast21921.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling worker thread, unlike apply.
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Sends the current status field, so every caller sets the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value rather than the field, so they work from any
	 * component that holds a context.
	 */
	static boolean isExpanding(ContextWrapper context) {		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				||(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				||(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before any onHandleIntent, so the broadcast helpers can use
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While SAVING, the loader is left untouched so that an unfinished save is not marked
		// cancelled; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
					&&(loader.isLoading() || loader.isSaving()) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
				&&(expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if ((getActionPrefix()+"action.LOAD").equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
		    	// Falls back to one day when the extra is missing; buildLoadIntent always passes
		    	// 0.
		    	long maxAge = intent.getLongExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 
		    			DateUtils.DAY_IN_MILLIS); 
		    	Playlist playlist = null;
		    	if (   (filename != null) 
		    			&&(!"".equals(filename)) ) {
		    		playlist = loadPlaylist(filename, maxAge);
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    	}

		    	// Cancellation is checked before the null result, so a cancelled load reports
		    	// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
		    	if ( (!cancelled) 
		    			&& ( (loader == null) 
		    					|| (!loader.isCancelled()) )
		    			&& ( (expander == null)
		    					|| (!expander.isCancelled()) ) ) {
			    	if (playlist != null) {
			    		if (playlist != null) {
			    			Intent broadcast = new Intent();
			        		broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
			        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		
			        		// Stored before the broadcast goes out, so a receiver that calls
			        		// getCurrentPlaylist gets this playlist.
			        		currentPlaylist = playlist;
			        		
			        		broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
			        		broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        		     
			        		broadcastManager.sendBroadcast(broadcast);
			        	}
			    		return;
			    	}
	
			    	// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
			    	// ERROR_LOADING.
			    	Intent broadcast = new Intent();
		    		broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		    		
		    		broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS", status.name());
		    		broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", filename);
		    		broadcastManager.sendBroadcast(broadcast);
		    		return;
		    	} else {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    	}
		    }

		    if ((getActionPrefix()+"action.EXPAND").equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
		    	String playlistId = null;
		    	Playlist sourcePlaylist = getCurrentPlaylist();
		    	if (sourcePlaylist != null) {
		    		playlistId = sourcePlaylist.id;
		    		// All four resource ids must be supplied: a missing extra gives 0, for which
		    		// Resources.getStringArray throws Resources.NotFoundException.
		    		int filesResId = intent.getIntExtra(
		    				"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra(
		    				"com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descriptionsResId = intent.getIntExtra(
		    				"com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int trackTypesResId = intent.getIntExtra(
		    				"com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String filename = intent.getStringExtra(
		    				"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
		    		
		    		// A missing filename is null, and "".equals(null) is false, so it does not
		    		// block saving here; savePlaylist then rejects it with ERROR_SAVING.
		    		boolean save = !"".equals(filename)
		    				&& intent.getBooleanExtra(
		    						"com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		
		    		// A cancel that arrived before this intent ran skips the expansion
		    		if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.id);
		    			return;
		    		} else if (sourcePlaylist != null) {
		    			Resources res = getResources();
		    			if (res != null) {
			    			// The expander takes the source id and name plus its link,
			    			// description, image and author, then builds a new playlist from the
			    			// four string arrays.
			    			expander = 
			    				new Playlist.PlaylistExpander(
			    						sourcePlaylist.id, 
			    						sourcePlaylist.name);
			    			if (expander != null) {
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = 
				    					res.getStringArray(descriptionsResId);
				    			String[] trackTypes =
				    					res.getStringArray(trackTypesResId);
				    			expander.link = 
				    					sourcePlaylist.link;
				    			expander.description =
				    					sourcePlaylist.description;
						  		expander.imageUrl =
						  				sourcePlaylist.imageUrl;
						  		expander.author =
						  				sourcePlaylist.author;
				    			
				    			playlist = 
				    				expander.expand(files, titles,
				    						descriptions, trackTypes)
				    						.build();
			    			}
		    			}
		    		}
		    		
		    		// Checked after expand returns because a CANCEL handled on the main thread can
		    		// cancel the expander while it runs.
		    		if ((expander != null) && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			return;
		    		}
		    		if (playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService receives the source playlist, not the expanded one.
			    		AudioService.onPlaylistExpanded(sourcePlaylist);	
		    			if (playlist != null) {
		    				Intent broadcast = new Intent();
		    		    	broadcast.setAction(
		    		    			getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
		    		    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		    
		    		    	// Replaces the current playlist, so a later SAVE writes the expanded
		    		    	// version.
		    		    	currentPlaylist = playlist;
		    		    	broadcast.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    		    	broadcastManager.sendBroadcast(broadcast);
		    		    }
		    			// With saving requested the status goes on from EXPANDED to SAVING and
		    			// then to SAVED or ERROR_SAVING.
		    			if (save) {
			    			savePlaylist(playlist, filename);
			    			return;
		    			}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
			        	return;
		        	}
		    	} else {
		    		// Reached when no playlist is current; playlistId is still null, so the error
		    		// broadcast carries no PLAYLIST_ID extra.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
	    			return;
		    	}
		    }

			if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME");
		    	savePlaylist(playlist, filename);
		    	return;
		    }

			// The cancel work is already done in onStartCommand; the queued intent only ends up
			// here.
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
		       	return;
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( (getActionPrefix()+"action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent
		// like any other.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
