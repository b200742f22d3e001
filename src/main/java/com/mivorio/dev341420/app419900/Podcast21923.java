/*
 * Shows one podcast's episode list and controls playback, downloads and per-episode actions by
 * driving AudioService and AudioCacheService through intents and bound-service calls. onCreate
 * gets the playlist from Podcast21923_PlaylistManager in one of three ways: a load of the saved
 * JSON file, an expansion of the resource arrays, or a direct build from those arrays. The
 * manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then replaces the activity's playlist
 * and pushes it into the RecyclerView adapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, cancels the CacheSyncTask, unbinds and
 * unregisters, so each start re-establishes everything. The per-track context menu picks its
 * entries from the item's cache status and the player state, and onContextItemSelected dispatches
 * on the menu group id, using the item id as the track index.
 */
package com.mivorio.dev341420.app419900;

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
import android.content.res.Resources;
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

/**
 * The activity itself is passed three times to the PlaylistAdapter constructor in refreshList, so
 * it serves as the adapter's row-click, row-menu and adapter callback listener.
 */
public class Podcast21923 extends MivorioActivity implements View.OnClickListener, 
       PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener,
	   PlaylistAdapter.AdapterListener, PlaylistAdapter.AdLoadListener
{
	/**
	 * Gates the download entries (groups 11 and 12) in onTrackMenuCreate; it is static, so its
	 * value is shared by every instance of this activity.
	 */
	private static boolean contextShareAllowed = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private static ParentChecker sharedHelper = new ParentChecker();
	/**
	 * True when the track resource arrays hold tracks that Playlist.isExpandable accepts; it
	 * selects loading versus building in onCreate, saving in onStop and reloading in onRestart,
	 * and it survives recreation through the saved state bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification; whichever of
	 * refreshList or onServiceConnected first sees the service consumes it by playing track 0 and
	 * clearing it.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress that arrived before the options menu
	 * existed; onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null,
	 * which turns showRefreshAction into a deferred request.
	 */
	private boolean needRefreshAction;
	/**
	 * Stays -1 until onCreate fills it from AppResources.getDefaultResId; the share paths use it
	 * to fetch the app text for the fallback share message.
	 */
	int themeId = -1;
	private Playlist playlist;
	/**
	 * pendingRequestCode (1, 2 or 3, the ringtone kind chosen in the context menu) and
	 * pendingRequestItem (the track index) carry a ringtone request across the rationale dialog,
	 * the system settings screen and the runtime permission callback; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode streamType = PlayMode.STREAM;
	private TextView timeCurrentView;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * playTrack do not bind twice; onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private boolean blinkOn = false;
	private int displayRotation = -1;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time view between visible and invisible; blinkOn is read before
	 * it is toggled, so with blinkOn false the first run hides the view and the next shows it.
	 */
	private BlinkHandler blinkRunnable = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (blinkOn) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service's playback position into the seek bar and time label, then reposts itself
	 * every 1000 ms while the service reports playing, so the loop ends by itself when playback
	 * stops.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			// A position of -1 is passed to the seek bar unchanged, but the label shows 0:00
			// instead of a formatted time.
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatMillis(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			// Repeat
			if (audioService.isPlaying()) {
				// The runnable is reposted through the seek bar, so it only keeps running while
				// the seekBar field holds a view.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
	};

	/**
	 * Receives the AudioService binding and reconciles the activity's playlist with the service's
	 * before any autoplay is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference, and get() can yield null,
			// which is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			// Update our local copy of the playlist if we got one from the service
			if (playlist != null) {
				// When the service already holds a non-empty copy of this same playlist, that copy
				// replaces the local one so the current index and player state match the service;
				// when the service holds nothing, the local playlist is handed to it. A different
				// non-empty playlist in the service is left in place.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// The field holds only the most recent sync task, the one onStop cancels, so
					// the one before it is cancelled here.
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
					}
					// An explicit AutoPlayTrack index from the launching intent wins over
					// autoPlayPending; both flags are cleared so that refreshList does not start
					// playback a second time.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can reconsider the
			// goto_current_track item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private AudioCacheService audioCache;
	private boolean audioCacheBound;

	private boolean audioCacheStarted;

	private CacheFilter cacheSource;

	/**
	 * Receives the AudioCacheService binding, selects the shared cache file, merges this
	 * activity's cache file into it, hooks the cache into the adapter and starts a fresh
	 * CacheSyncTask.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			audioCacheBound = true;

			// onStart repeats the same selectCache and loadAndMerge pair when the cache is already
			// bound, and the LOADED broadcast for either of these two file names restarts the sync
			// task.
			audioCache.selectCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast21923_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// Until this call the adapter may have been built with a null cache, because
			// refreshList can run before the cache connects.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheFilter(audioCache);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute(new Void[0]);
			}
		}

		// Detaches the cache from the adapter so rows stop reading download status from a service
		// that is gone.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheFilter(null);
			}
		}
	};

	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Only the most recent sync task is kept here; every place that starts a new one cancels the
	 * old one first, and onStop cancels it and sets the field to null.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * These fields are the content of the track info dialog (id 2): showTrackInfo or the info
	 * callbacks fill them, onPrepareDialog copies them into the views, and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
	 * GettingTrackInfo, and a restored value makes onCreate ask for a playlist load with a max age
	 * of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Only read by isNewBadHtml and carried through the instance state under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Wraps the play intent for AudioService in a PendingIntent; the download-and-play menu action
	 * passes one to the cache service as the autoplay intent, with a fresh request code each time.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, 
			               int trackPosition, String text, 
			               int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackPosition, text);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2 (the same
	 * value this activity writes to audioService.playerType), the playlist id when there is a
	 * playlist, the manager's action prefix and an optional title.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, 
                           int trackPosition, String text)
	{
		Intent intent = new Intent(
				"com.mivorio.dev341420.app419900.audio.action.PLAY", 
				null, 
				context, 
				AudioService.class);

		intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", 
				       trackPosition);
		intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 
			           2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_ID", 
					       playlist.id);
		}
		// The prefix from Podcast21923_PlaylistManager goes with the intent, so whatever handles
		// it can address this activity's playlist manager actions.
		String prefix = Podcast21923_PlaylistManager.getActionPrefix();
		intent
		.putExtra(
				"com.mivorio.dev341420.app419900.extra.PLAYLIST_MANAGER_PREFIX", 
				prefix);
		if (text != null && !text.isEmpty()) {
			intent.putExtra("com.mivorio.dev341420.app419900.extra.TITLE", text);
		}
		// The play intent also carries a PendingIntent that wraps the manager's load intent for
		// Podcast21923_playlist.json.
		Intent loadIntent = Podcast21923_PlaylistManager.createLoadIntent(
				               context, 
				               "Podcast21923_playlist.json");

		// Each load PendingIntent gets a new request code from RequestCodes, so the system does not
		// merge it with an earlier one.
		PendingIntent pendingIntent = PendingIntent.getService(
				                           context, 
				                           RequestCodes.next(), 
				                           loadIntent, 
				                           0);
		intent.putExtra(
				"com.mivorio.dev341420.app419900.extra.PLAYLIST_LOAD_INTENT", 
				pendingIntent);
		return intent;
	}

	/**
	 * Builds the share sentence for one episode. With a title, optional artist, album and date go
	 * in parentheses after it, separated by commas, and the URL follows. Without a title the URL
	 * alone is used. The result is always passed through the listening_to format. For example,
	 * title "Ep 1", artist "A" and no album or date give "Ep 1 (A) " followed by the URL.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or date is
				// present, so a bare title never gets an empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						trackTitle = trackTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackTitle = trackTitle + ")";
				}
				// The title is non-empty on this branch, so a single space always separates it
				// from the URL.
				text = trackTitle.length() > 0 ? trackTitle + " " : trackTitle;
				text = text + audioItem.url;
			} else {
				String fileName = audioItem.url;
				if (fileName != null && fileName.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		// Even when no text could be built, the sentence still goes through listening_to, with an
		// empty argument.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Second step of setting a ringtone, reached once writing system settings is allowed. It
	 * records the kind (1 ringtone, 2 notification, 3 alarm) and the track. If storage write
	 * permission is missing, it asks for it, after a rationale dialog when the system wants one.
	 * The kind number doubles as the permission request code that onRequestPermissionsResult
	 * switches on. If permission is already granted, it maps the kind to the RingtoneManager
	 * constant, calls setAsRingtone right away and clears the pending values.
	 */
	private void checkStoragePermissionAndSet(int type, int position)
	{
		pendingRequestCode = type;
		pendingRequestItem = position;   
		boolean granted = ContextCompat.checkSelfPermission(this, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					                   this, 
					                   android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String rationale = getString(R.string.file_save_permission_request);
				// Positive asks for the permission with the recorded code. Negative, any other
				// button and a cancel all drop the pending request, so a later permission result
				// cannot act on a stale track.
				showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] permissions;
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								permissions = new String[1];
								permissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(
										Podcast21923.this, 
										permissions, 
										pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						   this, 
						   new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				           type);
			}
		} else {
			// Kinds other than 1 to 3 fall through without setting anything, and the pending
			// values are still cleared below.
			switch (type) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(position, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(position, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(position, type);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, treating a file older than
	 * maxAgeMillis as not usable. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * and the latter makes the receiver expand the playlist from resources instead.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
              "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.LOAD", 
              null, 
              this, 
              Podcast21923_PlaylistManager.class);
		loadIntent.putExtra(
				 "com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", 
                 "Podcast21923_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields for a live stream from a StreamStatus and shows dialog 2 in
	 * place of the progress dialog. The task reference and pending item are cleared first, so
	 * onSaveInstanceState no longer records a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackResult)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The UI work is posted to the handler, which was created with the activity and runs on
		// its thread, so this method can be called from a task callback.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is removed, not dismissed, so that the next showDialog(3) creates
					// it again and onPrepareDialog starts a new fetch.
					removeDialog(3);
					String info = "";
					if (trackResult != null && 
						trackResult != StreamStatus.empty()) {
						String newline = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) 
						{
							trackInfoTitle = item.title + newline + newline + 
						                     trackResult.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						if (trackResult.online != 0)
						{
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						info = status + newline;
						String listeners = getString(
								             R.string.metadata_current_listeners, 
								             trackResult.currentListeners, trackResult.uniqueListeners);
						info += listeners + newline;
						String peak = getString(R.string.metadata_peak_listeners, 
				                                trackResult.peakListeners);
						info += peak + newline;
						String max = getString(R.string.metadata_max_listeners, 
				                               trackResult.maxListeners);
						info  += max + newline;
						String bitrate = getString(R.string.metadata_bitrate, 
						                           trackResult.bitrate);
						info += bitrate;
					} else {
						trackInfoTitle = item.title;
					}
					// The artist, album and year rows are emptied, so onPrepareDialog hides them
					// for streams; the stream text goes into the Shoutcast row.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;            
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart through the which argument; a
	 * back-press or outside touch goes to the separate cancel listener.
	 */
	private void showPermissionRationale(
			              String rationale, 
			              DialogInterface.OnClickListener listener, 
			              DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * True when the URL is present and differs from lastBadHtml; onPrepareDialog fetches live
	 * stream status only when this holds and otherwise shows the dialog with an empty status.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Resolves the cache's own path for the file name and checks the file exists; false when the
	 * cache is not bound or the name is null or empty. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getFilePath(fileName)).exists();
	}

	/**
	 * First step of setting a ringtone when the app cannot write system settings. This is only
	 * reached on Android M and later, because canWriteSettings returns true below M. It records
	 * the request and explains the need. On OK it opens the system screen for this package with
	 * request code 50. onActivityResult then resumes with checkStoragePermissionAndSet if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(final int type, int position) {
		pendingRequestCode = type;
		pendingRequestItem = position;
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev341420.app419900"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		});
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and looks up the title view lazily;
	 * playTrack and onStop set trackTitleView to null, which forces a fresh lookup here.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Lazily looks up the current-time view, the same one the blink runnable toggles.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing its place. Callers
	 * have already assigned it to the playlist field. If the service holds a different object that
	 * is not the same playlist, nothing is handed over. If it is the same playlist, the service's
	 * current track is carried into the new object. If the service holds no playlist at all, the
	 * new one is passed in directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Identity with the field means the service already has this exact object, so no
				// index needs to be carried over.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched for in the new list, first as an object
					// and then by URL. For example, an index of -1 with a current item whose URL
					// sits at position 2 of the new list gives index 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that the new list does not accept leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live player state into the playlist, because onTrackMenuCreate reads
				// playlist.playerState instead of asking the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Makes the track current and asks the service to play it. The service needs the playlist,
	 * player type and active flag set before the PLAY intent. Nothing happens when the adapter has
	 * no item at that index or the service is not connected. Autoplay requests made before the
	 * connection are run later by onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter rather than from the playlist, so a track the adapter
		// does not show is not played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(
					              audioService.getPlayAction(), 
					                      null, 
					                      this, 
					                      audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", index);
			if (audioCache != null) {
				// A saved position from the cache becomes SEEK_TO, so playback resumes where it
				// stopped; after a rewind the stored 0 still sends SEEK_TO 0.
				int seekTo = audioCache.getProgress(audioItem.url);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", 
							       seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binding here covers a play action taken while no binding exists; bindRequested stops
			// onStart from binding a second time.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Runs the checks in order: external storage mounted, playlist present, valid index, item not
	 * a live stream, and telephony present when the kind is a ringtone. It then hands the item,
	 * the playlist folder and the RingtoneManager type to SetRingtoneService. Each failure shows a
	 * long toast and sets nothing.
	 */
	private void setAsRingtone(int itemIndex, int type)
	{
		// First check for external storage - check for media mounted state
		boolean storageAvailable = isExternalStorageMounted();
		if (!storageAvailable) {
			String message = getString(R.string.unable_to_set_no_external_storage, 
					                   ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemIndex)) {
			audioItem = playlist.getItem(itemIndex);
		}
		if (audioItem != null) {
			// ringtoneTypeName builds the toast text; callers in this class pass only the three
			// RingtoneManager constants, so its exception branch is not reached from here.
			if (audioItem.type.isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, 
						ringtoneTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			// Only the ringtone kind needs a phone; notification and alarm sounds are still
			// allowed on devices without telephony.
			boolean hasPhone = hasTelephony();
			if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
				String message = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_ITEM", 
					        audioItem);
			intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_FOLDER", 
					       playlist.folder);
			intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_TYPE", 
					        type);
			startService(intent);
			return;
		}

		String message = getString(R.string.error_could_not_get_selected_item);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores its enum name under
	 * REPEAT_MODE in the shared preferences file named in the call, and shows the message if one
	 * is given. A null or empty message shows nothing, which the options menu relies on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode value, final String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		// commit writes synchronously, so the value is on disk before the toast appears.
		SharedPreferences prefs = getSharedPreferences(
				                     "com.mivorio.dev341420.app419900.SoundBoardActivity", 
				                     Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so repeated taps on the repeat indicator replace
			// the text instead of queueing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String ringtoneTypeName(int type)
	{
		int nameId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEventName() 
	{
		return "Podcast".toLowerCase() + "_event";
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
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast21923_activity_title);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays, save it to
	 * Podcast21923_playlist.json afterwards, and show refresh progress until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status hides it.
	 */
	private void refreshPlaylist()
	{
		Intent showIntent = new Intent(
				"com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Podcast21923_PlaylistManager.class);
		// Unlike the non-expandable path in onCreate, this builder gets no tracks: it only sets
		// the manager's current playlist with the id, modes and owner class, and the tracks are
		// named by the resource array ids placed in the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast21923/podcast_playlist_14";
		builder.playTrigger = Playlist.PlayTrigger.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21923_Episode";
		Podcast21923_PlaylistManager.setCurrentPlaylist(builder.build());
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast21923_track_files);
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Podcast21923_track_titles);
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast21923_track_descriptions);
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast21923_track_types);
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", 
				"Podcast21923_playlist.json");
		showIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(showIntent);
		// Shows progress at once, or defers it through progressWhenReady if the menu does not
		// exist yet.
		showRefreshAction();
	}

	/**
	 * Builds the per-track menu. The group id names the action for onContextItemSelected and the
	 * item id is the track position: 11 download and play, 12 download, 13 cancel download, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Playback and download
	 * entries are added only while the cache service is bound; share depends only on shareEnabled.
	 */
	@Override
	public final void onTrackMenuCreate(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null) {
				boolean isCurrent = true;
				// This branch covers remote items that are not local files and whose cache copy is
				// not ready, and it offers download and stream actions; every other item falls to
				// the play, pause, stop, rewind and delete branch below.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
						&& !audioCache.isReady(audioItem.url)) {
					if (contextShareAllowed) {
						CacheItem.CacheItemStatus status = audioCache.getStatus(audioItem.url);
						// Example: status NONE passes this test and adds both entries; STREAMING
						// also passes but skips download-and-play, so only plain download is
						// offered; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING add neither entry.
						boolean canDownload = status != CacheItem.CacheItemStatus.QUEUED
								&& status != CacheItem.CacheItemStatus.DOWNLOADING
								&& status != CacheItem.CacheItemStatus.DOWNLOADED
								&& status != CacheItem.CacheItemStatus.PLAYING;
						if (canDownload) {
							if (audioCache.getStatus(audioItem.url) != CacheItem.CacheItemStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCache.getStatus(audioItem.url) == CacheItem.CacheItemStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheItemStatus streamStatus = audioCache.getStatus(audioItem.url);
					if (streamStatus != CacheItem.CacheItemStatus.STREAMING
							&& streamStatus != CacheItem.CacheItemStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheItemStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheItemStatus.PLAYING) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service holds this playlist and the row
					// is its current index, so the service calls guarded by isCurrent below never
					// see a null service.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(position)) {
						isCurrent = false;
					}
					// Here the state comes from playlist.playerState, which syncServicePlaylist
					// copies from the service, rather than from a live service query.
					AudioService.PlaybackState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(audioItem.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for a cache copy that is ready.
					if (audioItem != null && audioCache.isReady(audioItem.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the track menu: the item id is the track index and the group id picks the action. An
	 * id of -1 and groups that are not handled here go to the superclass. The ringtone kinds
	 * (groups 1 to 3) first make sure system settings can be written and then check storage
	 * permission, and they are ignored unless their flag is on.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean match = true;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			Intent serviceIntent;
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (ringtoneEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(1, trackIndex);
						} else {
							checkStoragePermissionAndSet(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(2, trackIndex);
						} else {
							checkStoragePermissionAndSet(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(3, trackIndex);
						} else {
							checkStoragePermissionAndSet(3, trackIndex);
						}
					}
					break;
				// A share of one episode uses buildShareText; if that comes back empty, the app
				// text from AppResources is used instead.
				case 4:
					if (shareEnabled) {
						String text;
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								text = buildShareText(audioItem);
								if (text.length() == 0) {
									text = AppResources.getText(this, themeId);
									text = getString(R.string.listening_to, text);
								}
								sendIntent = new Intent("android.intent.action.SEND");
								sendIntent.setType("text/plain");
								sendIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								text = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							}
						} else {
							text = getString(R.string.error_no_playlist);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Records the item and shows the progress dialog; the fetch itself starts in
				// onPrepareDialog for dialog 3.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
				default:
					match = super.onContextItemSelected(item);
					break;
				// Download-and-play is only for remote, non-live items. The pending play intent is
				// handed to the cache, directly when bound or through a DOWNLOAD intent with
				// AUTOPLAY set, so playback can start once the file is there.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (!audioItem.type.isLiveStream()) {
									// A fresh request code keeps each pending play intent
									// separate, so one for an earlier track is not reused for this
									// one.
									int requestCode = RequestCodes.next();
									PendingIntent intent = createPlayPendingIntent(this, playlist, trackIndex,
											audioItem.title, requestCode);
									if (intent != null) {
										if (audioCache != null) {
											audioCache.startDownload(audioItem.url, false, true, intent);
										} else {
											serviceIntent = new Intent(
													"com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", 
													null, 
													getApplicationContext(), 
													AudioCacheService.class);
											serviceIntent.putExtra(
													"com.mivorio.dev341420.app419900.extra.FROM_URI", 
													audioItem.url);
											serviceIntent.putExtra(
													           "com.mivorio.dev341420.app419900.extra.AUTOPLAY", 
													           true);
											serviceIntent
											.putExtra(
													"com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", 
													intent);
											startService(serviceIntent);
										}
										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									} else {
										String text = getString(R.string.error_unable_to_start_audio_service);
										Toast.makeText(this, text, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (!audioItem.type.isLiveStream()) {
									// Without a bound cache, the download goes through a service
									// intent with AUTOPLAY false; with one, downloadFile is called
									// directly.
									if (audioCache == null) {
										serviceIntent = new Intent(
												"com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", 
												null, 
												this.getApplicationContext(), 
												AudioCacheService.class);
										serviceIntent.putExtra(
												"com.mivorio.dev341420.app419900.extra.FROM_URI", 
												audioItem.url);
										serviceIntent.putExtra(
												"com.mivorio.dev341420.app419900.extra.AUTOPLAY", 
												false);
										startService(serviceIntent);
									} else {
										audioCache.downloadFile(audioItem.url, false);
									}
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.url);
						}
					}
					break;
				// Stream and play both go through playTrack; which source is used is left to the
				// services.
				case 14:
				case 15:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track, so an entry on a stale menu does not stop another track.
				case 16:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							serviceIntent = new Intent(
									             audioService.getPauseAction(), 
									             null, 
									             this, 
									             audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							serviceIntent = new Intent(
									            audioService.getStopAction(), 
									            null, 
									            this, 
									            audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// For the current track, rewinding seeks the service to 0 and clears the saved
				// position. For any other track it only clears the saved position, so the next
				// playTrack sends SEEK_TO 0. The rows are refreshed only if one of these happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.setProgress(playlist.getUri(trackIndex), 0);
							}
							rewound = true;
						} else if (audioCache != null) {
							audioCache.setProgress(playlist.getUri(trackIndex), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = 
								recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the cached copy, directly when the cache is bound or through a DELETE
				// service intent; the cache's DELETED broadcast then shows a toast if the URL is
				// in this playlist.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCache == null) {
								serviceIntent = new Intent(
										             "com.mivorio.dev341420.app419900.AudioCache.action.DELETE", 
										                     null, 
										                     getApplicationContext(), 
										                     AudioCacheService.class);
								serviceIntent.putExtra(
										"com.mivorio.dev341420.app419900.extra.FROM_URI", 
										audioItem.url);
								startService(serviceIntent);
							} else {
								audioCache.deleteCache(audioItem.url);
							}
						}
					}
					break;
			}

		} else {
			match = super.onContextItemSelected(item);
		}
		return match;
	}

	/**
	 * The share item is promoted to the action bar when there is room. The refresh item exists
	 * only when needRefreshAction is set, and a progress request made before the menu existed is
	 * replayed here once refreshMenuItem is found.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Creates the adapter on the first call and updates its playlist and cache afterwards, then
	 * restores the saved scroll row. Once both playlist and service are known, it runs any pending
	 * autoplay. Autoplay does not interrupt playback: it starts only when the service is stopped,
	 * or paused on a different playlist. Either way the flags are cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		// The cache may still be null here; the cache connection calls setCacheFilter when it
		// arrives.
		if (recyclerView.getAdapter() == null) {
			Playlist playlist = this.playlist;
			AudioCacheService cache = this.audioCache;
			int rowLayoutId = R.layout.podcast_list_row_podcast21923;
			PlaylistAdapter adapter = new PlaylistAdapter(
					                          this, 
					                          this, 
					                          this, 
					                          playlist, 
					                          cache, 
					                          rowLayoutId);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCacheFilter(audioCache);
				}
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The constant is assigned first, so SEQUENTIAL is the value callers receive.
	 */
	private Playlist.ShuffleMode getShuffleMode() 
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Scrolls to the row stored under listIndex in the activity's private preferences, or to row 0
	 * when nothing is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index when
	 * a playlist exists. When no row is fully visible, for example an empty list, -1 is stored as
	 * 0. onPause calls it, and so does the refresh action before the list is rebuilt.
	 */
	private void saveListPosition()
	{		
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.playerState;
						editor.putString("playerState", playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return playing;
	}

	/**
	 * Below Android M the answer is always true, so only M and later ever go through the settings
	 * screen.
	 */
	private boolean canWriteSettings() 
	{
		boolean result = true;
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Assumes a phone when the TelephonyManager is unavailable; a phone type of PHONE_TYPE_NONE
	 * means no telephony.
	 */
	private boolean hasTelephony() 
	{
		boolean hasPhone = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() 
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets
	 * progressWhenReady so onCreateOptionsMenu expands it later. Called from onCreate, for
	 * instance, this takes the deferred path.
	 */
	private void showRefreshAction()
	{
		boolean showProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
            showProgress = true;
		}
		progressWhenReady = showProgress;
	}

	/**
	 * Clears the deferred request as well, so a later onCreateOptionsMenu does not bring the
	 * progress back.
	 */
	private void hideRefreshAction() 
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager saves the playlist it holds as current, so this activity's playlist is set there
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() 
	{
		Intent saveIntent = new Intent(
        "com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.action.SAVE", 
		     null, 
		     this, 
		     Podcast21923_PlaylistManager.class);
		saveIntent
		.putExtra(
				"com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", 
				"Podcast21923_playlist.json");
		Podcast21923_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A title text color of -1 is ignored and the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int numColors)
	{	
		if (titleTextColor != -1) {
			toolbarColor = titleTextColor;
		}
	}

	/**
	 * Handles the transport buttons and indicators. Play hands the playlist to the service and
	 * plays its current index. Pause and stop go straight to the service. Previous and next
	 * control the service when it holds this playlist, and otherwise only move the local
	 * playlist's cursor and refresh the rows.
	 */
	@Override 
	public void onClick(View view) 
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(
							          audioService.getPlayAction(), 
							          null, 
							          this, 
							          audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", 
					trackIndex);
					intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 
							       2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							           audioService.getPauseAction(), 
							           null, 
							           this, 
							           audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							            audioService.getStopAction(), 
							            null, 
							            this, 
							            audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Example: with the service playing another playlist, previous only steps this
				// playlist back and redraws the highlighted row; nothing is played.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String noList = getString(R.string.error_no_playlist);
					Toast.makeText(this, noList, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(
							                action, 
							                null, 
							                this, 
							                audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String noList = getString(R.string.error_no_playlist);
					Toast.makeText(this, noList, Toast.LENGTH_LONG).show();
				}
			} else {
				Playlist.RepeatMode nextMode;
				String message;
				if (id == R.id.indicator_shuffle) {
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						getString(R.string.audio_shuffle_is_on);
					} else {
						getString(R.string.audio_shuffle_is_off);
					}
				} else if (id == R.id.indicator_repeat) { 
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
					// each; a missing playlist counts as OFF.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF:
							nextMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							setRepeatMode(nextMode, message);
							break;
						case ONE_TRACK:
							nextMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(nextMode, message);
							break;
						case ALL_TRACKS:
							nextMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(nextMode, message);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles the options menu. goto_current_track opens the episode screen only when the service
	 * holds this playlist and it has a current index, and shows a toast otherwise. Refresh saves
	 * the scroll row before re-expanding. The repeat items change the mode without a toast. Share
	 * builds text from the service when a track is loaded, otherwise from the playlist's current
	 * item, and otherwise from the app text.
	 */
	@SuppressWarnings("deprecation") 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		Intent intent;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.goto_current_track:
			if (playlist != null) {
				if (audioService != null) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (match && currentTrack != -1) {
						intent = new Intent(this, Podcast21923_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// The episode activity gets only an index, so the manager's current
						// playlist is set to this one before it starts.
						Podcast21923_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
				}
			}
			if (!handled) {
				String text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			refreshPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = 
					Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = 
					Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = 
					Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.stop:
			if (audioService != null) {
				String featureName = audioService.getStopAction();
				intent = new Intent(
						          featureName, 
						          null, 
						          this, 
						          audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				// The service's placeholder text no_track does not count as a title.
				if (trackTitle != null && 
						trackTitle.length() > 0 && 
						!trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				shareText = buildShareText(audioItem);
			}
			if (shareText.length() == 0) {
				String appTitle = AppResources.getText(this, themeId);
				shareText = getString(R.string.listening_to, appTitle);
			}                
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills managed dialogs each time they are shown. Dialog 2 copies the track info fields into
	 * their views and hides each row whose value is empty. Dialog 3 starts the info fetch for
	 * pendingTrackInfoItem.
	 */
	@SuppressWarnings("deprecation") 
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		View dialogContentView;
		TextView title;
		View artistHeading;
		View artistLine;
		TextView artist;
		View albumHeading;
		View albumLine;
		TextView album;
		View yearHeading;
		View yearLine;
		TextView year;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcast;
		View descriptionHeading;
		View descriptionLine;
		TextView description;
		switch (id) {
			case 2:
				// showingTrackInfo marks dialog 2 as open; its OK and cancel listeners clear it,
				// and onSaveInstanceState reads the scroll offset only while it is set.
				if (showingTrackInfo) {
					dialogContentView = trackInfoView;
					if (dialogContentView != null) {
						title = (TextView)
							trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							if (trackInfoTitle != null && 
								trackInfoTitle.length() > 0) {
								title.setText(trackInfoTitle);
							} else {
								String none = getString(R.string.track_has_no_title);
								title.setText(none);
							}
						}
						artistHeading = 
							trackInfoView.findViewById(R.id.artist_heading);
						artistLine = trackInfoView.findViewById(R.id.artist_line);
						artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && 
							trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artist != null) {
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artist != null) {
								artist.setVisibility(View.GONE);
							}
						}
						albumHeading = 
							trackInfoView.findViewById(R.id.album_heading);
						albumLine = trackInfoView.findViewById(R.id.album_line);
						album = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && 
							trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (album != null) {
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (album != null) {
								album.setVisibility(View.GONE);
							}
						}
						yearHeading = 
							trackInfoView.findViewById(R.id.year_heading);
						yearLine = trackInfoView.findViewById(R.id.year_line);
						year = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && 
							trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (year != null) {
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (year != null) {
								year.setVisibility(View.GONE);
							}
						}
						shoutcastHeading = 
							trackInfoView.findViewById(R.id.shoutcast_heading);
						shoutcastLine = 
							trackInfoView.findViewById(R.id.shoutcast_line);
						shoutcast = 
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && 
							trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcast != null) {
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcast != null) {
								shoutcast.setVisibility(View.GONE);
							}
						}
						descriptionHeading = 
							trackInfoView.findViewById(R.id.description_heading);
						descriptionLine = 
							trackInfoView.findViewById(R.id.description_line);
						description = 
							(TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && 
							trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (description != null) {
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);

								// The restored offset is applied through post, so it is set after
								// this method returns and the new description text is in place.
								final ScrollView scroller = 
		   							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroller != null) {
									scroller.post(new Runnable() { 
		   							    @Override
		   							    public void run() { 
		   							    	scroller.scrollTo(0, trackInfoScrollY); 
		   							    } 
		   							});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (description != null) {
								description.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Picks the fetch by item kind. A live stream gets a StreamStatusTask when
			// isNewBadHtml allows it, and otherwise an empty status shown at once. An asset is
			// read through an AssetFileDescriptor. Anything else goes to MetadataFetchTask. The
			// running task is kept in trackInfoTask so the progress dialog's cancel and onDestroy
			// can stop it.
			case 3:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String url = item.url;
						if (isNewBadHtml(url)) {
							pendingTrackInfoItem = item;
							StreamStatusTask trackInfoLoader = new StreamStatusTask(new Podcast21923TrackLoadListener(this, item));
							this.trackInfoTask = trackInfoLoader;
							String[] params = new String[1];
							params[0] = url;
							trackInfoLoader.execute(params);
						} else {
							StreamStatus result = StreamStatus.empty();
							showTrackInfo(item, result);
						}
						break;
					}
					pendingTrackInfoItem = item;
					
					TrackInfoListener callbacks = new Podcast21923InfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoLoader assetInfoTask = new AssetInfoLoader(callbacks, new Podcast21923LoadFailedTask(this));
						trackInfoTask = assetInfoTask;
						try {
							String assetFile = item.url;
							// A non-empty playlist folder is prefixed to the asset name; for
							// example, folder "audio" and URL "ep1.mp3" give "audio/ep1.mp3".
							String mediaFolder = playlist != null ? playlist.folder : null;
							if (mediaFolder != null && !"".equals(mediaFolder)) {
								assetFile = mediaFolder + "/" + assetFile;
							}
							AssetFileDescriptor[] params = new AssetFileDescriptor[1];
							params[0] = getAssets().openFd(assetFile);
							assetInfoTask.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;  
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Podcast21923.this, 
												       R.string.error_could_not_get_selected_item, 
												       Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						MetadataFetchTask streamInfoTask = new MetadataFetchTask(callbacks, new Podcast21923LoadFailedTask(this));
						trackInfoTask = streamInfoTask;
						String[] params = new String[1];
						params[0] = item.url;
						streamInfoTask.execute(params);
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Podcast21923.this, 
									       R.string.error_could_not_get_selected_item, 
									       Toast.LENGTH_SHORT).show();
						} });
				}
				break;
	        default:
	            break;
		}
	}

	/**
	 * Opens the episode screen for the tapped row; negative indices are ignored. The manager's
	 * current playlist is set first so the episode screen sees the same object, and the launch
	 * goes through AdLoader.showInterstitial as an ActivityLauncher instead of a direct
	 * startActivity.
	 */
	@Override
	public final void onPlaylistItemClick(int itemIndex)
	{
		if (itemIndex < 0) {
			return ;
		}
		Intent intent = new Intent(this, Podcast21923_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast21923_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher childIntent = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, childIntent);  
	}

	/**
	 * Brings the cache's per-track records in line with the files on storage and the player in the
	 * background, and returns true when anything changed so that onPostExecute redraws the rows.
	 * It reads the playlist and audioService fields from its worker thread, and it checks
	 * isCancelled on every loop pass so that cancel(true) ends it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask() { }

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			// onStop clears the field on the main thread; the loop keeps the cache it began with.
			AudioCacheService audioCache = Podcast21923.this.audioCache;
			// Bring the cache item states in line with the cached files and the player
			if (playlist != null && audioCache != null) {
				// When storage is unavailable, every cached file counts as missing; queued
				// downloads resume only when StorageChecker allows downloading.
				boolean allowStorage = StorageChecker.isAvailable();
				boolean allowNetwork = StorageChecker.isDownloadAllowed();          
				if (audioService != null) {
					boolean playlistServiceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(), so no track counts as the one playing.
                    AudioItem currentItem = 
                    		playlistServiceMatch ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackFileName = item.url;              
							boolean playlistTrackMatch = item.isSameAs(currentItem);
							if (audioCache.containsEntry(trackFileName)) {
								CacheItem cacheItem = audioCache.getItem(trackFileName);
								// A completed record whose file is gone is marked incomplete. A
								// DOWNLOADED record that is not yet completed is marked completed
								// if its file exists, or reset to NONE if it does not.
								if (cacheItem.completed) {
									boolean availableNow = allowStorage && 
									      cachedFileExists(cacheItem.fileName);
									if (!availableNow) {
										audioCache.setCompleted(trackFileName, false);
										result = true;
									}
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
                                    boolean availableNow = allowStorage && 
                                          cachedFileExists(cacheItem.fileName);
                                    if (availableNow) {
                                        audioCache.setCompleted(trackFileName, true);
                                    } else {
                                        audioCache.setStatus(trackFileName, CacheItem.CacheItemStatus.NONE);
                                    }
									result = true;
                                }
                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
								// A QUEUED download of a remote, non-live item is restarted when
								// downloading is allowed.
								boolean matchesCacheStatus = allowNetwork && 
										                     itemStatus == CacheItem.CacheItemStatus.QUEUED;
                                if (matchesCacheStatus) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCache.downloadFile(item.url, false);
                                        }
                                    }
                                } else if (itemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                           itemStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // A record left as PLAYING or STREAMING for a track the
                                    // service is not playing becomes STOPPED; for example, after
                                    // the player moves from track 2 to track 3, track 2's PLAYING
                                    // record is changed here and the result becomes true.
                                    if (!playlistServiceMatch || !playlistTrackMatch) {
                                        audioCache.setStatus(trackFileName, CacheItem.CacheItemStatus.STOPPED);
                                        result = true;
                                    }
								}
							}
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (playlistServiceMatch && playlistTrackMatch) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheItemStatus cacheStatus;
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                    audioCache.setStatus(trackFileName, cacheStatus);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(trackFileName, CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
							}
						}
					}
				} else {
					// Without a service connection, only the file checks run; player-related
					// statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackFileName = item.url;              
							if (audioCache.containsEntry(trackFileName)) {
								CacheItem cacheItem = audioCache.getItem(trackFileName);                            
                                if (cacheItem.completed) {
                                    boolean availableNow = allowStorage && 
                                          cachedFileExists(cacheItem.fileName);
                                    if (!availableNow) {
                                        audioCache.setCompleted(trackFileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED){
                                    boolean availableNow = allowStorage && 
                                          cachedFileExists(cacheItem.fileName);
                                    if (availableNow) {
                                        audioCache.setCompleted(trackFileName, true);
                                    } else {
                                        audioCache.setStatus(trackFileName, CacheItem.CacheItemStatus.NONE);
                                    }
                                    result = true;
                                }
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cache = audioCache;
			}
			return Boolean.valueOf(result);
		}

		/**
		 * Redraws all rows only for a task that was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			if (!isCancelled()) {
				boolean refreshDisplay = (Boolean)result;
				if (refreshDisplay) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

        @Override
        protected final void onCancelled() { 
        	return; 
        }
	}

	/**
	 * Follows AudioService broadcasts, but only while the service holds this playlist, so
	 * broadcasts about another playlist do not touch this screen. STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label, and ERROR puts the message in the title
	 * view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
				int serviceType = intent.getIntExtra(
						                  "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 
                                          0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".
					equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							          "com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 
	                                  0);
					seekBar.setProgress(pos);   
					setCurrentTimeText(TimeFormatter.formatMillis(pos));
				}
			} else if ("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".
					equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.broadcast.ERROR".
					equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	/**
	 * Follows the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
	 * current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR with
	 * status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {
				// This is computed before the field is replaced, so it compares the service
				// against the old playlist; a service with no playlist also counts as a match.
				boolean servicePlaylistMatch = 
						audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Repeat is reset to OFF and shuffle to getShuffleMode() on every load, whatever
                // the file stored.
                Playlist newPlaylist = Podcast21923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is rebuilt, so the current index
                    // carried over from the service is already in place when the adapter draws.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service had this playlist or none, the new object is pushed to it
                    // again, even if syncServicePlaylist returned early.
                    if (servicePlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action))
            {
				// A missing or too old file leads to a full expansion, which saves the file again
				// afterwards.
				refreshPlaylist();
			} else if ("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
                boolean servicePlaylistMatch = 
                        audioService != null && 
                        (audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast21923_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Unlike the LOADED path there is no savePlaylist here, because
                    // refreshPlaylist already asked the manager to save after expanding.
                    if (servicePlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf needs the extra to be the exact name of a constant
					// and throws IllegalArgumentException otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Follows AudioCacheService broadcasts. Status changes redraw the rows. A deletion of a URL in
	 * this playlist shows a toast. A LOADED broadcast for either cache file restarts the sync task
	 * and redraws. An ERROR shows its message when the message is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{    
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fileName);
                    }
                }

			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (playlist != null) {
						int trackIndex = playlist.indexOfUri(fileName);
						if (trackIndex != -1) {
							String text = getString(R.string.downloaded_file_deleted);
							Toast.makeText(Podcast21923.this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                }
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFileName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");
				if (cacheFileName != null && 
					(cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast21923_cache.dat"))) {
					// As elsewhere, the previous sync task is cancelled before a new one replaces
					// it in the field.
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute(new Void[0]);
                    }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
                    }
                }
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast21923.this, msg, Toast.LENGTH_LONG).show();
                }
            }
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Shows goto_current_track under the same condition onOptionsItemSelected checks: the service
	 * holds this playlist and the playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean match = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null) {
				if (audioService != null) {
					match = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					match = match && currentTrack != -1;
				}
			}
			item.setVisible(match);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Binds AudioService with a START intent unless a binding exists or is already requested. The
	 * cache service is both started and bound, so it keeps running after the activity unbinds; if
	 * it is already bound, its cache files are selected and merged again. Each of the four local
	 * receivers is registered only when its field is null, and onStop sets the fields back to
	 * null, so each start registers them once. localBroadcastManager was set in onCreate, which
	 * runs before this.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					                "com.mivorio.dev341420.app419900.audio.action.START", 
					                null, 
					                this, 
					                AudioService.class);
			intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 
					       2);         
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// audioCacheStarted plays the part for the cache that bindRequested plays for the audio
		// service: it stops a second start and bind before the connection arrives.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;

			Intent intent = new Intent(
					                 "com.mivorio.dev341420.app419900.AudioCache.action.START", 
					                 null, 
					                 getApplicationContext(), 
					                 AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			
		} else if (audioCacheBound && audioCache != null) {
			audioCache.selectCache("audio_cache.dat");
			audioCache.loadAndMerge("Podcast21923_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = 
					new IntentFilter("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = 
					new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");        
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		} 

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = 
					new IntentFilter("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev341420.app419900.Podcast21923.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Saves the playlist when it is expandable and the manager is not already saving or expanding,
	 * then cancels the sync task, unbinds both services, detaches the cache from the adapter,
	 * unregisters all four receivers, drops the cached view references and hides the refresh
	 * progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast21923_PlaylistManager.isSavingOrExpanding(this)) 
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also happens while a bind is only requested, since bindService was already
		// called; both flags are reset so onStart binds again.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheFilter(null);
		}

		// The cache is saved while the field still holds it; the field is set to null only after
		// the unbind below.
		AudioCacheService.saveCacheIfChanged(this, audioCache);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override 
	protected boolean isDetailActivity() {
	    return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the key "material".
	 */
	@Override 
	protected boolean isParentReachable() {
	    return sharedHelper.isReachable(this, "material");
	}

	/**
	 * The class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
	    Resources resources = getResources();
	    String[] result = resources.getStringArray(R.array.activity_000_classes);
	    return result;
	}

	@Override 
	protected boolean isToolbarEnabled() {
	    return true;
	}

	@Override 
	protected void setContentView()
	{
	    setContentView(R.layout.audio_main);
	}    

	/**
	 * Sets up the list, restores saved state and gets a playlist. When the manager is idle, an
	 * expandable playlist is loaded from its file and any other playlist is built from the
	 * resource arrays. When the manager is busy, it shows progress for an expansion or otherwise
	 * takes the manager's current playlist. It then loads the ad and records the display rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21923_activity_title);
		recyclerView = (RecyclerView)
			findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppResources.getDefaultResId(this);
		}
		boolean showTrackInfoAfterCreate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay "LastBad7Html", as written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfoAfterCreate = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean startFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
		// autoPlayPending holds only for a fresh launch that did not come from a notification; an
		// explicit AutoPlayTrack extra is kept apart in autoPlayTrack.
		autoPlayPending = savedInstanceState == null &&
					      !startFromNotification;
		if (!Podcast21923_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					                         R.array.Podcast21923_track_types, 
					                         R.array.Podcast21923_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A track info dialog that was open or being fetched
				// lowers the max age to 0 instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || showTrackInfoAfterCreate) {
					maxAge = 0;
                }
				requestPlaylistLoad(maxAge);
			} else {
				// For a playlist that cannot be expanded, the tracks are built straight from the
				// four resource arrays, and refreshList shows them at once without a manager round
				// trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast21923/podcast_playlist_14";
				builder = builder.addTracks(this, 
						                   R.array.Podcast21923_track_files, 
						                   R.array.Podcast21923_track_titles, 
						                   R.array.Podcast21923_track_descriptions, 
						                   R.array.Podcast21923_track_types);
				builder.playTrigger = Playlist.PlayTrigger.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = "com.mivorio.dev341420.app419900.Podcast21923_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On recreation these flags come from the bundle; only a fresh start works them out
			// again while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast21923_track_types, 
						R.array.Podcast21923_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast21923_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			} else {
				// While it loads, the manager still holds the playlist of the last load or
				// expansion; it is shown until PLAYLIST_LOADED brings the new one.
				playlist = Podcast21923_PlaylistManager.getCurrentPlaylist();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad in the content layout
		LinearLayout adContainer = (LinearLayout)findViewById(
				R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);

        // Store the device rotation
        WindowManager wm = (WindowManager)
        	   getSystemService(Context.WINDOW_SERVICE);
		// The display from getDefaultDisplay may be null, in which case displayRotation stays -1.
		Display display = wm.getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Loads the ad into the same contentAdLayout container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the references, so no fetch outlives the activity
	 * through these fields.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone kinds used by checkStoragePermissionAndSet. A
	 * grant sets the recorded track as the matching sound. An empty grantResults array counts as a
	 * denial. Any other code goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		                                      int[] grantResults) 
	{
		switch (requestCode) {
			case 1:
				boolean granted = grantResults.length > 0 
				         && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					int type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingRequestItem, type);
				}
				break;
			case 2:
				granted = grantResults.length > 0 
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					int type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingRequestItem, type);
				}
				break;
			case 3:
				granted = grantResults.length > 0 
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					int type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingRequestItem, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, granted or not, so a later result cannot
		// reuse it.
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Request code 50 returns from the write-settings screen; if writing is now allowed and a
	 * request is still pending, the storage permission step follows; otherwise the request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestItem != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRequestItem);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	/**
	 * The scroll row and player state are saved on every pause, so restoreScrollPosition can find
	 * them when the list is rebuilt.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override 
	protected void onUserLeaveHint() 
	{
		return;
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED triggers a new expansion and SAVED
	 * a reload with a 24 hour max age; other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast21923_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				requestPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * Marks that the activity is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override 
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is shown;
	 * otherwise no offset is written and onCreate restores 0.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Creates the managed dialogs. Id 2 is the track info dialog; its inflated view is kept in
	 * trackInfoView so onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo. Id 3
	 * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				int layoutId = R.layout.audio_track_info;
				trackInfoView = inflater.inflate(layoutId, null);
				builder = new AlertDialog.Builder(this);
				int titleId = R.string.track_info_dialog_title;
				builder.setTitle(titleId);
				builder.setView(trackInfoView);
				int okId = android.R.string.ok;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
		                showingTrackInfo = false;
		            }
                };
				builder.setPositiveButton(okId, listener);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				int messageId = R.string.getting_track_info;
				String message = getString(messageId);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Removing the dialog rather than only dismissing it means the next showDialog(3)
				// builds a new one, and onPrepareDialog then starts a new fetch.
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
						    pendingTrackInfoItem = null;
							removeDialog(3);
						}
					} 
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			default:
                dialog = super.onCreateDialog(id);
                break;
		} 
		return dialog;
	}

}
