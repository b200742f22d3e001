/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, a status line
 * and download, cancel and delete actions. onStart gets the playlist, shows the track, binds an
 * audio playback service and an audio cache service, and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of these. The services report playback state,
 * position, download progress and cache status by broadcast, and each receiver compares the
 * reported URL with the shown track's URL before changing the views or menu items. User actions
 * from the buttons, the context menu and the options menu go to the services as direct calls on
 * the bound instances, or as intents when a service is not bound. The playlist, trackIndex, both
 * service references and the cached view references are shared by all of these paths.
 */
package com.mivorio.dev341420.app419900;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev341420.app419900.AudioService.PlaybackState;
import com.mivorio.dev341420.app419900.CacheItem.CacheItemStatus;

import java.util.Date;

/**
 * Extends the app's base activity and overrides its hooks for analytics titles, toolbar, parent
 * navigation and swatch colors.
 */
public class Podcast21922_Episode extends MivorioActivity {

    /**
     * A value of -1 means not yet resolved. onCreate looks the section up by the list activity's
     * class name, and showTrack uses it to look up the section name.
     */
    int sectionId = -1;

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop, so it is null whenever
     * the audio service is not bound. Every use checks it first or relies on a helper that does.
     */
    private AudioService audioService;
    /**
     * Set before bindService returns, so a later onStart does not bind a second time while the
     * connection is still pending. onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the current time text.
     */
    private boolean blinkVisible;
    private boolean cacheServiceBound;
    /**
     * Can be replaced by the audio service's own instance when the service already holds the same
     * playlist, so both sides then read the same current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown track within playlist, or -1 when none is shown. It is saved under
     * "Track" in onSaveInstanceState and restored in onCreate.
     */
    private int trackIndex = -1;
    private int toolbarColor;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * Plays the same role for the cache service that serviceBindRequested plays for the audio
     * service; onStop resets it so the next onStart starts and binds the cache service again.
     */
    private boolean cacheStartRequested;
    private boolean showShare = true;
    /**
     * Mode used by the play button and the context menu's play item. onStart reloads it from the
     * preferences. STREAM plays a remote file at once; any other mode starts a download instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu; shared by all
     * instances of this activity.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    /**
     * Used to replace the deletion message with the normal status after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * The four menu item references stay null until onCreateOptionsMenu runs, so updateGotoItem,
     * updateMenuItems and onPrepareOptionsMenu check each one before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily the first time a progress broadcast or hideDownloadProgress needs it.
     */
    private ProgressBar downloadProgress;


    /**
     * Tint used for the control icons and labels until applyColorFilters replaces it with a theme
     * or swatch color.
     */
    private int controlColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Kept as fields so setPlayingControls can swap the same two instances onto the buttons area
     * without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

	// ------------------------------------------------------------------
	// SEEKBAR
	// ------------------------------------------------------------------

	private SeekBar getSeekBar() {
		// Lazy lookup. Callers test the return value and then use the seekBar field directly,
		// which this call has just filled. onStop clears the field, so the next call looks the
		// view up again.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	// ------------------------------------------------------------------
	// LOCAL BROADCAST RECEIVERS
	// ------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts. Every branch except LOADED reads a URI extra and
		 * ignores the broadcast unless it equals the shown track's URL, so events for other
		 * episodes leave this screen unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED only matters for the two cache files this activity selects and merges in
			// onStart and cacheConnection; a loaded file can change which menu entries apply.
			if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");
				if ((filename != null) &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals("Podcast21922_cache.dat")))
				{
					updateMenuItems();
				}
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// getCurrentFile returns an empty string when no track is shown, so the null and
				// length checks keep an empty URI from matching it.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile()))
						updateMenuItems();
				}
            } else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now local, so the
                // progress bar goes, the menu switches to delete, and the stored status becomes
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItemStatus.DOWNLOADED);

                        // Store the playback position along with the new status, if known.
                        if (cacheService != null && playlist != null) {
                            // A position of -1 means no audio service is on this track. In that case
                            // only the status is stored, so the saved progress is kept.
                            int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
                            if (position != -1) {
                                // For example, if the player is on this track at 65000 ms, both
                                // the position 65000 and DOWNLOADED are stored in one call.
                                cacheService.setProgressWithStatus(fromUri, position, CacheItemStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                            }
                        }
                    }
                }
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action)) {
				// The current URL is read once and compared with the deleted URI; the delayed
				// runnable reads it again, since the shown track may have changed by then.
				String currentFile = getCurrentFile();
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(currentFile)) {
						// The deletion message stays for 4500 ms. The runnable then replaces it
						// with the playback state, or with the cache status when the player is
						// neither playing nor paused.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
							handler.postDelayed( new Runnable() {
								@Override
								public void run() {
									// Checks run in this order: playing, then paused, then the
									// cache status. If both services are null, the deletion
									// message stays, and only the menu is refreshed.
									if (audioService != null) {
										if (audioService.isPlaying())
											Podcast21922_Episode.this.setStatusText(
												CacheItemStatus.PLAYING);
										else if (audioService.isPaused())
											Podcast21922_Episode.this.setStatusText(
												CacheItemStatus.PAUSED);
										else if (cacheService != null) {
											Podcast21922_Episode.this.setStatusText(
												cacheService.getStatus(getCurrentFile()));
										}
									}
									else if (cacheService != null) {
										Podcast21922_Episode.this.setStatusText(
											cacheService.getStatus(getCurrentFile()));
									}
									// The menu is refreshed again after the delay so the delete
									// entry reflects the cache state at that time.
									updateMenuItems();
								}
			            	}, 4500);
						Toast.makeText( Podcast21922_Episode.this,
							   context.getString(R.string.downloaded_file_deleted),
							   Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancel from the cache service only changes the status and the menu; the
				// FileDownloader cancel branch also hides the progress bar.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItemStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action)) {
				// Prefers the service's own error text inside the error_message format, and falls
				// back to the generic ERROR label when the extra is missing or empty.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra(
							"com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
							setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
						else
							setStatusText(CacheItemStatus.ERROR);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI, and
				// carries the new status as a constant name.
				String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must be the exact name of a CacheItemStatus
							// constant; any other string makes valueOf throw
							// IllegalArgumentException.
							CacheItemStatus status = CacheItemStatus.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}

	}

	// ------------------------------------------------------------------
	// FileDownloaderReceiver
	// ------------------------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Reacts to byte-level download broadcasts for the shown track: progress text and bar,
		 * cancel and error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {

						// Both extras default to 0 when missing. A total of 0 is treated as an
						// unknown size, and only the downloaded amount is shown.
						long progress = intent.getLongExtra(
							"com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
							"com.mivorio.dev341420.app419900.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							String downloadFormat = context.getString(
								R.string.downloading_x_of_y_bytesize);
							String text = TimeFormatter.formatDownloadProgress(context, progress, total,
								downloadFormat);
							setStatusMessage(text);

							// The progress bar only takes int values.
							int progressValue = TimeFormatter.toProgressValue(progress);
							int totalValue = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								// The bar stays visible while the download is under way and hides
								// once progress reaches the total, for example at 5000000 of
								// 5000000 bytes.
								downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
							}
						} else {
							String downloadFormat = context.getString(
								R.string.downloading_x_bytesize);
							String text = TimeFormatter.formatDownloadSize(context, progress,
								downloadFormat);
							setStatusMessage(text);
						}
						// The menu is refreshed on each progress broadcast; updateMenuItems
						// invalidates the menu only when a visibility actually changes.
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Unlike the cache service's cancel branch, this one also hides the progress bar.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheItemStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR".equals(action)) {
				// Same message choice as the cache error branch, plus hiding the progress bar.
				String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra(
							"com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
							setStatusMessage(context.getString(R.string.error_message,
								errorMessage));
						else
							setStatusText(CacheItemStatus.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// AudioServiceReceiver
	// ------------------------------------------------------------------

	/**
	 * Receives broadcast messages from AudioService about playback state,
	 * position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as a PlaybackState constant name. The player type defaults to
				// 0, which never matches the 2 this activity uses.
				String state = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra(
						"com.mivorio.dev341420.app419900.extra.CURRENT_ITEM");
				// Only broadcasts about player type 2 (the value this activity puts on its own
				// PLAY intents), for this playlist's current track, drive the controls here. A
				// state change from any other player, playlist or track shows the position stored
				// for this track, shows the play button and stops the blinking time.
				if (playerType != 2 ||
						playlist == null || currentItem == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!currentItem.isSameAs(playlist.getCurrentItem())) {
					// Because the service is not on this track, setupSeekBar falls back to the
					// position stored in the cache for the shown track.
					setupSeekBar();
					setPlayingControls(false);
					stopBlinking();
				} else {
					// The play state of our playlist has changed
					setPlayingControls(PlaybackState.valueOf(
						state) == PlaybackState.Playing);
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// Re-initialize the seek bar to the actual media progress and
						// show the current cache status.
						setupSeekBar();
						stopBlinking();
                        setStatusText(getCacheState(getCurrentFile(), CacheItemStatus.PLAYING));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						// If the track is paused, blink the current time.
						startBlinking();
                        setStatusText(CacheItemStatus.PAUSED);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						// If the track has stopped, reset the seekbar and show the cache status.
						resetProgress();
						stopBlinking();
                        setStatusText(getCacheState(getCurrentFile(), CacheItemStatus.STOPPED));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                        // "Buffering" is shown only for a remote item that the cache does not hold
                        // yet; local files and cached downloads skip the message.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null ||
                                        !cacheService.isReady(item.url))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// If we're playing our playlist, make sure the "goto current track" item is
						// up-to-date.
						updateGotoItem();
					}
				}
			} else if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action)) {
                // Position reports for any file other than the shown one are ignored.
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The position is in milliseconds, the same unit as the seek bar's max set
						// from the track duration or the service duration.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
                    // Storing each position in the cache lets showCachedProgress put the bar back
                    // at that point when this track is shown again.
                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }
			} else if ("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)) {
				// The playing track of this playlist and player has changed; show it if it isn't
				// shown yet.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", -1);
				// isPlaylistActive is tested before audioService.getPlayerType() and returns false
				// when audioService is null, so the call cannot reach a null service.
				if (newTrackIndex != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null) {
                    setStatusText(CacheItemStatus.ERROR);
				}
			}
		} // onReceive
	}

	/**
	 * Adds an entry only if the menu has no item with that id yet, so one id never appears twice
	 * in the same menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add( Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * True when the bound service holds this activity's playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds the check that the service's track index equals the shown one. It does not look at the
	 * play state, so it is also true while paused or stopped on this track.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Compares only the playlist's own current index with the shown index; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Empty and null names never match, even though getCurrentFile returns an empty string when no
	 * track is shown.
	 */
	private boolean isCurrentFile(String name) {
		return (name != null && name.length() > 0 && name.equals(getCurrentFile()));
	}

	/**
	 * Uses the same test as isPlayingCurrentTrack, so a tap does nothing while the service is on
	 * another track. The cache status becomes PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFile(), CacheItemStatus.PAUSED);
			Intent intent = new Intent( "com.mivorio.dev341420.app419900.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The URL doubles as the key for cache status and stored progress. The empty result for no
	 * playlist or a bad index never equals a real URI in the receivers.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.url;
		}
		return "";
	}

	/**
	 * NONE stands in for "unknown" while the cache service is not bound.
	 */
	private CacheItemStatus getCacheStatus(String filename) {
		if (cacheService != null)
			return cacheService.getStatus(filename);
		else
			return CacheItemStatus.NONE;
	}

	/**
	 * Example: for a file the cache does not know, getStatus gives NONE, so the caller's PLAYING
	 * is shown; for a downloaded file, DOWNLOADED is shown instead of PLAYING.
	 */
	private CacheItemStatus getCacheState(String filename, CacheItemStatus ifNotCached) {
		CacheItemStatus status = CacheItemStatus.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(filename);
		if (status == CacheItemStatus.NONE)
			status = ifNotCached;
		return status;
	}

	/**
	 * Returns true if the specified file is queued or downloading.
	 * @param filename is the name of the file to check
	 * @return true if the specified file is queued or downloading
	 */
	private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null)
            return false;
		CacheItemStatus status = cacheService.getStatus(filename);
		return (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING);
	}

	/**
	 * False while the cache service is unbound. Any status other than the four listed allows a
	 * download, so a cancelled or failed item can be downloaded again.
	 */
	private boolean canDownload(String filename) {
        if (cacheService == null)
            return false;
		CacheItemStatus status = cacheService.getStatus(filename);
		return (status != CacheItemStatus.QUEUED &&
				status != CacheItemStatus.DOWNLOADING &&
				status != CacheItemStatus.DOWNLOADED &&
				status != CacheItemStatus.PLAYING);
	}

	private boolean isDownloading(String filename) {
        if (cacheService == null)
            return false;
		return (cacheService.getStatus(filename) == CacheItemStatus.DOWNLOADING);
	}
	/**
	 * Redraws the controls from the service's present state without waiting for a broadcast;
	 * showTrack calls it last, so it can override the status that showTrack set from the cache.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			setPlayingControls(audioService.isPlaying());
			// The service's state counts only when it is on this track; any other shows as stopped.
			PlaybackState state = isPlayingCurrentTrack() ? audioService.getState() : PlaybackState.Stopped;
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				setStatusText(getCacheState(getCurrentFile(), CacheItemStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				// A paused track keeps its position on the bar, and the time text blinks to mark
				// the pause.
				startBlinking();
				setStatusText(CacheItemStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				// The bar shows the position stored for this track, so a later play resumes there.
				setupSeekBar();
				stopBlinking();
				setStatusText(getCacheState(getCurrentFile(), CacheItemStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null ||
								!cacheService.isReady(item.url))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// UI UPDATE METHODS
	// ------------------------------------------------------------------

	/**
	 * Shows the details of the track at the specified index.
	 */
	private void showTrack(int index) {
		// An index the playlist rejects leaves every view and trackIndex unchanged.
		if (playlist == null)
			return;
		AudioItem track = playlist.getItem(index);
		if (track == null)
			return;
		// trackIndex is set before any view work, so getCurrentFile and the other helpers called
		// below already refer to the new track.
		trackIndex = index;
		String title = track.title;
		String description = track.description;
		String date = "";
		// A date that DateParser understands is shown relative to now at minute resolution, with
		// abbreviated units and months; a date it cannot parse is shown as the raw string.
		if (track.date != null && track.date.length() > 0) {
			Date d = DateParser.parse(track.date);
			Date now = new java.util.Date();
			if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(),
					now.getTime(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = track.date;
			}
		}
		TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		// The label uses a 1-based position; for example, index 0 in a playlist of 12 passes 1 and
		// 12 to the x_of_y string.
		if ((trackIndex != -1) && (playlist != null)) {
			String trackLabel = getString(
				R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
		} else {
            if (trackText != null)
			    trackText.setVisibility(View.GONE);
		}


		TextView dateText = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
		} else
			if (dateText != null)
                dateText.setVisibility(View.GONE);

		TextView descText = (TextView) findViewById(R.id.description_text);
        if (descText != null)
            descText.setText((description == null ? getString(R.string.no_description) : description));

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

        String artistName = "";
		if (artistName.length() > 0) {
			if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
                artistLine.setVisibility(View.GONE);
			if (artistText != null)
                artistText.setVisibility(View.GONE);
		}
        // The status comes from the cache first. The progress bar is hidden unless this track is
        // downloading, so a bar left from another track does not linger. Then the stored position
        // is put on the seek bar.
        updateCacheStatus(track.url);
        if (getCacheStatus(track.url) != CacheItemStatus.DOWNLOADING)
            hideDownloadProgress();
        showCachedProgress(track.url);
        // The duration is in seconds while the bar works in milliseconds; for example, 1800 s
        // gives a max of 1800000. With no duration, the previous max and total text stay.
        if (track.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(track.duration));
			if (getSeekBar() != null)
				seekBar.setMax(track.duration * 1000);
        }
        // The menu items are refreshed for the new track, and syncPlaybackState then applies the
        // live service state when the service is on this track.
        updateGotoItem();
        updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		final StringBuilder fullTitle = new StringBuilder("Podcast (");
		fullTitle.append(AppResources.getName(this, sectionId)).append(")");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Title reported to analytics for this screen.
		return getString(R.string.Podcast21922_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Looks the view up lazily and keeps it for later calls; it does nothing if the layout has no
	 * such view.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

    /**
     * Updates the current position text with the specified time string.
     * @param time is the currently position, formatted as a time string
     */
	private void setCurrentTime(String time) {
		// Same lazy lookup as setTotalTime. The view is also the target of the blink runnable and
		// stopBlinking, which rely on this field having been filled.
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Resets progress text to 0:00 and sets the seekbar progress to 0.
	 */
	private void resetProgress() {
		// Reset seekbar
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Also called by the Stopped branch of the playback receiver, so a finished or stopped
		// track starts again from zero.
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Initializes the seekbar, updating the current and total time text
	 * views and the seek bar so they contain the current playback
	 * information.
	 */
    private void setupSeekBar() {
		// Unlike getSeekBar, this looks the view up on every call, so the field is refreshed after
		// onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isMyPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isPlayingCurrentTrack =
				(isMyPlaylist) && (audioService.currentTrackIndex == trackIndex);
			// Live values are used only when the service has prepared media and is on this track;
			// otherwise the bar shows the stored position for the shown track.
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				String totalTime = duration > 0
						? TimeFormatter.formatMillis(duration) : "0:00";
                setTotalTime(totalTime);

				// The updater reposts itself each second while playing, so one post here keeps the
				// time moving until playback stops or pauses.
				if (audioService.isPlaying()) {
					// start a delayed runnable to update the time every second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// With no cache service or no item, the bar goes to 0 but the time text keeps
				// whatever it showed before.
				AudioItem item = (playlist != null ?
					playlist.getItem(trackIndex) : null);
				if (cacheService != null && item != null) {
					int pos = cacheService.getProgress(item.url);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}
			// The listener is replaced on each call and acts only on user drags. The service seeks
			// only when it is on this track; otherwise the new position is just stored, so the
			// next play starts there through getSeekPosition. A drag while the audio service is
			// unbound changes nothing but the bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
                            boolean isMyPlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isPlayingCurrentTrack =
                                    (isMyPlaylist) && (audioService.currentTrackIndex == trackIndex);
                            if (isPlayingCurrentTrack)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            // make sure we set progress on the current "disk" file,
                            // which might not be the currently-playing file (for example,
                            // when streaming).
                            if (cacheService != null)
                                cacheService.setProgress(getCurrentFile(), progress);
                        }
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The buttons show pause only when the service is playing this very track.
			if (audioService.isPlaying() && isPlayingCurrentTrack)
				setPlayingControls(true);
			else
				setPlayingControls(false);
		}
	}

	/**
	 * Starting the service before binding keeps it running after this activity unbinds in onStop.
	 * When already bound, no new connection callback will come, so the controls are refreshed here
	 * instead.
	 */
	private void startAndBind(Intent i) {
		startService(i);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService( i, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Service is already bound; refresh the playback controls.
			setupSeekBar();
		}
	}

	/**
	 * Local files and assets are played at once. A remote, non-live item is played at once if the
	 * cache holds it; otherwise it is streamed in STREAM mode or queued for download in other
	 * modes. Live streams and other items fall through without action, and a remote item with no
	 * cache service shows an error toast.
	 */
	private void playEpisode(PlayMode streamType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist and player type 2 before the PLAY intent, so its
			// broadcasts carry type 2 and pass the filter in AudioServiceReceiver.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset())
				{
					// Local content is played directly.
					Intent i = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					i.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
					// The seek position comes from the bar, which holds the stored or dragged
					// position, so playback resumes there. The same value is stored in the cache.
					int seekPosition = getSeekPosition();
					i.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
                        cacheService.setProgress(item.url, seekPosition);
					setStatusText(CacheItemStatus.PLAYING);
					startAndBind(i);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isReady(item.url)) {
							// The file is already present, and we're trying to play; just
							// let the audio service do it.
							Intent i = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null,
									this.getApplicationContext(), AudioService.class);
							i.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.url, seekPosition);
							// If the service is already streaming this same file, the status says
							// STREAMING rather than PLAYING.
							setStatusText(audioService != null && audioService.getCurrentItem() != null &&
								isCurrentFile(audioService.getCurrentItem().url) &&
								audioService.isStreaming() ?
									CacheItemStatus.STREAMING : CacheItemStatus.PLAYING);
							startAndBind(i);
						} else {
							String currentTrackUri = item.url;

							if (streamType == PlayMode.STREAM) {
								// Start streaming the track
								Intent i = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null,
										this.getApplicationContext(), AudioService.class);
								i.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
								i.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								i.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.url, seekPosition);
								// The reverse check: the status reads PLAYING only if the service
								// is already playing this file from local storage.
								setStatusText(audioService != null && audioService.getCurrentItem() != null &&
									isCurrentFile(audioService.getCurrentItem().url) &&
									audioService.isPlayingLocalFile() ?
										CacheItemStatus.PLAYING :
										CacheItemStatus.STREAMING);
								startAndBind(i);
							} else if (canDownload(currentTrackUri)) {
								// Start the download so it can be played once complete.
								String file = item.url;
								if ((file != null) && (file.length() > 0)) {
									if (StorageChecker.isAvailable()) {
										// The current bar position is stored first, so playback
										// after the download can resume from it.
										cacheService.setProgress(item.url, getSeekPosition());
										boolean enqueued = cacheService.downloadFile(file, true);
										// downloadFile returns false when the download could not
										// be queued, which is reported with a toast.
										if (!enqueued) {
											Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}

			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null)
			seekPosition = seekBar.getProgress();
		return seekPosition;
	}

    /**
     * Updates the cache status text with the current cache status for the
     * specified file.
     * @param currentFile is the file to update
     */
	private void updateCacheStatus(String currentFile) {
        // Nothing changes while the cache service is unbound, so the status text keeps its
        // previous value.
        if (cacheService != null) {
			setStatusText(cacheService.getStatus(currentFile));
        }
    }

    /**
     * Hides the download progress view.
     */
    private void hideDownloadProgress() {
        // Hide the progress bar
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Sets the seekbar and the current time text to the cached progress.
     * @param file is the name of the file on disk (the cached file)
     */
    private void showCachedProgress(String file) {
        // show cached position, if any
        if (cacheService != null) {
            // Only a positive stored position moves the bar; a stored 0 leaves the bar and time
            // text as they were.
            int position = cacheService.getProgress(file);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Sets the status text view to the specified status.
     * @param status is a CacheItemStatus value
     */
    private void setStatusText(CacheItemStatus status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
            // STOPPED and READY clear the line instead of showing a label; every other status
            // shows its localized label.
            if (status == CacheItemStatus.STOPPED ||
                    status == CacheItemStatus.READY) {
                statusText.setText("");
            } else
                statusText.setText(status.getLabel(this));
        }
	}

    /**
     * Updates the status text message.
     * @param status is a string to set as the status.
     */
    private void setStatusMessage(String status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
            statusText.setText(status);
        }
	}

	private void setPlayingControls(boolean playing) {
		// Besides swapping the play and pause button visibility, this points taps on the whole
		// buttons area at the matching listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			// A tap on the buttons area pauses while playing and plays otherwise.
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the mode from the preferences, so a tap may stream or start a download
			// depending on the setting.
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements  View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Does nothing unless the service is on the shown track.
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service instance; if it resolves to null, the
			// method returns with serviceBound still false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null)
				return;
			serviceBound = true;

			// Initialize the UI
			setupSeekBar();

			// If we have a pending playlist, check to see if the service is currently
			// playing it.  If it is, allow playback to continue as is.  If not, hand
			// our playlist to the service.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Service is currently playing our playlist; use the service's
						// instance to control playback.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playerState != PlaybackState.Preparing &&
							servicePlaylist.playerState != PlaybackState.Playing &&
							servicePlaylist.playerState != PlaybackState.Paused) {
						// Service holds an idle playlist; replace it with ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// Service has an empty playlist; give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
                // The menu is invalidated so onPrepareOptionsMenu can recompute the goto item now
                // that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == PlaybackState.Paused)) {
                    // Player is paused on our track; blink the current time.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
                // With a playlist of its own, the activity never adopts the service's playlist
                // below.
                return;
            }

			// Without a playlist of our own, show the one the service is playing if
			// it belongs to this activity.
			Playlist servicePlaylist = audioService.getPlaylist();
			// Only a type 2 playlist whose owner matches this class, by full name or by containing
			// the owner name, is adopted and shown, at the service's current track.
			if (servicePlaylist != null && servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
				String ownClassName = Podcast21922_Episode.this.getClass().getName();
                if (ownClassName.equals(servicePlaylist.ownerClassName) || ownClassName.contains(servicePlaylist.ownerName)) {
                	playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The flags let the next onStart decide whether to bind again; views are left as they
			// are.
			serviceBound = false;
			audioService = null;
		}
	};

    /**
     * The goto item is shown when the service plays this playlist but the playlist's current track
     * is not the shown one. The menu is invalidated only on a real change.
     */
    private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = (gotoCurrentTrackItem.isVisible());
			boolean show = (audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack());
			if ((wasVisible != show)) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
    }

    /**
     * The download entry needs a remote file that is not ready and is downloadable, cancel needs
     * an active download, and delete needs a ready file. Without both services' data, all three
     * are hidden. Invalidating only on change matters because download progress broadcasts call
     * this many times.
     */
    private void updateMenuItems() {
        boolean itemsChanged = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean supportsDownload = (item != null && item.isRemote() &&
                    !cacheService.isReady(currentFile));
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = supportsDownload &&
                        canDownload(currentFile);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = supportsDownload &&
                        isDownloading(currentFile);
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible =
                        cacheService.isReady(getCurrentFile());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    itemsChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsChanged = true;
            }
        }

        if (itemsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Polls the service once per second while it plays. After a pause, it runs one last time and
     * does not repost. While the service is on another track, it keeps polling without moving the
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isMyPlaylist = ((playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isPlayingCurrentTrack =
						(isMyPlaylist) && (audioService.currentTrackIndex == trackIndex);
					if (isPlayingCurrentTrack) {
						int pos = audioService.getCurrentPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatMillis(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// re-run every 1 sec while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Needs currentTimeText to have been looked up. Forcing it visible keeps a stop from leaving
	 * the time hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeText != null) {
			blinkHandler.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the time text between visible and invisible; BlinkHandler decides when runs
	 * happen.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkHandler != null)
			blinkHandler.start();
	}

	// ------------------------------------------------------------------
	// CONTEXT MENU EVENT HANDLERS
	// ------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The play button, pause button and buttons area are registered for this menu in onCreate.
		// The header is set even when no items follow because a service or the playlist is
		// missing.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null)
            return;

        // Case A covers a remote file not yet in the cache, which can be downloaded or streamed.
        // Case B covers local, asset or already cached files, which can only be played, paused or
        // stopped.
        AudioItem item = playlist.getItem(trackIndex);

        // (A) Can download and can store locally
        if (item != null && item.isRemote() &&
                !cacheService.isReady(getCurrentFile())) {
            // audiofile does not exist in cache and can be downloaded; let user
            // download the track.
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                // Ids 11 to 19 are the ones matched in onContextItemSelected.
                addMenuItem( menu, 11,
                        R.string.audio_context_menu_download_and_play);
                addMenuItem( menu, 12,
                        R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13,
                        R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = false;
            if (cacheService != null) {
                CacheItemStatus status = cacheService.getStatus(getCurrentFile());
                canStream = (status != CacheItemStatus.STREAMING &&
                        status != CacheItemStatus.DOWNLOADING &&
                        status != CacheItemStatus.DOWNLOADED &&
                        status != CacheItemStatus.PLAYING &&
                        status != CacheItemStatus.PAUSED);
            }
            if (canStream) {
                addMenuItem( menu, 14,
                        R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem( menu, 16,
                        R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                    audioService.isPaused())) {
                addMenuItem( menu, 17,
                        R.string.audio_context_menu_stop);
            }

        // (B) The file cannot be downloaded for local storage.
        } else {
            // With no service, isPlayingCurrentTrack returns false, so the condition is decided
            // before audioService.isPlaying() is reached.
            if (audioService == null) {
                // audio service is not yet bound and therefore we fall back to
                // a basic play option.
                if (!isPlayingCurrentTrack() ||
                        !audioService.isPlaying()) {
                    addMenuItem( menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() ||
                        !audioService.isPlaying()) {
                    addMenuItem(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }
        }

		// Rewind is offered whenever the bar is past zero, which can be a stored position for a
		// track the player is not on. The field is read directly and may be null after onStop,
		// until the next lookup.
		int seekPosition = 0;
		if (seekBar != null)
			seekPosition = seekBar.getProgress();
		if (seekPosition > 0) {
            addMenuItem(menu, 18,
                    R.string.audio_context_menu_rewind);
		}

        // Delete is offered in both cases once the cache holds the file.
        if (cacheService.isReady(getCurrentFile())) {
            addMenuItem(menu, 19,
                    R.string.audio_context_menu_delete);
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Same as tapping the play button.
		case 15: { // play
                playEpisode(playMode);
                getActivityTitleForAnalytics();
			}
			return true;

		// Checked again here because the service may have moved to another track while the menu
		// was open.
		case 16: // pause
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		// Stops the service only when it holds this playlist, on any track.
		case 17: { // stop
				if (isPlaylistActive()) {
					Intent i = new Intent( "com.mivorio.dev341420.app419900.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(i);
				}
			}
			return true;

		// Seeks the service to 0 and clears the stored progress of the playlist's current item,
		// which can differ from the shown track. The bar is reset only when the service is on the
		// shown track.
		case 18: { // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.url, 0);
                    }
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;

		case 11: { // download and play
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    // A fresh request code from RequestCodes.next() is used for the pending intent
                    // that plays the track once the download ends.
                    int requestCode = RequestCodes.next();
                    PendingIntent pi = Podcast21922.buildPlayPendingIntent(
                            this, playlist, trackIndex, track.title,
							requestCode);
                    if (cacheService != null) {
                        cacheService.startDownload( getCurrentFile(), false, true, pi);
					} else {
                        // Without a bound cache service, the same request goes to the service as a
                        // DOWNLOAD intent carrying the URI, the autoplay flag and the pending
                        // intent.
                        Intent i = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                                                            this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                        i.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
                        i.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", pi);
                        startService(i);
                    }
                    getActivityTitleForAnalytics();
                }
            }
			return true;
		}

		// Nothing happens if the cache service is not bound.
		case 13: { // cancel download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
			return true;
		}

		// A plain download without autoplay, sent by direct call or by intent to the cache
		// service.
		case 12: { // download
            if (cacheService != null) {
                cacheService.downloadFile( getCurrentFile(), false);
				} else {
                Intent i = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                i.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                startService(i);
            }

			return true;
		}

		// The DELETED broadcast that follows drives the status message and menu refresh in
		// AudioCacheServiceReceiver.
		case 19: { // delete
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent i = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
					startService(i);
				}

				return true;
			}
		case 14: { // stream
				// Forces streaming whatever play mode the preferences set.
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
			}
			return true;
		}

        // Ids not handled above go to the base class.
        return super.onContextItemSelected(item);
	}

	// ------------------------------------------------------------------
	// LIFECYCLE MANAGEMENT
	// ------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor() {
		// This screen opts out of the base class's custom window color handling.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached, passing the "material"
		// key.
		return navHelper.isReachable(this, "material");
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for every receiver registered in onStart and removed in
		// onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21922_activity_title);

		// Initialize and set up all the UI.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button gets its click listener and also opens the context menu on long press.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (sectionId == -1) {
			// The section is looked up by the list activity's class name, and showTrack uses it to
			// look up the section name.
			sectionId = AppResources.getId(this, "com.mivorio.dev341420.app419900.Podcast21922");
		}

		// A saved track index is shown here only if a playlist is already present; otherwise
		// onStart shows it after fetching the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			// Show the specified item index
			Intent intent = getIntent();
			if (intent != null) {
                // A missing TRACK_INDEX extra gives -1, which showTrack rejects as an invalid
                // index.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21922_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 picks the control color from the toolbar theme
		applyColorFilters(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replace the current intent with the new one
			setIntent(intent);

			// Keep using the current playlist if there is no new one
			Playlist newPlaylist = Podcast21922_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			// Only change track if a valid index is set
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// showTrack also ignores indexes the playlist rejects, so a stale index cannot clear
			// the screen.
			if (index != -1)
				showTrack(index);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the current track only
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Order matters: the playlist and track come first so the service callbacks find them;
		// then the services are bound, the receivers registered, and the seek bar set up.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast21922_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

        playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The START intent only binds; the service is started explicitly by startAndBind when
		// something is played.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// On a first start, the cache service is started and bound. If it is still bound, the
		// cache files are selected and merged again directly.
		if (!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent i = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null,
				this.getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService( i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null){
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Podcast21922_cache.dat");
		}

		// Each receiver is created only while its field is null, and onStop clears the field, so
		// each start registers each receiver once.
		if (audioReceiver == null) {
			// Listen for playback broadcasts from AudioService.
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (fileDownloadReceiver == null) {
			// The filter also lists DOWNLOADED, which FileDownloaderReceiver has no branch for, so
			// it has no effect there.
			IntentFilter filter2 = new IntentFilter("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED");
			filter2.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS");
			filter2.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED");
			filter2.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloadReceiver, filter2);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter2 = new IntentFilter("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
			filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");
            filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");
			filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");
			filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");
			filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");
			filter2.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING");
			filter2.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter2);
			}
		}

        // Runs after the binds are requested; if the audio service is not bound yet, this does
        // nothing and onServiceConnected repeats it.
        setupSeekBar();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cacheServiceBound is set even if the reference resolves to null; the null check
            // below then skips the setup.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
				// The shared cache file is selected first, then the podcast's own cache file is
				// merged into it.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadAndMerge("Podcast21922_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);

						// The player's live position is shown for the track it is on; setupSeekBar
						// and the updater handle that case.
						boolean isForCurrentAudioItem =
								(audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
						// The player's own position is shown for the track it is playing.
						if (!isForCurrentAudioItem)
                        	showCachedProgress(item.url);
					}
                    // Refreshed now because the menu entries depend on cache state that was
                    // unknown before binding.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

        // If the audio cache changed, save the changes to the cache file.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

		// A completed or a pending bind is undone. The flags are reset so the next onStart binds
		// both services again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drop cached view references
		statusText = null;
		seekBar = null;
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
	}

	// ------------------------------------------------------------------
	// MENU EVENT HANDLERS
	// ------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is visible when the service holds this playlist and its current index is
		// set and differs from the shown index; the local trackIndex shadows the field, which is
		// read as this.trackIndex.
		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                boolean enabled = (isMyPlaylist && trackIndex != -1 &&
                        trackIndex != this.trackIndex);
                gotoCurrentTrackItem.setVisible(enabled);
			}
		}

        // Same rules as updateMenuItems, plus the downloadsEnabled gate. Here cancel stays visible
        // while the file is only queued, not just while it downloads.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean supportsDownload = (item != null && item.isRemote() &&
                    !cacheService.isReady(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(supportsDownload &&
                        canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(supportsDownload &&
                        isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(
                        cacheService.isReady(getCurrentFile()));
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references are kept so later broadcasts can change visibility without waiting for
		// the menu to be rebuilt.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is enabled, the share item is always an action with the share icon;
		// otherwise it is removed from the menu.
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Hands the inflated menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i;

		switch (item.getItemId()) {
            // Jumps to the playlist's current track, with a toast when there is none or no
            // playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            // Same download request as the context menu's download entry.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile( getCurrentFile(), false);
                    } else {
                            Intent j = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                            j.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                            j.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                            startService(j);
                    }
                }
            return true;

			// Same behaviour as the context menu's rewind.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem itemInfo = playlist.getCurrentItem();
                        if (itemInfo != null)
                            cacheService.setProgress(itemInfo.url, 0);
                    }
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;

			// Same behaviour as the context menu's stop.
			case R.id.stop: {
				if (isPlaylistActive()) {
					i = new Intent("com.mivorio.dev341420.app419900.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(i);
				}
			}
			return true;

			// Nothing happens if the cache service is not bound.
			case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
			}
			return true;

			case R.id.share: {
				// With no playlist, the activity title is shared; with a playlist but no valid
				// track, the shared text is empty.
				String content = getTitle().toString();
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					content = "";
					if (track != null) {
						String title = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						boolean haveArtist = (artist != null &&
								artist.length() > 0);
						boolean haveAlbum = (album != null &&
								album.length() > 0);
						boolean haveDate = (date != null && date.length() > 0);
						// Artist, album and date go in parentheses, separated by commas. A date
						// that does not parse is left out. The track URL follows after a space.
						if (haveArtist || haveAlbum || haveDate) {
							title += " (";
							if (haveArtist) {
								title += artist;
								if (haveAlbum) {
									title += ", " + album;
								}
								if (haveDate) {
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE|
														DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (haveAlbum) {
								title += album;
								if (haveDate) {
									Date d = DateParser.parse(date);
									if (d != null)
										title += ", " + DateUtils.formatDateTime(this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE|
														DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (haveDate) {
								Date d = DateParser.parse(date);
								if (d != null)
									title += DateUtils.formatDateTime(this,
											d.getTime(),
											DateUtils.FORMAT_SHOW_DATE|
													DateUtils.FORMAT_ABBREV_ALL);
							}
							title += ")";
						}
						title += " ";
						title += track.url;

						content = title;
					}
				}

				// Sent as plain text through the system chooser path of ACTION_SEND, wrapped in
				// the listening_to string.
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, content));
				startActivity(i);
			}
			return true;

            // Same delete request as the context menu's delete entry.
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                    } else {
                    Intent j = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                    j.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                    startService(j);
                }
			}
			return true;

			case R.id.preferences: {
					// Opens the podcast preferences; onStart reloads the play mode from them on
					// return.
					i = new Intent(this, PodcastPreferences.class);
					startActivity(i);
				}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int controlSwatchColor) {
		// A toolbar color of -1 leaves the backgrounds as they are; otherwise the controls and
		// header are painted with it.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			controls = (LinearLayout)findViewById(R.id.episode_header);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// A control color of -1 makes applyColorFilters fall back to the toolbar theme color.
		applyColorFilters(controlSwatchColor);
	}

	private void applyColorFilters(int color) {
		// With -1, the color comes from the toolbar theme attribute; if that attribute is not
		// found, the earlier controlColor stays. The play and pause icons are tinted with SRC_IN,
		// so only their shapes take the color, and the five labels get it as text color.
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getThemeColor(this, themeId);
				controlColor = color;
			}
		} else {
			controlColor = color;
		}

		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN );
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(controlColor);
		}
		labelView =(TextView) findViewById(R.id.status_text);
		if (labelView != null) {
			labelView.setTextColor(controlColor);
		}
		labelView = (TextView) findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(controlColor);
		}
		labelView = (TextView) findViewById(R.id.track_text);
		if (labelView != null) {
			labelView.setTextColor(controlColor);
		}
		labelView = (TextView) findViewById(R.id.date_text);
		if (labelView != null) {
			labelView.setTextColor(controlColor);
		}
	}

}
