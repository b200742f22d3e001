/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloading and ringtone
 * setting for its items through three cooperating services. The playlist is either built from
 * string-array resources or, when expandable, loaded and expanded by the playlist manager service,
 * which hands the result back through a local broadcast and a static current-playlist slot.
 * onStart binds the audio and cache services and registers four receivers, and onStop saves,
 * unbinds and unregisters them, so the cache service field is set only inside that window. List
 * clicks, the context menu and the options menu turn user choices into service intents or direct
 * service calls. A background task reconciles cache entries with files on disk and with the
 * service's playback state.
 */
package com.mivorio.dev341420.app419900;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast21922 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistItemMenuListener, PlaylistAdapter.AdapterListener, PlaylistAdapter.AdLoadListener {

	/**
	 * -1 marks the value as unset; onCreate replaces it with the default from AppResources before
	 * any share text needs it.
	 */
	int themeColor = -1;

	/** Decides whether the parent activity can be reached */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** Set to true to enable download option; set to false to only allow streaming. */
	private static boolean showDownloadOptions = true;

	/** Constant indicating a permission group that was not supplied */
	private final int UNSPECIFIED = -1;

	/** Permission group provided in requestPermission() call; constant UNSPECIFIED if nothing was supplied */
	private int permissionGroup = UNSPECIFIED;

	/** ID of item selected in requestPermission() call; constant UNSPECIFIED if nothing was supplied */
	private int permissionItemId = UNSPECIFIED;

	// Dialog IDs.
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group IDs.
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_GET_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/** Type of player last selected */
	private PlayMode playerType = PlayMode.STREAM;

	/** Toast used to report repeat mode changes */
	private Toast toast = null;
	private int titleColor = -536870913;
	private int subtitleColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady, and only when the foreground colour isn't -1.
	 */
	private int toolbarColor;

	/** State of the audio service connection */
	private boolean serviceBound = false;
	/**
	 * Set before bindService is requested and cleared only in onStop, so onStart does not bind a
	 * second time while the first connection is still pending; onStop unbinds if either this or
	 * serviceBound is set.
	 */
	private boolean serviceStarting = false;
	/**
	 * Instance taken from the binder on connection; null before that and again after onDestroy.
	 * Most handlers check it and fall back to acting on the local playlist alone.
	 */
	private AudioService audioService;

	/**
	 * The three sound flags gate the ringtone, notification and alarm actions in
	 * onContextItemSelected; while a flag is false its action does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls both the Share context-menu entry and its handler; showShareAction controls the
	 * toolbar share item separately.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/** State of the cache service connection */
	private boolean cacheBound = false;
	/**
	 * Same role as serviceStarting, for the cache service binding.
	 */
	private boolean cacheStarting = false;
	/**
	 * Set by cacheConnection on connection and cleared in onStop; while it is null the context
	 * menu offers no download, stream, transport or delete entries.
	 */
	private AudioCacheService cacheService = null;

	/** Filter used by list adapter when cache service is available */
	private CacheFilter cacheCallback = null;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, then
	 * unregistered and nulled in onStop, so a start and stop pair never registers one twice.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart needs it to register the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	private boolean blinkVisible = false;
	/**
	 * The single cache reconciliation pass in flight; syncCacheStatus replaces it and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and refilled each
	 * time onPrepareDialog runs.
	 */
	private View trackInfoView;
	/** true while the track info dialog is showing */
	boolean showingTrackInfo;

	/**
	 * Created with the activity, so it is bound to the main thread's looper and lets showTrackInfo
	 * post UI work from any caller.
	 */
	private final Handler handler = new Handler();

	/** URL of the last stream whose track info could not be read, so the same lookup isn't repeated */
	volatile String lastBadHtml;

	/**
	 * Dialog text is kept in fields so onSaveInstanceState can store it and the dialog can be
	 * refilled after a restart. showTrackInfo sets artist, album and year to empty strings, which
	 * hides those sections.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Scroll Y position of AudioTrackInfo ScrollView */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched; non-null while the progress dialog runs. It is saved as a
	 * parcelable, and a non-null value after a restart counts as pending track info in onCreate.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, held so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;

	/** The playlist shown in the list */
	private Playlist playlist;
	/**
	 * True when the track arrays describe a playlist the manager must expand; it enables saving in
	 * onStop and the reload or expansion in onRestart.
	 */
	private boolean playlistExpandable;
	/** If true, start playback as soon as playlist is loaded/expanded */
	private boolean autoPlayPending;
	/** true if this activity is currently in the retained state */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needsRefresh;
	/**
	 * Set when an animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean refreshing;
	private MenuItem refreshItem;
	/** If this has a value, play the specified track index when the service connects, then set this to -1 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation read at the end of onCreate; stays -1 if no display was returned.
	 */
	private int screenRotation = -1;

	/**
	 * Looked up lazily by setStatusText; onStop and playTrack clear it so the next call finds the
	 * view again.
	 */
	private TextView titleView, currentTimeView;
	private SeekBar seekBar;

	/**
	 * Last text passed to setStatusText, saved and restored across restarts.
	 */
	private String statusText;

	/**
	 * Expands the refresh action view when the menu item exists and clears the deferred flag,
	 * since the request is fulfilled. Before the menu is built the request is only recorded in
	 * refreshing, which onCreateOptionsMenu and onSaveInstanceState carry forward.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
	}
	
	/**
	 * Collapses the refresh action if present and always clears the deferred flag, so a later menu
	 * creation does not resume a finished animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}
	
	/**
	 * Asks the playlist manager service to write the current playlist to the JSON file. The
	 * playlist travels through the manager's static slot rather than the intent, so the slot is
	 * set before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.action.SAVE", null,
				this, Podcast21922_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21922_playlist.json");
		Podcast21922_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Wraps the play intent in a service PendingIntent under the caller's request code; the
	 * download-and-play action hands it to the cache service to start playback afterwards. The
	 * system reuses an existing PendingIntent for the same request code and equal intent, so each
	 * download gets a fresh code from RequestCodes.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index,
			String trackName, int requestCode)
	{
		Intent intent = buildPlayIntent(context, playlist, index, trackName);
		
		PendingIntent afterDownloadIntent = PendingIntent.getService(context, requestCode, intent, 0);
		
		return afterDownloadIntent;
	}
	
	/**
	 * Builds the AudioService play intent for one track index, with player type 2, the playlist id
	 * when known, the manager's action prefix and a title only when it is non-empty. It also
	 * embeds a PendingIntent that loads the saved playlist file, so the service can have the
	 * playlist reloaded by the manager.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String trackName)
	{
		Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast21922_PlaylistManager.getActionPrefix());
		if (trackName != null && !trackName.isEmpty())
		{
			intent.putExtra("com.mivorio.dev341420.app419900.extra.TITLE", trackName);
		}
		
		// Provide an intent that the service can use to reload the playlist if it needs to.
		Intent loadIntent = Podcast21922_PlaylistManager.createLoadIntent(context, "Podcast21922_playlist.json");
		// A new request code for the load fallback, distinct from the code of the play
		// PendingIntent built around this intent.
		int responseCode = RequestCodes.next();
		PendingIntent fallback = PendingIntent.getService(context, responseCode, loadIntent, 0);
		intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_LOAD_INTENT", fallback);
		
		return intent;
	}
	
	/**
	 * Builds share text of the form title (artist, album, date) followed by the url, leaving out
	 * missing parts, and wraps it in the listening_to string. For title Ep 1, artist Ann and no
	 * album or date, the inner text is Ep 1 (Ann), a space, then the url. With no title only the
	 * url is used, and with neither the empty string is wrapped.
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String date = track.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				String text = title;
				// The parenthesised part is added only when at least one of artist, album or date
				// exists, so the final else is reached only when the date alone is present.
				if (hasArtist || hasAlbum || hasDate)
				{
					text = title + " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += (", " + album);
						}
						
						if (hasDate)
						{
							// The date string is parsed by DateParser and shown as an abbreviated
							// date in the device locale's format.
							Date releaseDate = DateParser.parse(date);
							text += (", " +
								DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					}
					else if (hasAlbum)
					{
						text += album;
						
						if (hasDate)
						{
							Date releaseDate = DateParser.parse(date);
							text += (", " +
								DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					}
					else
					{
						Date releaseDate = DateParser.parse(date);
						text += (
							DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					
					text += ")";
				}
				
				// Separates the title part from the url that follows it.
				if (text.length() > 0)
				{
					text += " ";
				}
				description = text + track.url;
			}
			else
			{
				String trackUrl = track.url;
				if (trackUrl != null && trackUrl.length() > 0)
				{
					description = track.url;
				}
			}
		}
		
		description = getString(R.string.listening_to, description);
		
		return description;
	}
	
	/** Fills in the track info fields and shows the track info dialog */
	void showTrackInfo(final AudioItem track, final StreamStatus result)
	{
		// Clears the task and pending track at once, then builds the dialog text on the handler's
		// thread, so it can be called from any thread. The status block lists online state,
		// current and unique listeners, peak, maximum and bitrate, one per line.
		this.infoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				
				String separator = System.getProperty("line.separator");
				String status;
				
				// StreamStatus.empty() is compared by reference. That exact object, or null,
				// means there are no stream statistics, so only the title is set and the status
				// section stays empty and hidden.
				if (result != null && result != StreamStatus.empty())
				{
					trackInfoTitle = track.title;
					if (result.getSongTitle().length() > 0)
					{
						// The live song title follows the track title after a blank line.
						trackInfoTitle = trackInfoTitle + separator + separator + result.getSongTitle();
					}
					status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					status += separator;
					status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
					status += separator;
					status += getString(R.string.metadata_peak_listeners, result.peakListeners);
					status += separator;
					status += getString(R.string.metadata_max_listeners, result.maxListeners);
					status += separator;
					status += getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = track.title;
					status = "";
				}
				
				trackInfoShoutcast = status;
				
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = track.description;

				// A newly shown dialog starts at the top; a saved scroll position is only used
				// when the dialog is refilled after a restart.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				
				isNewBadHtml(track.url);
			}
			
			});
		}
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by the button argument; the
	 * cancel listener covers dismissal by back press or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
        new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}

	/**
	 * True only when the cache service is bound, the key is non-empty and the file the service
	 * maps it to exists. CacheSyncTask calls this from its background thread with a cache item's
	 * file name.
	 */
	private boolean isCachedFileAvailable(String key)
	{
		return (cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists());
	}

	/**
	 * True when url differs from the last stream whose info lookup failed; a null url is never
	 * new, and a null lastBadHtml makes any non-null url new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Remembers the pending action and list index, then asks the user to grant write-settings
	 * access in system settings. OK opens the settings screen for this package under request code
	 * 50, which onActivityResult resumes; the cancel button or a dismissal forget the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(int group, int id)
	{
		permissionGroup = group;
		permissionItemId = id;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface di, int button)
			{
				switch (button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev341420.app419900"));

					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionGroup = UNSPECIFIED;
					permissionItemId = UNSPECIFIED;
					break;
				}
			}
			
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionGroup = UNSPECIFIED;
				permissionItemId = UNSPECIFIED;
			}
			
		});
	}

	/** Hands a freshly loaded playlist to the audio service, keeping the service's current track */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Copies the service's position into a freshly loaded playlist before handing it over.
		// When the service holds a different object for the same playlist, its current index is
		// kept if it still points at the service's current item; otherwise that item is looked up
		// in the new list by identity, then by url. If the playing episode now sits at position 4,
		// index becomes 4. A different playlist in the service makes this return without touching
		// the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the context menu can decide on pause and
				// stop for the current track.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// Request 50 is the write-settings screen; if access is now granted, the action remembered
		// by requestWriteSettingsPermission continues into the storage permission step, otherwise
		// it is forgotten. Every result also reaches the superclass.
		if (request == 50)
		{
			if (canWriteSettings())
			{
				if (permissionGroup != UNSPECIFIED && permissionItemId != UNSPECIFIED)
				{
					handleStoragePermission(permissionGroup, permissionItemId);
				}
			}
			else
			{
				permissionGroup = UNSPECIFIED;
				permissionItemId = UNSPECIFIED;
			}
		}
		
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Opens the episode screen for the clicked list item. */
	@Override
	public void onPlaylistItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}
		
		Intent intent = new Intent(this, Podcast21922_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen reads the playlist from the manager's static slot, so the slot is set
		// before launch. The launch itself waits on AdLoader.showInterstitial.
		Podcast21922_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/** Builds the context menu for a list item. */
	@Override
	public void onTrackMenuCreate(ContextMenu menu, int index)
	{
		// Each entry uses its action constant as group id and the list index as item id, which
		// onContextItemSelected reads back. A remote track not yet ready in the cache gets
		// download, cancel, stream and transport entries by its cache status; any other track gets
		// play, pause, stop, rewind and delete by player state. Without the cache service only
		// Share can appear.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (cacheService != null)
			{
				// This branch is for remote tracks that are neither local files nor ready in the
				// cache, so downloading and streaming apply.
				if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isReady(track.url))
				{
					if (showDownloadOptions)
					{
						CacheItem.CacheItemStatus status = cacheService.getStatus(track.url);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while the item streams.
						boolean canDownload = (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING
								&& status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING);
						if (canDownload)
						{
							if (cacheService.getStatus(track.url) != CacheItem.CacheItemStatus.STREAMING)
							{
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					
					if (cacheService.getStatus(track.url) == CacheItem.CacheItemStatus.DOWNLOADING)
					{
						menu.add(CONTEXT_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					
					CacheItem.CacheItemStatus streamStatus = cacheService.getStatus(track.url);
					// Streaming is offered unless the item already streams, is downloading, is
					// downloaded or is playing.
					boolean canStream = (streamStatus != CacheItem.CacheItemStatus.STREAMING && streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheItemStatus.DOWNLOADED && streamStatus != CacheItem.CacheItemStatus.PLAYING);
					if (canStream)
					{
						menu.add(CONTEXT_PLAY_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					
					// The row is current only if the service holds this same playlist and its
					// cursor sits on this index.
					boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent && audioService.isPlaying())
					{
						menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(track.url) > 0)
					{
						// A row that isn't current can still be rewound when the cache holds a
						// positive saved position for its url.
						menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					// playlist.playerState is copied from the service by syncServicePlaylist.
					// Play is hidden only for the current track while it is playing.
					AudioService.PlaybackState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
					{
						menu.add(CONTEXT_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent)
					{
						// Pause is offered while playing or still preparing, stop for any state
						// except stopped.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(CONTEXT_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(track.url) > 0)
					{
						menu.add(CONTEXT_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					
					// Delete is offered only when the cache reports the file ready.
					if (track != null && cacheService.isReady(track.url))
					{
						menu.add(CONTEXT_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled)
			{
				menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when one of the player-related buttons (other than the list item buttons)
	 * are clicked. All of these buttons are for the current track.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or at 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
				
				startService(intent);
				
				// Analytics event name and title; nothing is reported here
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service already holds this playlist it moves its own cursor; otherwise only
			// the local cursor moves and the list is redrawn to show it.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle mode is not changed; only the message text is looked up
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF.
			Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * True when the service holds a playlist the same as the shown one, whether or not audio is
	 * currently playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return playing;
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
	 * the shared preferences file, and shows message in one reused toast so rapid taps replace the
	 * text instead of stacking toasts. The options-menu items pass null and show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app419900.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Called when an item in the context menu is clicked.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list index and the group id the action, as set by onTrackMenuCreate;
		// an id of -1 marks an item not built there and goes to the superclass.
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		// Get Info only shows the progress dialog; onPrepareDialog then starts the lookup for
		// pendingTrack.
		if (groupId == CONTEXT_GET_INFO)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					pendingTrack = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
		boolean report = false;
		Intent serviceIntent;
		AudioItem track;
		
		switch (groupId)
		{
		// The three sound actions share one path: with write-settings access they go on to the
		// storage step, otherwise access is requested first and the action resumes in
		// onActivityResult. The group constant later doubles as the permission request code.
		case CONTEXT_SET_RINGTONE:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(CONTEXT_SET_RINGTONE, index);
				}
				else
				{
					requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, index);
				}
			}
			break;
			
		case CONTEXT_SET_NOTIFICATION_SOUND:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
				}
				else
				{
					requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
				}
			}
			break;
			
		case CONTEXT_SET_ALARM:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					handleStoragePermission(CONTEXT_SET_ALARM, index);
				}
				else
				{
					requestWriteSettingsPermission(CONTEXT_SET_ALARM, index);
				}
			}
			break;
			
		case CONTEXT_SHARE:
			if (shareEnabled)
			{
				Intent intent = null;

				if (playlist != null)
				{
					track = playlist.getItem(index);
					if (track != null)
					{
						String description = describeTrack(track);
						// Falls back to the app's own text when the track gave no description.
						if (description.length() == 0)
						{
							description = getString(R.string.listening_to, AppResources.getText(this, themeColor));
						}

			            intent = new Intent(Intent.ACTION_SEND);
			            intent.setType("text/plain");
			            intent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
					{
			    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
			
		case CONTEXT_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				track = playlist.getItem(index);
				// Only remote tracks that are not live streams are downloaded.
				if (track != null && track.isRemote() && !track.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					PendingIntent afterDownloadIntent = buildPlayPendingIntent(this, playlist, index, track.title, requestCode);
					if (afterDownloadIntent != null)
					{
						// With the cache service bound the call is direct; otherwise an intent
						// starts the service with the same url, autoplay flag and PendingIntent,
						// so the download proceeds before any binding exists.
						if (cacheService != null)
						{
							cacheService.startDownload(track.url, false, true, afterDownloadIntent);
						}
						else
						{
							serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
							serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", afterDownloadIntent);
							startService(serviceIntent);
						}
						report = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_DOWNLOAD:
			if (playlist != null)
			{
				track = playlist.getItem(index);
				if (track != null && track.isRemote() && !track.type.isLiveStream())
				{
					if (cacheService == null)
					{
						serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
						serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
					else
					{
						cacheService.downloadFile(track.url, false);
					}
				}
			}
			break;

		case CONTEXT_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null)
			{
				track = playlist.getItem(index);
				if (track != null)
				{
					cacheService.cancelDownload(track.url);
				}
			}
			break;

		case CONTEXT_PLAY_STREAM:
		// Both play entries go through playTrack, which resumes from any progress the cache saved.
		case CONTEXT_PLAY:
			playTrack(index);
			report = true;
			break;

		case CONTEXT_PAUSE:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index))
			{
				// Pause and stop act only when the chosen row is the service's current track, so a
				// menu opened for another row does nothing.
				audioService.playerType = 2;
				audioService.setActive(true);
			
				Intent eventIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(eventIntent);
			}
			break;

		case CONTEXT_STOP:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
			
				Intent eventIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(eventIntent);
			}
			break;

		case CONTEXT_REWIND:
			if (audioService != null && playlist != null)
			{
				boolean status = false;
				// For the current track, rewinding seeks the player to 0 and clears the saved
				// progress; for other rows only the saved progress is reset, so their next play
				// starts from the beginning.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					status = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					status = true;
				}
				
				if (status)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case CONTEXT_DELETE:
			if (playlist != null)
			{
				track = playlist.getItem(index);
				if (track != null)
				{
					// Deletion goes to the bound service or, when unbound, through a DELETE
					// intent; the DELETED broadcast later shows a toast if the url belongs to this
					// playlist.
					if (cacheService == null)
					{
						serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
						startService(serviceIntent);
					}
					else
					{
						cacheService.deleteCache(track.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		if (report)
		{
			// Analytics event name and title; nothing is reported here
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21922_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the list, then decides where the playlist comes from: restored state first, then
		// the start intent's autoplay extras, then a load request to the manager, a playlist built
		// from resources, or the manager's current playlist while it is busy.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		 
		setToolbarTitle(R.string.Podcast21922_activity_title);
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker for themeColor.
        if (themeColor == -1)
        {
            themeColor = AppResources.getDefaultResId(this);
        }
        
		// true if track info was showing or being fetched before the restart
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			// Restores the dialog, status and refresh state written by onSaveInstanceState; the
			// keys must match those used there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			
			// Restoring the flag lets onCreateOptionsMenu resume an animation that was requested
			// before the restart.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean autoPlay = false;
		if (startIntent != null)
		{
			// AutoPlayTrack names a track to play once the service connects; -1 means none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			autoPlay = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track is armed only on a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedInstanceState == null && (!autoPlay));
		
		// Does the playlist manager service have a playlist that it needs to process?
		if (!Podcast21922_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21922_track_types, R.array.Podcast21922_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;
				
				// The age limit is one day, 1000 x 60 x 60 x 24 = 86,400,000 ms, or 0 when track
				// info was showing or being fetched before the restart.
				long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
				loadPlaylist((showingTrackInfo || trackInfoPending ? 0L : MILLISECS_PER_DAY));
			}
			else
			{
				// Non-expandable playlists are built directly from the four track arrays, with
				// manual play, repeat off and the same id that refreshPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast21922/podcast_playlist_13";
				Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Podcast21922_track_files,
						R.array.Podcast21922_track_titles, R.array.Podcast21922_track_descriptions, R.array.Podcast21922_track_types);
				resources.playTrigger = Playlist.PlayTrigger.MANUAL;
				resources.shuffleMode = getPlaybackOrder();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21922_Episode";
				
				playlist = resources.build();
				setupTrackList();
			}
		}
		else
		{
			// While the manager is busy, its broadcast supplies the new playlist. On a fresh launch
			// nothing was restored, so the expandable flag is recomputed here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21922_track_types, R.array.Podcast21922_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Podcast21922_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
			else
			{
				// While it loads, the manager still holds the playlist of the last load or
				// expansion; it is shown until the loaded one arrives.
				playlist = Podcast21922_PlaylistManager.getCurrentPlaylist();
				setupTrackList();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
        // The rotation is recorded once here; a null display leaves screenRotation at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	screenRotation = display.getRotation();
        }
	}

	/** Called the first time each dialog is shown. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog = null;
	    
		// The track info dialog wraps an inflated view that onPrepareDialog fills; the progress
		// dialog is indeterminate and its cancel stops the running task and removes the dialog so
		// the next request builds a new one.
		switch(id)
		{
		case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
    		dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        				// Clearing the flag stops onPrepareDialog from filling the view and
        				// onSaveInstanceState from saving its scroll position.
        				showingTrackInfo = false;
        			}
        		})
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			
        			@Override
                    public void onCancel(DialogInterface dialog)
        			{
        				showingTrackInfo = false;
                    }
                })
                .create();
    		
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Acts only while a task runs; removeDialog discards the dialog so the next Get
                // Info creates and prepares a new one.
                if (infoTask != null)
                {
                    infoTask.cancel(true);
                    
                    infoTask = null;
                    pendingTrack = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
    		});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share and refresh items are removed when not wanted; a refresh animation requested
		// before the menu existed is started here once the item is found.
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
        if (showShareAction)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
        		// Show the item; must set the appearance property even if
        		// the icon is shown instead of the title.
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		
        		if (shareItem != null)
        		{
        			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				startRefreshAnimation();
			}
        }
        else
        {
        	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
        }
        
	    return super.onCreateOptionsMenu(menuInflater, menu, true); 
	}
	
    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	/** Called when activity is being destroyed. */
	@Override
	public void onDestroy()
	{
		// Cancels a running metadata task and drops the pending track and service reference before
		// the activity is destroyed.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Called when an item in the options menu is clicked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here set handled; anything else, including the two shuffle items, falls
		// through to the superclass.
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.preferences)
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		}
		
		else if (id == R.id.refresh)
		{
			// The scroll position and player state are saved before the refresh replaces the
			// playlist.
			savePlaybackState();
			refreshPlaylist();
			
			// Analytics event name and title; nothing is reported here
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		
		else if (id == R.id.goto_current_track)
		{
			boolean visible = false;	
			// Goto opens the episode screen for the current track, which needs the service to hold
			// this playlist and the playlist to have a current index; otherwise a toast reports
			// there is no current track.
			if (playlist != null && audioService != null)
			{			
				visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();	
	        	if (visible && index != -1)
	        	{
					Intent intent = new Intent(this, Podcast21922_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					
					Podcast21922_PlaylistManager.setCurrentPlaylist(playlist);
					
					startActivity(intent);
					handled = true;
	        	}
			}
			
			if (!handled)
			{
		    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    		handled = true;
			}
		}
		
		else if (id == R.id.repeat_mode_all)
		{
			// The repeat items act only when a playlist exists; without one they fall through to
			// the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle mode is not changed and the item is left to the superclass
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		}
		
		else if (id == R.id.shuffle_mode_off)
		{
			// The shuffle mode is not changed and the item is left to the superclass
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.share)
		{
	    	String description = "";
	    	
	    	// Share text prefers the service's now-playing text plus the track url, skipping the
	    	// no_track placeholder; without a loaded track it describes the playlist's current
	    	// item, and with neither it names the app.
	    	if (audioService != null && audioService.isTrackLoaded())
	    	{
	        	String title = audioService.getNowPlayingText();
	        	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
	        	{
	        		description = getString(R.string.listening_to, title);
	        	}
	    		
				AudioItem track = audioService.getCurrentItem();
				if (track != null)
				{
	    			if (description.length() > 0)
	    			{
	    				description += " ";
	    			}

	    			description += track.url;
				}
	    	}
	    	else if (playlist != null && playlist.getCurrentIndex() != -1)
	    	{
				AudioItem track = playlist.getCurrentItem();
				description = describeTrack(track);
	    	}
	        
	    	if (description.length() == 0)
			{
				description = getString(R.string.listening_to, AppResources.getText(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Saves the scroll position and player state each time the activity leaves the foreground;
		// retained is cleared here and set again only by onRetainCustomNonConfigurationInstance.
		super.onPause();
		
		savePlaybackState();

		retained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs each time a managed dialog is shown. For track info it fills five sections, hiding
		// the heading, divider and text of any empty one; for the progress dialog it starts the
		// lookup that suits pendingTrack.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// A missing title shows the track_has_no_title text rather than an empty line.
					tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
					
						// View has to have contents before we scroll
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							scrollview.post(new Runnable() {
								
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Live streams get listener statistics from StreamStatusTask unless this url already
			// failed, in which case the info dialog opens at once with an empty status. Other
			// tracks have their metadata read from an asset file descriptor or fetched from the
			// url by MetadataFetchTask.
			if (pendingTrack != null)
			{
				final AudioItem track = pendingTrack;
				if (track.type.isLiveStream())
				{
					if (isNewBadHtml(track.url))
					{
						pendingTrack = track;
						StreamStatusTask task = new StreamStatusTask(new TrackDownloadListener(this, track));
						infoTask = task;
		
						task.execute(track.url);
					}
					else
					{
						showTrackInfo(track, StreamStatus.empty());
					}
				}
				else
				{
					pendingTrack = track;
					TrackInfoListener callback = new TrackInfoUpdater(this, track);
					
					if (track.isAsset())
					{
			            AssetInfoLoader loader = new AssetInfoLoader(callback, new UnableTrackInfoRunnable(this));
			            infoTask = loader;
			            
			            try
			            {
			            	String uri = track.url;
			            	String folder = (playlist != null ? playlist.folder : null);
			                // An asset inside a playlist folder is opened by its folder-relative
			                // path: folder podcasts and url ep1.mp3 give podcasts/ep1.mp3.
			                if (folder != null && !"".equals(folder))
			                {
			                	uri = folder + "/" + uri;
			                }
			                AssetFileDescriptor afd = getAssets().openFd(uri);
				            loader.execute(afd);
			            }
			            catch (IOException ex)
			            {
			            	// When the asset can't be opened the lookup is abandoned and its url
			            	// is shown as the status text instead.
			            	ex.printStackTrace();
			            	
							infoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									
								@Override
								public void run()
								{
									setStatusText(track.url);
								}
								
								});
							}
			            }
					}
					else
					{
						MetadataFetchTask task = new MetadataFetchTask(callback, new UnableTrackInfoRunnable(this));
						infoTask = task;
		
						task.execute(track.url);
					}
				}
			}
			else
			{
				// Without a pending track there is nothing to fetch, so the dialog is removed by a
				// posted message rather than during preparation.
				if (handler != null)
				{
					handler.post(new Runnable() {
						
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
					
					});
				}
			}
		}
	}
	
	/** Called whenever the options menu is invoked. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Goto current track is visible only when the service holds this playlist and the playlist
    	// has a current index.
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null)
    	{
			boolean visible = false;	
			if (playlist != null && audioService != null)
			{			
				visible = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();	
	        	if (visible && index == -1)
	        	{
	        		visible = false;
	        	}
			}
			
			item.setVisible(visible);
    	}
		
	    return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
		// Request codes are the CONTEXT_SET_* constants passed by handleStoragePermission; on a
		// grant the row saved in permissionItemId is set as the matching sound. The remembered
		// action is cleared for every result.
		switch (requestCode)
		{
		case CONTEXT_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case CONTEXT_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case CONTEXT_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		permissionGroup = UNSPECIFIED;
		permissionItemId = UNSPECIFIED;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to an expandable playlist the manager's status picks the step: EXPANDED starts
		// a new expansion, and SAVED loads the file with the one-day age limit. Any other status
		// does nothing here.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			
			PlaylistStatus status = Podcast21922_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}	
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track-info, refresh and status state that onCreate restores. The scroll
		// position is read from the live view only while the dialog shows; otherwise the key is
		// omitted and onCreate reads 0.
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View widget = trackInfoView.findViewById(R.id.scrollview);
			if (widget != null)
			{
				trackInfoScrollY = widget.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Binds to the audio and cache services and registers the broadcast receivers. */
	@Override
	public void onStart()
	{
		// Binds to AudioService with player type 2, and starts then binds AudioCacheService so the
		// cache service keeps running after the binding ends. If the cache is still bound from
		// before, its cache files are reselected and merged. Each receiver is registered only when
		// its field is null.
		super.onStart();

        IntentFilter filter;
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting)
		{
	        serviceStarting = true;

			Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheStarting)
		{
	        cacheStarting = true;
	        
			Intent cacheIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// The same cache selection and merge that cacheConnection performs on first
			// connection.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast21922_cache.dat");
		}
			
		if (cacheReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");        
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");        
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");        
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");        
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");        
			filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");        

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        {
	        	broadcastManager.registerReceiver(cacheReceiver, filter);
	        }
		}
		
		if (audioReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");            
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");            
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");        
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");    
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");        
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        {
	        	broadcastManager.registerReceiver(audioReceiver, filter);
	        }
		}
		
		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET");            
			filter.addAction("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR");            
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}
		
		if (playlistReceiver == null)
		{
			filter = new IntentFilter("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_LOADED");            
			filter.addAction("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");            
			filter.addAction("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_SAVED");        
			filter.addAction("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");    
			filter.addAction("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.ERROR");        
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
	}

	/** Unbinds from the services and unregisters the broadcast receivers. */
	@Override
	public void onStop()
	{
	    // Order matters: the adapter's cache filter is dropped first, the cache is saved while
	    // cacheService is still set, and only then is the service unbound and the field cleared.
	    super.onStop();
	    
	    // An expandable playlist is saved unless the manager is already saving or expanding.
	    if (playlistExpandable && !Podcast21922_PlaylistManager.isSavingOrExpanding(this))
	    {
	    	savePlaylist();
	    }
	    
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

	    if (serviceBound || serviceStarting)
	    {
	    	unbindService(playlistConnection);
	    	serviceBound = false;
	    	serviceStarting = false;
	    }
	    
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
        	adapter.setCacheFilter(null);
		}
        
        AudioCacheService.saveCacheIfChanged(this, cacheService);
	    
	    if (cacheBound || cacheStarting)
	    {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	        cacheStarting = false;
	    	cacheService = null;
	    }
	    
	    if (cacheReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
	    }

	    if (audioReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }

	    if (ringtoneReceiver != null)
	    {
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }

		if (playlistReceiver != null)
	    {
            broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
		
		// Cleared so the views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int foreground, int background)
	{
		// Save color if foreground has color
		if (foreground != -1)
		{
			toolbarColor = foreground;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Does not call super.onUserLeaveHint()
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private static String getEventName()
	{
		// Event name is lowercase + "_event"
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the track arrays named by resource id and save the
	 * result to the JSON file. The expander here adds no tracks; its playlist carries the id and
	 * modes and is placed in the manager's static slot before the service starts. The
	 * PLAYLIST_EXPANDED broadcast later hands the result back and stops the animation.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast21922_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast21922/podcast_playlist_13";
		expander.playTrigger = Playlist.PlayTrigger.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21922_Episode";

		Playlist playlist = expander.build();
		
		Podcast21922_PlaylistManager.setCurrentPlaylist(playlist);
		
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21922_track_files);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21922_track_titles);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21922_track_descriptions);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21922_track_types);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21922_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to load the saved JSON file with ageLimit in milliseconds as its maximum
	 * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long ageLimit)
	{
		Intent intent = new Intent(
				"com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.action.LOAD", null,
				this, Podcast21922_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Podcast21922_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		
		startService(intent);
	}
	
	/**
	 * Second permission step for the sound actions. Without external storage write permission it
	 * asks, with a rationale dialog first when the platform advises one, using which as request
	 * code so onRequestPermissionsResult can resume. With permission it sets the sound at once and
	 * clears the remembered action; a which other than the three CONTEXT_SET_* values does
	 * nothing.
	 */
	private void handleStoragePermission(int which, int index)
	{
		permissionGroup = which;
		permissionItemId = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			 if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			 {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface di, int button)
					{
						switch (button)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from permissionGroup at the moment OK is
							// pressed; it still holds which because only the cancel paths clear
							// it.
							ActivityCompat.requestPermissions(Podcast21922.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionGroup);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionGroup = UNSPECIFIED;
							permissionItemId = UNSPECIFIED;
							break;
						}
					}
					
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionGroup = UNSPECIFIED;
						permissionItemId = UNSPECIFIED;
					}
					
				});
			 }
			 else ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
		}
		else
		{
			int type;
			switch (which)
			{
			case CONTEXT_SET_RINGTONE:
				type = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(index, type);
				break;

			case CONTEXT_SET_NOTIFICATION_SOUND:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(index, type);
				break;
					
			case CONTEXT_SET_ALARM:
				type = RingtoneManager.TYPE_ALARM;
				setAsRingtone(index, type);
				break;

			default:
				break;
			}
			
			permissionGroup = UNSPECIFIED;
			permissionItemId = UNSPECIFIED;
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone only, the device has a phone radio; each
	 * failure shows a toast. Otherwise SetRingtoneService receives the track, the playlist folder
	 * and the type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;
		String typeName;
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		typeName = getString(resourceId);
		
		return typeName;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist and cache filter, then
	 * restores the saved scroll position. With a playlist and a bound service it handles autoplay:
	 * the requested track, or track 0 if armed, is played only when the service is stopped or
	 * paused on another playlist. A service paused on this same playlist is left alone and the
	 * request is dropped.
	 */
	private void setupTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast21922));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheFilter(cacheService);
				}
			}
		}
		
		restoreListScroll();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused while holding
				// another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Each call cancels the previous pass and starts a new one, so onStop's cancel of the task held
	 * in cacheTask reaches every pass.
	 */
	private void syncCacheStatus()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		if (cacheTask != null)
		{
			cacheTask.execute();
		}
	}
	
	/**
	 * On connect, the shown list adopts the service's playlist object when both are the same
	 * playlist, so the two share one cursor and state; if the service has no tracks it receives
	 * the shown playlist instead. A non-empty different playlist in the service is left in place.
	 * Cache status is then reconciled, pending autoplay runs and the menu is rebuilt for the goto
	 * item.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// ServiceBinder holds the service in serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// If the service doesn't have a playlist, push the in-memory playlist into it.
			if (playlist != null && audioService != null)
			{	
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				// Now the service should have a playlist so we can sync
				// the UI to it.
				syncCacheStatus();
				
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, selects the shared cache file, merges this podcast's cache file, attaches the
	 * service to the adapter as its cache filter and reconciles cache status. On disconnect only
	 * the filter is detached; the service field is cleared in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast21922_cache.dat");
			
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheFilter(cacheService);
			}
			
			syncCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheCallback = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheFilter(null);
			}
		}
	};

	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Records the text for saving across restarts even when the title view can't be found.
	 */
	private void setStatusText(String text)
	{			
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Moves the playlist cursor, hands the whole playlist to the service and starts the track,
	 * seeking to the progress the cache saved for its url when that is 0 or more. Nothing is sent
	 * without a bound service and an adapter item; if the binding has dropped it is bound again
	 * with the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", index);
			
			int progress = (cacheService != null ? cacheService.getProgress(track.url) : -1);
			if (progress >= 0)
			{
				intent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", progress);
			}
			
			startService(intent);

			titleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int time = audioService.getCurrentPosition();
				if (time != -1)
				{
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.formatMillis(time));
				}
				else
				{
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Continue updating position
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return order;
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlaybackState, or to the top when none
	 * was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores in the activity's own preferences the first fully visible row, 0 when none is fully
	 * visible, and for a playlist its player state name and current index.
	 */
	private void savePlaybackState()
	{
		// Nothing to save if the list was never set up.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
	
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
	 * returned; from API 23 the system setting decides.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	
	/**
	 * A missing telephony service counts as having a radio, so only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasPhone;
	}
	
	private static boolean isExternalStorageMounted()
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		return mounted;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev341420.app419900.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the
	 * default order, align it with the service and rebuild the list; LOADED also saves it.
	 * updateService is decided before the field is replaced, so it compares the service with the
	 * old playlist. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loaded = Podcast21922_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
				return;
			}
			
			if ("com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expanded = Podcast21922_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}
			
			if (!"com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev341420.app419900.Podcast21922.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE and a LOADED of either cache file redraw the list, the latter after a new
	 * reconciliation pass; DELETED shows a toast only for urls in this playlist, and ERROR shows
	 * its message when non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if (!"com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action))
				{
					String url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
					if (url != null && url.length() > 0 && playlist != null && playlist.indexOfUri(url) != -1)
					{
						Toast.makeText(Podcast21922.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				
				if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action))
				{
					String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");
					if (filename != null
							&& (filename.equals("audio_cache.dat") || filename.equals("Podcast21922_cache.dat")))
					{
						syncCacheStatus();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				
				if (!"com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Toast.makeText(Podcast21922.this, message, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			
			String url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
			if (url != null && url.length() > 0 && playlist != null)
			{
				playlist.indexOfUri(url);
			}
		}
	}

	/**
	 * Every service broadcast is ignored unless the service holds this playlist. State changes
	 * redraw the list, position changes move the seek bar and time text, and an error message
	 * becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
				intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				return;
			}
			
			if ("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			
			if (!"com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Reconciles each playlist item's cache entry with its file on disk on a background thread
	 * and, when the audio service exists, with live playback. An entry marked completed whose file
	 * is gone is unmarked; a DOWNLOADED entry is marked completed if its file exists or reset to
	 * NONE if not; a PLAYING or STREAMING entry that isn't the service's current track becomes
	 * STOPPED. The loops stop early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		// Boolean result indicates if anything changed.
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			// onStop clears the field on the main thread; the loop keeps the cache it began with.
			AudioCacheService cacheService = Podcast21922.this.cacheService;
			
			if (playlist != null && cacheService != null)
			{
				boolean storageAvailable = StorageChecker.isAvailable();
				boolean autoDownload = StorageChecker.isDownloadAllowed();
				// Is the service currently active?
				if (audioService != null)
				{
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared in
					// place of a current item.
					AudioItem current = (playing ? audioService.getCurrentItem() : AudioItem.empty());

					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String url = track.url;
							boolean isCurrent = track.isSameAs(current);
							
							if (cacheService.containsEntry(url))
							{
								CacheItem item = cacheService.getItem(url);
								if (item.completed)
								{
									if (!(storageAvailable && isCachedFileAvailable(item.fileName)))
									{
										cacheService.setCompleted(url, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									if (storageAvailable && isCachedFileAvailable(item.fileName))
									{
										cacheService.setCompleted(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheItemStatus status = item.status;
								// Queued entries start downloading only when StorageChecker allows
								// automatic downloads, and only for remote tracks that are not
								// live streams.
								if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED)
								{
									if (track.isRemote() && !track.type.isLiveStream())
									{
										cacheService.downloadFile(track.url, false);
									}
								}
								else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!playing || !isCurrent))
								{
									cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves
							// the entry as it is.
							if (playing && isCurrent)
							{
								CacheItem.CacheItemStatus status;
								if (audioService.isPlaying())
								{
									status = (audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
								}
								else if (audioService.isPaused())
								{
									status = CacheItem.CacheItemStatus.PAUSED;
								}
								else { continue; }
								
								cacheService.setStatus(url, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							String url = track.url;
							if (cacheService.containsEntry(url))
							{
								CacheItem item = cacheService.getItem(url);
								if (item.completed)
								{
									// Without the audio service only file presence is reconciled;
									// playback statuses are left untouched.
									if (storageAvailable && isCachedFileAvailable(item.fileName))
									{
										continue;
									}
									cacheService.setCompleted(url, false);
								}
								else
								{
									if (item.status != CacheItem.CacheItemStatus.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && isCachedFileAvailable(item.fileName))
									{
										cacheService.setCompleted(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				// No cache service; nothing to synchronize
				AudioCacheService service = cacheService;
			}
			
			return changed;
		}
	    
		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only when something changed and the pass wasn't cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}
}
