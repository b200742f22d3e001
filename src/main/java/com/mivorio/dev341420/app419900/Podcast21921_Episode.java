/*
 * Shows one podcast episode from the shared current playlist and lets the user play, pause, stop,
 * rewind, seek, download, cancel, delete and share it. onStart binds an audio playback service and
 * an audio cache service, and onStop unbinds both. Between those calls the activity listens to
 * local broadcasts from the player, the cache and the file downloader, and reacts only to events
 * for the file of the shown track. showTrack does the central redraw: it sets trackIndex, fills
 * the text views, then refreshes status, seek bar, menus and playback controls. The seek position
 * is stored in the cache as per-file progress, and each play request sends that position to the
 * service so playback resumes there.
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

import java.util.Date;

public class Podcast21921_Episode extends MivorioActivity
{

	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is false,
	 * neither menu offers download entries.
	 */
	private static boolean downloadAllowed = true;


	/**
	 * Click handler used for the play button and for the buttons container while nothing plays; it
	 * plays the shown track in the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick( View v )
		{
			startPlayback( playMode );
			getActivityTitleForAnalytics();
		}
	}


	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}


	/**
	 * Click handler for the pause button and for the container while playing; pausePlayback itself
	 * ignores the click unless the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{

		@Override
		public final void onClick( View v )
		{
			pausePlayback();
		}
	}

	/**
	 * Playlist the shown track is indexed into; onServiceConnected may swap in the service's own
	 * instance when both are the same list, so current index and player state are shared.
	 */
	private Playlist playlist;
	/**
	 * Resource id of this screen, looked up in onCreate; -1 until then.
	 */
	int screenId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown; showTrack sets it only
	 * after getItem finds a track there, and onSaveInstanceState keeps it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Starting value only; onStart replaces it with the preferred mode before any click can use
	 * it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * These four items are taken from the inflated menu in onCreateOptionsMenu and stay null until
	 * then, so every updater checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Handler bound to the thread that creates the activity; used to delay the status refresh that
	 * follows a delete notice.
	 */
	private final Handler handler = new Handler();
	// Keeps the seek bar and current time in step with the player while it plays
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// onStop clears seekBar and audioService, and a callback posted earlier can still run
			// afterwards, so both are checked on every tick.
			if( seekBar != null && audioService != null )
			{
				if( audioService.isPlaying() || audioService.isPaused() )
				{
					// Only the same playlist at the same index counts; for any other track the bar
					// is left alone so it never shows another track's position.
					boolean sameTrack = false;
					if( playlist != null )
					{
						if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
						{
							sameTrack = true;
						}
					}
					if( sameTrack )
					{
						int progress = audioService.getCurrentPosition();
						if( progress > 0 )
						{
							seekBar.setProgress( progress );
							setCurrentTime( TimeFormatter.formatMillis( progress ) );
						}
						else
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}
				}
				// The loop reposts itself once a second only while playing; after a pause or stop
				// it ends, and a later syncSeekBar starts it again.
				if( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	};
	private SeekBar seekBar = null;
	/**
	 * Looks the bar up only when the cached reference is empty; onStop clears it, so the first
	 * call after a restart fetches the view again.
	 */
	private SeekBar getSeekBar()
	{
		if( seekBar == null )
		{
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		return seekBar;
	}
	/**
	 * Visibility to apply on the next blink tick; each tick applies it and then flips it, so the
	 * time view alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	// Toggles the current time view on and off
	private BlinkHandler blinkHandler = new BlinkHandler( new Runnable()
	{
		@Override
		public void run()
		{
			if( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts; applyColors
	 * replaces it from the theme or the toolbar swatch.
	 */
	private int currentColor = 0xDfffffff;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;


	/**
	 * Blinking marks the paused state; refreshPlaybackUi, updatePlaybackState and
	 * onServiceConnected start it when the player is paused on this track.
	 */
	private void startBlinking()
	{
		if( blinkHandler != null )
		{
			blinkHandler.start();
		}
	}


	/**
	 * After stopping, the time view is forced visible so a blink cannot leave it hidden; if the
	 * view was never looked up, nothing is stopped.
	 */
	private void stopBlinking()
	{
		if( blinkHandler != null )
		{
			if( currentTimeView != null )
			{
				blinkHandler.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}
	private int toolbarSwatchColor;
	private View buttonsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();


	/**
	 * The "go to current track" item is shown only when the service holds this playlist and the
	 * playlist's current index is a different track. For example, if track 3 plays while track 5
	 * is shown, it becomes visible. The menu is invalidated only when visibility actually flips.
	 */
	private void updateGotoItem()
	{

		if( gotoTrackItem == null )
		{
			return;
		}
		boolean currentVisible = gotoTrackItem.isVisible();
		boolean newVisible = false;
		if( audioService != null && trackIndex != -1 )
		{
			newVisible = isPlayingThisPlaylist();
			if( newVisible )
			{
				if( isCurrentTrack() )
				{
					newVisible = false;
				}
			}
		}
		if( currentVisible != newVisible )
		{
			gotoTrackItem.setVisible( newVisible );
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches; false without a
	 * service or a playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;
		if( audioService != null && playlist != null )
		{
			if( playlist.isSamePlaylist( audioService.getPlaylist() ) )
			{
				result = true;
			}
		}
		return result;
	}


	/**
	 * Compares against the playlist's own current index, not against the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		boolean result = false;
		if( playlist != null )
		{
			if( playlist.getCurrentIndex() == trackIndex )
			{
				result = true;
			}
		}
		return result;
	}


	/**
	 * Requires both the same playlist and the service's currentTrackIndex to equal the shown
	 * index; most playback controls are gated by this check.
	 */
	private boolean isPlayingCurrentTrack()
	{
		boolean result = false;
		if( audioService != null && playlist != null )
		{
			if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
			{
				result = true;
			}
		}
		return result;
	}


	/**
	 * Download is offered for a remote track that is not yet cached and is in a startable state.
	 * Cancel is offered while that file is DOWNLOADING. Delete is offered whenever the file is
	 * cached. Without a cache service or a playlist, all three are hidden. The menu is invalidated
	 * once, and only if some visibility changed.
	 */
	private void updateDownloadMenu()
	{
		boolean menuChanged = false;
		if( audioCache != null && playlist != null )
		{
			String fileLocation = getCurrentFile();
			AudioItem currentTrack = playlist.getItem( trackIndex );
			boolean isDownloadable = false;
			if( currentTrack != null && currentTrack.isRemote() )
			{
				isDownloadable = !audioCache.isReady( fileLocation );
			}
			if( downloadItem != null )
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = isDownloadable && canStartDownload( fileLocation );
				if( wasVisible != visible )
				{
					downloadItem.setVisible( visible );
					menuChanged = true;
				}
			}
			if( cancelDownloadItem != null )
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = isDownloadable && isDownloading( fileLocation );
				if( wasVisible != visible )
				{
					cancelDownloadItem.setVisible( visible );
					menuChanged = true;
				}
			}
			if( deleteItem != null )
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = audioCache.isReady( getCurrentFile() );
				if( wasVisible != visible )
				{
					deleteItem.setVisible( visible );
					menuChanged = true;
				}
			}
		}
		else
		{
			if( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible( false );
				menuChanged = true;
			}
			if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible( false );
				menuChanged = true;
			}
			if( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible( false );
				menuChanged = true;
			}
		}
		if( menuChanged )
		{
			supportInvalidateOptionsMenu();
		}
	}


	/**
	 * A download can start from any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * for example CANCELLED or ERROR allow a retry. Without the cache service the answer is false.
	 */
	private boolean canStartDownload( String fileLocation )
	{
		boolean result = false;
		if( audioCache != null )
		{
			CacheItem.CacheItemStatus itemStatus = audioCache.getStatus( fileLocation );
			result = (itemStatus != CacheItem.CacheItemStatus.QUEUED
				&& itemStatus != CacheItem.CacheItemStatus.DOWNLOADING
				&& itemStatus != CacheItem.CacheItemStatus.DOWNLOADED
				&& itemStatus != CacheItem.CacheItemStatus.PLAYING);
		}
		return result;
	}


	/**
	 * Used by the context menu and onPrepareOptionsMenu to decide whether a cancel entry makes
	 * sense.
	 */
	private boolean isQueuedOrDownloading( String fileLocation )
	{
		boolean result = false;
		if( audioCache != null )
		{
			CacheItem.CacheItemStatus itemStatus = audioCache.getStatus( fileLocation );
			result = (itemStatus == CacheItem.CacheItemStatus.QUEUED
				|| itemStatus == CacheItem.CacheItemStatus.DOWNLOADING);
		}
		return result;
	}


	private boolean isDownloading( String fileLocation )
	{
		boolean result = false;
		if( audioCache != null )
		{
			result = audioCache.getStatus( fileLocation ) == CacheItem.CacheItemStatus.DOWNLOADING;
		}
		return result;
	}


	/**
	 * Puts the cache's stored status for the file into the status line; with no cache bound it
	 * does nothing.
	 */
	private void refreshStatus( String fileLocation )
	{

		if( audioCache == null )
		{
			return;
		}
		setStatus( audioCache.getStatus( fileLocation ) );
	}


	/**
	 * Falls back to NONE when the cache service is not bound, so callers can compare without a
	 * null check.
	 */
	private CacheItem.CacheItemStatus getCacheStatus( String fileLocation )
	{
		CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.NONE;
		if( audioCache != null )
		{
			cacheStatus = audioCache.getStatus( fileLocation );
		}
		return cacheStatus;
	}


	/**
	 * Redraws the controls from the service's current state; without a bound service it returns
	 * and the controls keep their last look.
	 */
	private void refreshPlaybackUi()
	{
		if( audioService == null )
		{
			return;
		}
		setPlayButtonsVisible( audioService.isPlaying() );
		// The service's state counts only when it is on this track; any other shows as stopped.
		final AudioService.PlaybackState playerState = isPlayingCurrentTrack() ? audioService.getState() : AudioService.PlaybackState.Stopped;
		if( playerState == AudioService.PlaybackState.Playing )
		{
			syncSeekBar();
			stopBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.PLAYING;
			String fileLocation = getCurrentFile();
			// A status stored in the cache, such as STREAMING or DOWNLOADED, takes precedence over
			// the plain PLAYING label so the user sees how the track is being played.
			cacheStatus = resolveCacheStatus( fileLocation, cacheStatus );
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Paused )
		{
			startBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.PAUSED;
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Stopped )
		{
			// The bar shows the position stored for this track, so a later play resumes there.
			syncSeekBar();
			stopBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.STOPPED;
			String fileLocation = getCurrentFile();
			cacheStatus = resolveCacheStatus( fileLocation, cacheStatus );
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Preparing )
		{
			// While preparing, the buffering notice appears only for a remote track that the cache
			// does not hold; a cached or local file keeps its current status text.
			stopBlinking();
			if( playlist != null )
			{
				final AudioItem currentTrack = playlist.getItem( trackIndex );
				if( currentTrack != null && currentTrack.isRemote() )
				{
					if( audioCache == null || !audioCache.isReady( currentTrack.url ) )
					{
						setStatusText( getString( R.string.buffering ) );
					}
				}
			}
		}
	}


	/**
	 * URL of the shown track, or "" when there is no playlist or no item at trackIndex; the
	 * receivers reject empty names, so "" never matches a broadcast.
	 */
	private String getCurrentFile()
	{
		String fileLocation = "";
		if( playlist != null )
		{
			AudioItem currentTrack = playlist.getItem( trackIndex );
			if( currentTrack != null )
			{
				fileLocation = currentTrack.url;
			}
		}
		return fileLocation;
	}


	// Returns the cached status of the file, or the given default when the cache knows nothing about it
	private CacheItem.CacheItemStatus resolveCacheStatus( String fileLocation, CacheItem.CacheItemStatus cacheStatus )
	{
		// For example, with the default PLAYING and a stored DOWNLOADED, the result is DOWNLOADED;
		// with a stored NONE or no cache bound, the result is PLAYING.
		CacheItem.CacheItemStatus storedStatus = CacheItem.CacheItemStatus.NONE;
		if( audioCache != null )
		{
			storedStatus = audioCache.getStatus( fileLocation );
		}
		if( storedStatus != CacheItem.CacheItemStatus.NONE )
		{
			return storedStatus;
		}
		return cacheStatus;
	}


	/**
	 * Parent activity class names for the base class, read from a string array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}


	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}


	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Title string also placed in the toolbar by onCreate.
	 */
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Podcast21921_activity_title );
	}


	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}


	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Looks the view up lazily and ignores the call if the layout has no such view.
	 */
	private void setTotalTime( String text )
	{
		if( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}


	/**
	 * STOPPED and READY leave the status line blank; every other status shows its own label.
	 */
	private void setStatus( CacheItem.CacheItemStatus status )
	{
		if( statusTextView == null )
		{
			statusTextView = (TextView)findViewById( R.id.status_text );
		}
		if( statusTextView != null )
		{
			if( status != CacheItem.CacheItemStatus.STOPPED && status != CacheItem.CacheItemStatus.READY )
			{
				statusTextView.setText( status.getLabel( this ) );
			}
			else
			{
				statusTextView.setText( "" );
			}
		}
	}


	/**
	 * Free text overrides the status label, for example buffering, download progress, deleted
	 * notices or error messages.
	 */
	private void setStatusText( String text )
	{
		if( statusTextView == null )
		{
			statusTextView = (TextView)findViewById( R.id.status_text );
		}
		if( statusTextView != null )
		{
			statusTextView.setText( text );
		}
	}


	private void setCurrentTime( String text )
	{
		if( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}
	/**
	 * Receives the playback service and reconciles playlists: it adopts the service's list when
	 * both are the same, or replaces the service's list when that list is empty or idle.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
		{
			// The binder carries a reference to the service; if that reference is empty, the bind
			// is left as unbound and nothing else happens.
			audioService = (AudioService)( ( ServiceBinder )serviceBinder ).serviceReference.get();
			if( audioService == null )
			{
				return;
			}
			audioServiceBound = true;
			// Runs before the playlist checks, so the bar reflects the service as it stands at
			// connect time.
			syncSeekBar();
			if( playlist != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sendPlaylist = false;
				// A missing or empty service playlist is always replaced by this one.
				if( servicePlaylist != null  && servicePlaylist.size() != 0 )
				{
					if( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// The service's instance is adopted so this page and the service share one
						// current index and player state.
						playlist = servicePlaylist;
					}
					else
					{
						// Only replace the service's playlist when it is not in use
						final AudioService.PlaybackState stateNow = servicePlaylist.playerState;
						if( stateNow != AudioService.PlaybackState.Preparing
							&& stateNow != AudioService.PlaybackState.Playing
							&& stateNow != AudioService.PlaybackState.Paused )
						{
							sendPlaylist = true;
						}
					}
				}
				else
				{
					sendPlaylist = true;
				}
				if( sendPlaylist )
				{
					audioService.setPlaylist( playlist );
					// Player type 2 marks playback from this kind of page; broadcast handlers and
					// onServiceConnected compare against the same value.
					audioService.playerType = 2;
				}
				// Several menu items depend on the service, so the menu is rebuilt now that it is
				// connected.
				supportInvalidateOptionsMenu();
				if( audioService != null )
				{
					// The paused look is restored after re-binding only when this track is the
					// playlist's current item and matches the service's current item.
					if( playlist.getCurrentIndex() == trackIndex )
					{
						if( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							AudioItem currentTrack = playlist.getCurrentItem();
							if( currentTrack != null )
							{
								if( currentTrack.isSameAs( audioService.getCurrentItem() ) )
								{
									startBlinking();
								}
							}
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the page adopts a non-empty service playlist of
				// player type 2 whose owner is this class, or whose owner name appears in the
				// class name, and then shows its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null && servicePlaylist.size() > 0
					&& audioService.getPlayerType() == 2 )
				{
					final String ownClassName = getClass().getName();
					boolean updateGui = false;
					if( ownClassName.equals( servicePlaylist.ownerClassName ) )
					{
						updateGui = true;
					}
					else if( ownClassName.contains( servicePlaylist.ownerName ) )
					{
						updateGui = true;
					}
					if( updateGui )
					{
						playlist = servicePlaylist;
						showTrack( playlist.getCurrentIndex() );
					}
				}
			}
		}


		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the fields are cleared here; the bookkeeping in onStop still sees
			// audioServiceBinding and unbinds.
			audioServiceBound = false;
			audioService = null;
		}

	};
	/**
	 * audioServiceBound is true while a connection is live. audioServiceBinding is true from the
	 * bindService call until onStop, so onStart does not bind twice.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private AudioService audioService;


	/**
	 * The service is started as well as bound so it can keep playing after this page unbinds; if a
	 * connection already exists, only the seek bar is resynced.
	 */
	private void startAudioService( Intent audioServiceIntent )
	{
		startService( audioServiceIntent );
		if( !audioServiceBound )
		{
			audioServiceBinding = true;
			bindService( audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			return;
		}
		else
		{
			syncSeekBar();
		}
	}


	/**
	 * Pauses only when the service is on the shown track; the cache is marked PAUSED before the
	 * PAUSE intent goes out, so the stored status matches even before the state broadcast arrives.
	 */
	private void pausePlayback()
	{

		if( audioService == null )
		{
			return;
		}
		boolean sameTrack = false;
		if( playlist != null )
		{
			if( playlist.isSamePlaylist( audioService.getPlaylist() ) )
			{
				if( audioService.currentTrackIndex == trackIndex )
				{
					sameTrack = true;
				}
			}
		}
		if( !sameTrack )
		{
			return;
		}
		if( audioCache != null )
		{
			audioCache.setStatus( getCurrentFile(), CacheItem.CacheItemStatus.PAUSED );
		}
		Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
		startService( audioServiceIntent );
	}


	/**
	 * Chooses the play path from the track's source. Local files and assets play directly. A
	 * remote track that is not a live stream plays from the cache when the cache holds it, streams
	 * in STREAM mode, or is otherwise queued for download. Each play intent carries the track
	 * index, player type 2 and the seek bar position.
	 */
	private void startPlayback( final PlayMode requestedMode )
	{

		if( playlist == null )
		{
			return;
		}
		if( !playlist.isValidIndex( trackIndex ) )
		{
			return;
		}
		// The playlist is handed to the service before the PLAY intent so the intent's TRACK_INDEX
		// refers to this list.
		if( audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );
		}
		final AudioItem actualTrack = playlist.getItem( trackIndex );
		if( actualTrack == null )
		{
			return;
		}
		if( actualTrack.isLocalFile() || actualTrack.isAsset() )
		{
			final Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
			audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex );
			audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2 );
			// Seek position in milliseconds, taken from the bar; it is also stored as the file's
			// progress so a later visit resumes there.
			int seekTo = getSeekProgress();
			audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.SEEK_TO", seekTo );
			if( audioCache != null )
			{
				audioCache.setProgress( actualTrack.url, seekTo );
			}
			setStatus( CacheItem.CacheItemStatus.PLAYING );
			startAudioService( audioServiceIntent );
			return;
		}
		if( !actualTrack.isLiveStream() && actualTrack.isRemote() )
		{
			if( audioCache != null )
			{
				if( audioCache.isReady( actualTrack.url ) )
				{
					final Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex );
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2 );
					int seekTo = getSeekProgress();
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.SEEK_TO", seekTo );
					audioCache.setProgress( actualTrack.url, seekTo );
					{
						// For a cached file the label is STREAMING only when the service is
						// already streaming this same file; otherwise it is PLAYING.
						CacheItem.CacheItemStatus itemStatus = CacheItem.CacheItemStatus.STREAMING;
						boolean serviceMatches = false;
						if( audioService != null )
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if( serviceItem != null && isCurrentFile( serviceItem.url ) )
							{
								if( audioService.isStreaming() )
								{
									itemStatus = CacheItem.CacheItemStatus.STREAMING;
									serviceMatches = true;
								}
							}
						}
						if( !serviceMatches )
						{
							itemStatus = CacheItem.CacheItemStatus.PLAYING;
						}
						setStatus( itemStatus );
					}
					startAudioService( audioServiceIntent );
					return;
				}
				// Streaming mode plays the remote URL directly without waiting for the cache.
				if( requestedMode == PlayMode.STREAM )
				{
					Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex );
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2 );
					int seekTo = getSeekProgress();
					audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.SEEK_TO", seekTo );
					audioCache.setProgress( actualTrack.url, seekTo );
					{
						// The reverse choice: PLAYING only when the service is already playing
						// this same file locally, otherwise STREAMING.
						CacheItem.CacheItemStatus itemStatus = CacheItem.CacheItemStatus.PLAYING;
						boolean serviceMatches = false;
						if( audioService != null )
						{
							AudioItem serviceItem = audioService.getCurrentItem();
							if( serviceItem != null && isCurrentFile( serviceItem.url ) )
							{
								if( audioService.isPlayingLocalFile() )
								{
									itemStatus = CacheItem.CacheItemStatus.PLAYING;
									serviceMatches = true;
								}
							}
						}
						if( !serviceMatches )
						{
							itemStatus = CacheItem.CacheItemStatus.STREAMING;
						}
						setStatus( itemStatus );
					}
					startAudioService( audioServiceIntent );
					return;
				}
				// In any other mode an uncached remote track is queued for download instead of
				// played, but only from a startable cache status and with a non-empty URL.
				if( canStartDownload( actualTrack.url ) )
				{
					String fileLocation = actualTrack.url;
					if( fileLocation != null && fileLocation.length() > 0 )
					{
						if( StorageChecker.isAvailable() )
						{
							// The current bar position is stored first so playback after the
							// download can start from it; downloadFile is called with true here,
							// while the plain download entries pass false.
							audioCache.setProgress( actualTrack.url, getSeekProgress() );
							boolean requestDownload = audioCache.downloadFile( fileLocation, true );
							if( !requestDownload )
							{
								Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
						}
					}
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			}
		}
	}


	/**
	 * Exactly one of play and pause is visible, and the buttons container gets the matching click
	 * handler, so tapping anywhere on it acts like the visible button.
	 */
	private void setPlayButtonsVisible( boolean isPlaying )
	{
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}
		if( buttonsView != null )
		{
			buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
		}
		if( playButton != null )
		{
			playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
		}
		if( pauseButton != null )
		{
			pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
		}
	}


	/**
	 * Always looks the bar up again. When the service is prepared on this track, max is the
	 * service duration and progress is the live position. Otherwise the bar shows the progress
	 * stored in the cache, or 0 with no cache or track. The change listener is replaced on each
	 * call.
	 */
	private void syncSeekBar()
	{

		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if( seekBar != null && audioService != null )
		{
			boolean sameTrack = false;
			if( playlist != null )
			{
				if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
				{
					sameTrack = true;
				}
			}
			if( audioService.isPrepared() && sameTrack )
			{
				int maxTime = audioService.getDuration();
				seekBar.setMax( maxTime );
				int progress = audioService.getCurrentPosition();
				if( progress > 0 )
				{
					seekBar.setProgress( progress );
					setCurrentTime( TimeFormatter.formatMillis( progress ) );
				}
				else
				{
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
				// A duration of 0 or less shows "0:00" as total time instead of a formatted value.
				maxTime = audioService.getDuration();
				String durationText = "0:00";
				if( maxTime > 0 )
				{
					durationText = TimeFormatter.formatMillis( maxTime );
				}
				setTotalTime( durationText );
				if( audioService.isPlaying() )
				{
					// Starts the once-a-second progress loop; calling this again while playing
					// posts another copy of the runnable.
					seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
			else
			{
				AudioItem currentTrack = null;
				if( playlist != null )
				{
					currentTrack = playlist.getItem( trackIndex );
				}
				if( audioCache != null && currentTrack != null )
				{
					int progress = audioCache.getProgress( currentTrack.url );
					if( progress > 0 )
					{
						seekBar.setProgress( progress );
						setCurrentTime( TimeFormatter.formatMillis( progress ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
			}
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// A user drag seeks the service only when it is on this track, but the
					// position is always shown and stored. For example, dragging to 90000 while
					// another track plays stores 90000 ms for this file for the next play.
					if( fromUser && audioService != null )
					{
						boolean sameTrack = false;
						if( playlist != null )
						{
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
							{
								sameTrack = true;
							}
						}
						if( sameTrack )
						{
							audioService.seekTo( progress );
						}
						setCurrentTime( TimeFormatter.formatMillis( progress ) );
						if( audioCache != null )
						{
							audioCache.setProgress( getCurrentFile(), progress );
						}
					}
				}


				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{

				}


				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{

				}
			} );
			// The pause button shows only while the service plays this very track; playback of
			// another track leaves the play button visible.
			setPlayButtonsVisible( audioService.isPlaying() && sameTrack );
		}
	}


	/**
	 * Used when the player reports Stopped: the bar and time go back to zero regardless of any
	 * stored progress.
	 */
	private void resetSeekBar()
	{
		if( seekBar == null )
		{
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		if( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}


	/**
	 * Returns 0 when the layout has no seek bar, so play requests start from the beginning.
	 */
	private int getSeekProgress()
	{
		int seekTo = 0;
		if( getSeekBar() != null )
		{
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Receives the cache service, loads the cache files and then refreshes the status, saved
	 * progress and menus for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
		{
			audioCache = (AudioCacheService)( ( ServiceBinder )serviceBinder ).serviceReference.get();
			audioCacheBound = true;
			if( audioCache != null )
			{
				// Selects the shared cache file and then merges this podcast's own cache file into
				// it; onStart repeats the same pair when the connection already exists.
				audioCache.selectCache( "audio_cache.dat" );
				audioCache.loadAndMerge( "Podcast21921_cache.dat" );
				if( playlist != null )
				{
					AudioItem currentTrack = playlist.getItem( trackIndex );
					if( currentTrack != null )
					{
						refreshStatus( currentTrack.url );
						boolean isPlayingCurrent = false;
						if( audioService != null )
						{
							if( playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
							{
								isPlayingCurrent = true;
							}
						}
						// Stored progress is applied only when the service is not on this track;
						// otherwise the live position set by syncSeekBar is kept.
						if( !isPlayingCurrent )
						{
							restoreProgress( currentTrack.url );
						}
					}
					updateDownloadMenu();
				}
			}
		}


		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			audioCacheBound = false;
			audioCache = null;
		}

	};
	/**
	 * audioCacheStarted is set when start and bind are requested, before the connection arrives,
	 * so onStop unbinds even a bind that has not yet connected.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;


	/**
	 * Only positive stored progress moves the bar; 0 or no entry leaves the bar where it is.
	 */
	private void restoreProgress( String fileLocation )
	{
		if( audioCache != null )
		{
			int progress = audioCache.getProgress( fileLocation );
			if( progress > 0 && getSeekBar() != null )
			{
				seekBar.setProgress( progress );
				setCurrentTime( TimeFormatter.formatMillis( progress ) );
			}
		}
	}


	/**
	 * Draws the track at the given index and makes it the shown track; an index with no item
	 * returns before trackIndex changes, so -1 from an intent leaves the page as it was.
	 */
	private void showTrack( int trackIndex )
	{

		if( playlist == null )
		{
			return;
		}
		AudioItem track = playlist.getItem( trackIndex );
		if( track == null )
		{
			return;
		}
		this.trackIndex = trackIndex;
		String title = track.title;
		String description = track.description;
		String displayDate = "";
		{
			if( track.date != null && track.date.length() > 0 )
			{
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// units; a date that DateParser cannot read is shown as the raw string.
				Date trackDate = DateParser.parse( track.date );
				Date todaysDate = new Date();
				if( trackDate != null )
				{
					displayDate = DateUtils.getRelativeTimeSpanString(
						trackDate.getTime(), todaysDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
				}
				else
				{
					displayDate = track.date;
				}
			}
		}
		TextView titleText = (TextView)findViewById( R.id.title_text );
		if( titleText != null )
		{
			titleText.setText( title );
		}
		TextView trackText = (TextView)findViewById( R.id.track_text );
		if( this.trackIndex != -1 && playlist != null )
		{
			// The position is shown 1-based: index 0 in a playlist of 12 formats x_of_y with the
			// arguments 1 and 12.
			String trackDisplay = getString( R.string.x_of_y, this.trackIndex + 1, playlist.size() );
			if( trackText != null )
			{
				trackText.setText( trackDisplay );
				trackText.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if( trackText != null )
			{
				trackText.setVisibility( View.GONE );
			}
		}
		TextView dateText = (TextView)findViewById( R.id.date_text );
		if( displayDate != null && displayDate.length() > 0 )
		{
			if( dateText != null )
			{
				dateText.setText( displayDate );
				dateText.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if( dateText != null )
			{
				dateText.setVisibility( View.GONE );
			}
		}
		TextView descriptionText = (TextView)findViewById( R.id.description_text );
		// Only null falls back to the placeholder; an empty description is shown empty.
		if( description == null )
		{
			description = getString( R.string.no_description );
		}
		if( descriptionText != null )
		{
			descriptionText.setText( description );
		}
		TextView artistHeading = (TextView)findViewById( R.id.artist_heading );
		View artistLine = findViewById( R.id.artist_line );
		TextView artistView = (TextView)findViewById( R.id.artist_text );
		String artistName = "";
		if( artistName.length() > 0 )
		{
			if( artistHeading != null )
			{
				artistHeading.setVisibility( View.VISIBLE );
			}
			if( artistLine != null )
			{
				artistLine.setVisibility( View.VISIBLE );
			}
			if( artistView != null )
			{
				artistView.setText( artistName );
				artistView.setVisibility( View.VISIBLE );
			}
		}
		else
		{
			if( artistHeading != null )
			{
				artistHeading.setVisibility( View.GONE );
			}
			if( artistLine != null )
			{
				artistLine.setVisibility( View.GONE );
			}
			if( artistView != null )
			{
				artistView.setVisibility( View.GONE );
			}
		}
		String fileLocation = track.url;
		refreshStatus( fileLocation );
		// The download bar stays only while this file is DOWNLOADING; later PROGRESS broadcasts
		// show it again.
		if( getCacheStatus( fileLocation ) != CacheItem.CacheItemStatus.DOWNLOADING )
		{
			hideDownloadProgress();
		}
		restoreProgress( fileLocation );
		// Duration is in seconds and the bar works in milliseconds, so 1800 s gives a max of
		// 1,800,000. With no duration, the previous max stays.
		if( track.duration > 0 )
		{
			setTotalTime( TimeFormatter.formatSeconds( track.duration ) );
			if( getSeekBar() != null )
			{
				seekBar.setMax( track.duration * 1000 );
			}
		}
		// Menus are updated before refreshPlaybackUi, which may overwrite the status that
		// refreshStatus set above with the player's state.
		updateGotoItem();
		updateDownloadMenu();
		refreshPlaybackUi();
		getActivityTitleForAnalytics();
		new StringBuilder( "Podcast (" ).append( AppResources.getName( this, screenId ) ).append( ")" );
	}


	/**
	 * Reacts to cache events, each compared with the shown track's URL, except LOADED, which
	 * refers to a cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FILENAME" );
				if( filename != null )
				{
					// Only loads of the two cache files this page selects trigger a menu refresh.
					if( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast21921_cache.dat" ) )
					{
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals( action )
				|| "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						hideDownloadProgress();
						updateDownloadMenu();
						setStatus( CacheItem.CacheItemStatus.DOWNLOADED );
						// The DOWNLOADED status is written back to the cache, together with the
						// live position when the service is on this track.
						updateCacheStatus( fileLocation, CacheItem.CacheItemStatus.DOWNLOADED );
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						// The deleted notice stays 4.5 seconds, and then the status line and menus
						// are rebuilt from the player's or the cache's current state.
						setStatusText( context.getString( R.string.status_deleted ) );
						if( handler != null )
						{
							// Replace the "deleted" notice with the current status after a while
							handler.postDelayed( new Runnable()
							{
								@Override
								public void run()
								{
									if( audioService != null )
									{
										if( audioService.isPlaying() )
										{
											setStatus( CacheItem.CacheItemStatus.PLAYING );
										}
										else if( audioService.isPaused() )
										{
											setStatus( CacheItem.CacheItemStatus.PAUSED );
										}
										else if( audioCache != null )
										{
											setStatus( audioCache.getStatus( getCurrentFile() ) );
										}
									}
									else if( audioCache != null )
									{
										setStatus( audioCache.getStatus( getCurrentFile() ) );
									}
									updateDownloadMenu();
								}
							}, 4500 );
						}
						Toast.makeText( Podcast21921_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						setStatus( CacheItem.CacheItemStatus.CANCELLED );
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						String errorMessage = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE" );
						if( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusText( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							setStatus( CacheItem.CacheItemStatus.ERROR );
						}
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				String targetFile = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FILE" );
				if( targetFile != null && targetFile.length() > 0 )
				{
					String currentFileLocation = getCurrentFile();
					if( targetFile.equals( currentFileLocation ) )
					{
						String statusName = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.STATUS" );
						if( statusName != null )
						{
							// valueOf requires the extra to be the exact name of a status
							// constant.
							CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf( statusName );
							setStatus( status );
							updateDownloadMenu();
						}
					}
				}
			}
		}
	}


	/**
	 * Reacts to raw downloader events for the shown file: progress text and bar, cancellation and
	 * errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						long progress = intent.getLongExtra( "com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES", 0 );
						long max = intent.getLongExtra( "com.mivorio.dev341420.app419900.extra.TOTAL_BYTES", 0 );
						// When the total size is unknown (0), only the bytes received so far are
						// shown and the progress bar is left as it was.
						if( max > 0 )
						{
							setStatusText( TimeFormatter.formatDownloadProgress( context, progress, max, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
							// Both byte counts pass through toProgressValue before reaching the
							// int-based ProgressBar.
							updateDownloadProgress( TimeFormatter.toProgressValue( progress ), TimeFormatter.toProgressValue( max ) );
						}
						else
						{
							setStatusText( TimeFormatter.formatDownloadSize( context, progress, context.getString( R.string.downloading_x_bytesize ) ) );
						}
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						setStatus( CacheItem.CacheItemStatus.CANCELLED );
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String fileLocation = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI" );
				if( fileLocation != null && fileLocation.length() > 0 )
				{
					if( fileLocation.equals( getCurrentFile() ) )
					{
						String errorMessage = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE" );
						if( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusText( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							setStatus( CacheItem.CacheItemStatus.ERROR );
						}
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}


	private void hideDownloadProgress()
	{
		if( downloadProgress == null )
		{
			downloadProgress = (ProgressBar)findViewById( R.id.download_progress );
		}
		if( downloadProgress != null )
		{
			downloadProgress.setVisibility( View.GONE );
		}
	}


	/**
	 * The bar hides itself once progress reaches max, for example at 100 of 100.
	 */
	private void updateDownloadProgress( int progress, int max )
	{
		if( downloadProgress == null )
		{
			downloadProgress = (ProgressBar)findViewById( R.id.download_progress );
		}
		if( downloadProgress != null )
		{
			downloadProgress.setMax( max );
			downloadProgress.setProgress( progress );
			downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
		}
	}


	/**
	 * Reacts to player events: state changes, position changes, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals( action ) )
			{
				String newState = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.STATE" );
				int playerTypeInt = intent.getIntExtra( "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0 );
				AudioItem broadcastCurrentItem = intent.getParcelableExtra( "com.mivorio.dev341420.app419900.extra.CURRENT_ITEM" );
				boolean sameTrack = false;
				// Broadcasts from other player types never count as this track. The page also
				// needs this track to be the playlist's current one and the broadcast item to
				// match it; otherwise the controls show idle, with the position stored for this
				// track.
				if( playerTypeInt == 2 )
				{
					if( playlist != null )
					{
						if( broadcastCurrentItem != null )
						{
							if( playlist.getCurrentIndex() == trackIndex )
							{
								AudioItem currentTrack = playlist.getCurrentItem();
								if( broadcastCurrentItem.isSameAs( currentTrack ) )
								{
									sameTrack = true;
								}
							}
						}
					}
				}
				if( sameTrack )
				{
					// Only a broadcast that passed the checks above reaches here; the state is
					// then applied fully, and the go-to item is updated on Playing.
					updatePlaybackState( AudioService.PlaybackState.valueOf( newState ) );
					if( AudioService.PlaybackState.valueOf( newState ) == AudioService.PlaybackState.Playing )
					{
						updateGotoItem();
					}
				}
				else
				{
					// For any other player or track, the controls show idle, as described above.
					syncSeekBar();
					setPlayButtonsVisible( false );
					stopBlinking();
				}
			}
			else if( "com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.mivorio.dev341420.app419900.extra.FILE" );
				if( isCurrentFile( filename ) )
				{
					// Position in milliseconds; a missing extra counts as 0. It is both displayed
					// and stored as the file's progress.
					int seekPosition = intent.getIntExtra( "com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0 );
					if( getSeekBar() != null )
					{
						seekBar.setProgress( seekPosition );
						setCurrentTime( TimeFormatter.formatMillis( seekPosition ) );
					}
					if( audioCache != null )
					{
						audioCache.setProgress( filename, seekPosition );
					}
				}
			}
			else if( "com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals( action ) )
			{
				int track = intent.getIntExtra( "com.mivorio.dev341420.app419900.extra.TRACK_INDEX", -1 );
				// Only a track change of this playlist, played as this player, is followed.
				if( track != trackIndex && isPlayingThisPlaylist() && audioService.getPlayerType() == 2 )
				{
					showTrack( track );
				}
			}
			else if( "com.mivorio.dev341420.app419900.broadcast.ERROR".equals( action ) )
			{
				// Player errors are shown only while the service is bound; the broadcast names no
				// file, so it is not checked against the shown track.
				if( audioService != null )
				{
					setStatus( CacheItem.CacheItemStatus.ERROR );
				}
			}
		}
	}


	/**
	 * Same state mapping as refreshPlaybackUi but driven by a broadcast state. It differs in
	 * Stopped, where the bar is reset to zero instead of showing stored progress.
	 */
	private void updatePlaybackState( AudioService.PlaybackState newState )
	{
		setPlayButtonsVisible( newState == AudioService.PlaybackState.Playing );
		String fileLocation = getCurrentFile();
		final AudioService.PlaybackState playerState = newState;
		if( playerState == AudioService.PlaybackState.Playing )
		{
			syncSeekBar();
			stopBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.PLAYING;
			cacheStatus = resolveCacheStatus( fileLocation, cacheStatus );
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Paused )
		{
			startBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.PAUSED;
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Stopped )
		{
			resetSeekBar();
			stopBlinking();
			CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.STOPPED;
			cacheStatus = resolveCacheStatus( fileLocation, cacheStatus );
			setStatus( cacheStatus );
		}
		else if( playerState == AudioService.PlaybackState.Preparing )
		{
			stopBlinking();
			if( playlist != null )
			{
				final AudioItem currentTrack = playlist.getItem( trackIndex );
				if( currentTrack != null && currentTrack.isRemote() )
				{
					if( audioCache == null || !audioCache.isReady( currentTrack.url ) )
					{
						setStatusText( getString( R.string.buffering ) );
					}
				}
			}
		}
	}


	/**
	 * Writes a status for a file into the cache; nothing is written without a file, cache service
	 * or playlist.
	 */
	private void updateCacheStatus( String fileLocation, CacheItem.CacheItemStatus status )
	{
		if( fileLocation != null && audioCache != null && playlist != null )
		{
			int progress = -1;
			if( isPlayingCurrentTrack() )
			{
				progress = audioService.getCurrentPosition();
			}
			// -1 means no service is on this track. A real position, including 0, is stored along
			// with the status.
			if( progress != -1 )
			{
				audioCache.setProgressWithStatus( fileLocation, progress, status );
			}
			else
			{
				audioCache.setStatus( fileLocation, status );
			}
		}
	}


	/**
	 * Null and empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile( String filename )
	{
		return filename != null && filename.length() > 0 && filename.equals( getCurrentFile() );
	}


	/**
	 * Context menu ids; each must be unique within the menu because addContextItem skips an id
	 * that is already present. MENU_MEDIA_REWIND (18) is declared further down.
	 */
	private static final int MENU_BUFFERSTARTPLAY = 11;
	private static final int MENU_BUFFERSTART = 12;
	private static final int MENU_BUFFERCANCEL = 13;
	private static final int MENU_STARTSTREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_DELETE = 19;


	/**
	 * Built for the play, pause and buttons views registered in onCreate. Entries are offered only
	 * while both the cache service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );
		if( menu == null )
		{
			return;
		}
		menu.setHeaderTitle( R.string.audio_context_menu_title );
		if( audioCache != null && playlist != null )
		{
			AudioItem currentTrack = playlist.getItem( trackIndex );
			// A remote track that is not cached can offer download, cancel and stream entries; any
			// other track takes the play branch below.
			if( currentTrack != null && currentTrack.isRemote()
				&& !audioCache.isReady( getCurrentFile() ) )
			{
				if( downloadAllowed )
				{
					if( canStartDownload( getCurrentFile() ) )
					{
						addContextItem( menu, MENU_BUFFERSTARTPLAY, R.string.audio_context_menu_download_and_play );
						addContextItem( menu, MENU_BUFFERSTART, R.string.audio_context_menu_download );
					}
				}
				if( isQueuedOrDownloading( getCurrentFile() ) )
				{
					addContextItem( menu, MENU_BUFFERCANCEL, R.string.audio_context_menu_cancel_download );
				}
				CacheItem.CacheItemStatus storedStatus = getCacheStatus( getCurrentFile() );
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				if( storedStatus != CacheItem.CacheItemStatus.STREAMING
					&& storedStatus != CacheItem.CacheItemStatus.DOWNLOADING
					&& storedStatus != CacheItem.CacheItemStatus.DOWNLOADED
					&& storedStatus != CacheItem.CacheItemStatus.PLAYING
					&& storedStatus != CacheItem.CacheItemStatus.PAUSED )
				{
					addContextItem( menu, MENU_STARTSTREAM, R.string.audio_context_menu_stream );
				}
				{
					if( isPlayingCurrentTrack() )
					{
						if( audioService.isPlaying() )
						{
							addContextItem( menu, MENU_PAUSE, R.string.audio_context_menu_pause );
						}
					}
				}
				{
					if( isPlayingCurrentTrack() )
					{
						if( audioService.isPlaying() || audioService.isPaused() )
						{
							addContextItem( menu, MENU_STOP, R.string.audio_context_menu_stop );
						}
					}
				}
			}
			else
			{
				if( audioService == null )
				{
					if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
					{
						addContextItem( menu, MENU_PLAY, R.string.audio_context_menu_play );
					}
				}
				else
				{
					if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
					{
						addContextItem( menu, MENU_PLAY, R.string.audio_context_menu_play );
					}
					{
						if( isPlayingCurrentTrack() )
						{
							if( audioService.isPlaying() )
							{
								addContextItem( menu, MENU_PAUSE, R.string.audio_context_menu_pause );
							}
						}
					}
					{
						if( isPlayingCurrentTrack() )
						{
							if( audioService.isPlaying() || audioService.isPaused() )
							{
								addContextItem( menu, MENU_STOP, R.string.audio_context_menu_stop );
							}
						}
					}
				}
			}
			// Rewind is offered whenever the bar is past zero, whichever track the service holds.
			if( seekBar != null )
			{
				if( seekBar.getProgress() > 0 )
				{
					addContextItem( menu, MENU_MEDIA_REWIND, R.string.audio_context_menu_rewind );
				}
			}
			if( audioCache.isReady( getCurrentFile() ) )
			{
				addContextItem( menu, MENU_DELETE, R.string.audio_context_menu_delete );
			}
		}
	}


	/**
	 * Adds an entry only if its id is not already in the menu, so repeated checks cannot duplicate
	 * entries.
	 */
	private static void addContextItem( ContextMenu menu, int itemId, int title )
	{
		if( menu.findItem( itemId ) == null )
		{
			menu.add( Menu.NONE, itemId, Menu.NONE, title );
		}
	}


	/**
	 * Cases that break fall through to the shared "return true" at the end; default hands unknown
	 * ids to the base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		switch( menuItem.getItemId() )
		{
			case MENU_STARTSTREAM:
			{
				startPlayback( PlayMode.STREAM );
				break;
			}
			case MENU_BUFFERSTART:
			{
				if( audioCache != null )
				{
					audioCache.downloadFile( getCurrentFile(), false );
				}
				else
				{
					Intent cacheIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile() );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.AUTOPLAY", false );
					startService( cacheIntent );
				}
				return true;
			}
			case MENU_PLAY:
			{
				startPlayback( playMode );
				break;
			}
			case MENU_BUFFERSTARTPLAY:
			{
				if( playlist != null )
				{
					AudioItem currentTrack = playlist.getItem( trackIndex );
					if( currentTrack != null )
					{
						// A fresh request code gives this autoplay PendingIntent its own identity,
						// so it does not reuse or overwrite another pending intent with an equal
						// Intent.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast21921.createPlayPendingIntent( this, playlist, trackIndex, currentTrack.title, requestCode );
						if( audioCache != null )
						{
							// Without a bound cache, the same request goes to the cache service as
							// a DOWNLOAD intent carrying the autoplay PendingIntent.
							audioCache.startDownload( getCurrentFile(), false, true, autoplayIntent );
						}
						else
						{
							Intent cacheIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile() );
							cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.AUTOPLAY", true );
							cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", autoplayIntent );
							startService( cacheIntent );
						}
						break;
					}
				}
				return true;
			}
			case MENU_BUFFERCANCEL:
			{
				if( audioCache != null )
				{
					audioCache.cancelDownload( getCurrentFile() );
				}
				return true;
			}
			case MENU_PAUSE:
			{
				if( isPlayingCurrentTrack() )
				{
					pausePlayback();
					return true;
				}
				return true;
			}
			case MENU_STOP:
			{
				if( isPlayingThisPlaylist() )
				{
					Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( audioServiceIntent );
					return true;
				}
				return true;
			}
			case MENU_DELETE:
			{
				if( audioCache != null )
				{
					audioCache.deleteCache( getCurrentFile() );
				}
				else
				{
					Intent cacheIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile() );
					startService( cacheIntent );
				}
				return true;
			}
			case MENU_MEDIA_REWIND:
			{
				// Rewinds the service and stores 0 for the playlist's current item. The bar itself
				// resets only when the service is on the shown track.
				if( isPlayingThisPlaylist() )
				{
					audioService.seekTo( 0 );
					if( audioCache != null )
					{
						if( playlist != null )
						{
							AudioItem currentTrack = playlist.getCurrentItem();
							if( currentTrack != null )
							{
								audioCache.setProgress( currentTrack.url, 0 );
							}
						}
					}
					if( getSeekBar() != null )
					{
						if( isPlayingCurrentTrack() )
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected( menuItem );
			}
		}
		getActivityTitleForAnalytics();
		return true;
	}


	private static final int MENU_MEDIA_REWIND = 18;


	/**
	 * Caches the items that later updaters toggle, then pins the share item to the toolbar with
	 * its icon or removes it when sharing is off.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		gotoTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );
		if( shareEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		return super.onCreateOptionsMenu( inflater, menu, true );
	}


	protected boolean isDetailActivity()
	{
		return true;
	}


	/**
	 * Preferences and share build an Intent that is started after the switch; every other handled
	 * item returns directly.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle item selection
		Intent intent = null;
		switch( item.getItemId() )
		{
			case R.id.preferences:
			{
				intent = new Intent( this, PodcastPreferences.class );
				break;
			}
			case R.id.share:
			{
				// Falls back to the activity title when there is no playlist.
				String subject = getTitle().toString();
				String message = "";
				if( playlist != null )
				{
					AudioItem currentTrack = playlist.getItem( trackIndex );
					if( currentTrack != null )
					{
						String title = currentTrack.title;
						String artist = currentTrack.artist;
						String album = currentTrack.album;
						String trackDate = currentTrack.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasTrackDate = (trackDate != null && trackDate.length() > 0);
						// Details go in parentheses, separated by commas, and the URL is appended.
						// For example, title "Ep", artist "A", no album and a parseable date give
						// "Ep (A, <date>) <url>"; a date DateParser cannot read is left out.
						if( hasArtist || hasAlbum || hasTrackDate )
						{
							message += title + " (";
							boolean commaApplies = false;
							if( hasArtist )
							{
								message += artist;
								commaApplies = true;
							}
							if( hasAlbum )
							{
								if( commaApplies )
								{
									message += ", ";
								}
								message += album;
								commaApplies = true;
							}
							if( hasTrackDate )
							{
								Date trackDateDate = DateParser.parse( trackDate );
								if( trackDateDate != null )
								{
									if( commaApplies )
									{
										message += ", ";
									}
									message += DateUtils.formatDateTime( this, trackDateDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									commaApplies = true;
								}
							}
							message += ")";
						}
						else
						{
							message += title;
						}
						message += " ";
						message += currentTrack.url;
					}
					subject = message;
				}
				intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				// The subject is formatted into the listening_to string as plain text for any app
				// that accepts ACTION_SEND.
				intent.putExtra( android.content.Intent.EXTRA_TEXT, getString( R.string.listening_to, subject ) );
				break;
			}
			case R.id.goto_current_track:
			{
				if( playlist != null )
				{
					int currentTrack = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, so the user gets a notice
					// instead.
					if( currentTrack != -1 )
					{
						showTrack( currentTrack );
						return true;
					}
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				return true;
			}
			case R.id.download:
			{
				if( audioCache != null )
				{
					audioCache.downloadFile( getCurrentFile(), false );
				}
				else
				{
					Intent cacheIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile() );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.AUTOPLAY", false );
					startService( cacheIntent );
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if( audioCache != null )
				{
					audioCache.cancelDownload( getCurrentFile() );
				}
				return true;
			}
			case R.id.delete:
			{
				if( audioCache != null )
				{
					audioCache.deleteCache( getCurrentFile() );
				}
				else
				{
					Intent cacheIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					cacheIntent.putExtra( "com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile() );
					startService( cacheIntent );
				}
				return true;
			}
			case R.id.stop:
			{
				if( isPlayingThisPlaylist() )
				{
					Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( audioServiceIntent );
					return true;
				}
				return true;
			}
			// Same rewind steps as the context menu's rewind entry.
			case R.id.rewind:
			{
				if( isPlayingThisPlaylist() )
				{
					audioService.seekTo( 0 );
					if( audioCache != null )
					{
						if( playlist != null )
						{
							AudioItem currentTrack = playlist.getCurrentItem();
							if( currentTrack != null )
							{
								audioCache.setProgress( currentTrack.url, 0 );
							}
						}
					}
					if( getSeekBar() != null )
					{
						if( isPlayingCurrentTrack() )
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected( item );
			}
		}
		// Only the preferences and share cases reach here, and each has set intent.
		startActivity( intent );
		return true;
	}

	//
	// Lifecycle events
	//

	public void onCreate( Bundle icicle )
	{

		super.onCreate( icicle );
		localBroadcast = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Podcast21921_activity_title );
		// Fills the controls placeholder with the episode controls layout; NO_ID keeps the
		// inflated root's own id instead of giving it the stub's id.
		ViewStub mediaStub = (ViewStub)findViewById( R.id.music_controls );
		if( mediaStub != null )
		{
			mediaStub.setLayoutResource( R.layout.episode_controls );
			mediaStub.setInflatedId( View.NO_ID );
			View mediaView = mediaStub.inflate();
			if( mediaView == null )
			{
				mediaStub.setVisibility( View.GONE );
			}
		}
		// Registering these views for the context menu lets a long press offer the download,
		// stream and playback entries.
		if( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			registerForContextMenu( playButton );
		}
		if( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}
		if( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}
		if( buttonsView != null )
		{
			registerForContextMenu( buttonsView );
		}
		// The screen id is looked up once and kept for the life of the instance.
		if( screenId == -1 )
		{
			screenId = AppResources.getId( this, "com.mivorio.dev341420.app419900.Podcast21921" );
		}
		if( icicle != null )
		{
			// A saved "Track" index is restored here; onStart then draws it once the playlist is
			// known.
			trackIndex = icicle.getInt( "Track" );
			if( playlist != null && trackIndex != -1 )
			{
				showTrack( trackIndex );
			}
		}
		if( playlist != null && trackIndex == -1 )
		{
			final Intent i = getIntent();
			if( i != null )
			{
				final int index = i.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast21921_PlaylistManager.getCurrentPlaylist();
				showTrack( index );
			}
		}
		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
		// Hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// -1 takes the text color from the toolbar theme, because no swatch is known yet.
		applyColors( -1 );
	}


	public void onSaveInstanceState( Bundle outState )
	{

		super.onSaveInstanceState( outState );
		// Saves the shown index so a recreated activity can show the same episode.
		outState.putInt( "Track", trackIndex );
	}


	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}


	/**
	 * Loads the playlist if needed and shows the saved or requested track. Then it binds the
	 * playback service, starts and binds the cache service, registers the three receivers and
	 * syncs the seek bar. onStop undoes each of these steps.
	 */
	public void onStart()
	{
		super.onStart();
		if( playlist == null )
		{
			playlist = Podcast21921_PlaylistManager.getCurrentPlaylist();
		}
		if( playlist != null )
		{
			if( trackIndex != -1 )
			{
				// A track already chosen, from saved state or an earlier start, wins over the
				// intent's TRACK_INDEX.
				showTrack( trackIndex );
			}
			else
			{
				final Intent i = getIntent();
				if( i != null )
				{
					final int index = i.getIntExtra( "TRACK_INDEX", -1 );
					if( index != -1 )
					{
						showTrack( index );
					}
				}
			}
		}
		// The play mode is read from preferences on every start, so changes made in the
		// preferences screen apply on return.
		playMode = PodcastPreferences.getDefaultPlayMode( this );
		// The playback service is only bound here, not started; it is started when playback is
		// first requested.
		if( !audioServiceBound && !audioServiceBinding )
		{
			audioServiceBinding = true;
			Intent audioServiceIntent = new Intent( "com.mivorio.dev341420.app419900.audio.action.START", null, getApplicationContext(), AudioService.class );
			audioServiceIntent.putExtra( "com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2 );
			bindService( audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		if( !audioCacheBound && !audioCacheStarted )
		{
			audioCacheStarted = true;
			Intent audioCacheServiceIntent = new Intent( "com.mivorio.dev341420.app419900.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( audioCacheServiceIntent );
			// The cache service is both started and bound; BIND_IMPORTANT raises its priority
			// while this page is bound.
			bindService( audioCacheServiceIntent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE );
		}
		else if( audioCacheBound )
		{
			// If the cache connection is still live from before, the same cache files are
			// reselected and merged.
			if( audioCache != null )
			{
				audioCache.selectCache( "audio_cache.dat" );
				audioCache.loadAndMerge( "Podcast21921_cache.dat" );
			}
		}
		// onStop sets each receiver field to null, so every start registers fresh receivers
		// exactly once.
		if( audioReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev341420.app419900.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null )
			{
				localBroadcast.registerReceiver( audioReceiver, intentFilter );
			}
		}
		if( fileDownloaderReceiver == null )
		{
			IntentFilter fileDownloaderIntentFilter = new IntentFilter( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED" );
			fileDownloaderIntentFilter.addAction( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS" );
			fileDownloaderIntentFilter.addAction( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED" );
			fileDownloaderIntentFilter.addAction( "com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR" );
			fileDownloaderIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if( fileDownloaderReceiver != null )
			{
				localBroadcast.registerReceiver( fileDownloaderReceiver, fileDownloaderIntentFilter );
			}
		}
		if( audioCacheReceiver == null )
		{
			IntentFilter audioCacheIntentFilter = new IntentFilter( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED" );
			audioCacheIntentFilter.addAction( "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING" );
			audioCacheIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if( audioCacheReceiver != null )
			{
				localBroadcast.registerReceiver( audioCacheReceiver, audioCacheIntentFilter );
			}
		}
		// If the playback service has not connected yet, this does nothing, and onServiceConnected
		// syncs again.
		syncSeekBar();
	}


	/**
	 * A swatch of -1 means no swatch color is available, so the backgrounds stay as they are; the
	 * text color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
		if( swatchColor != -1 )
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout mediaControls = (LinearLayout)findViewById( R.id.music_controls );
			if( mediaControls != null )
			{
				mediaControls.setBackgroundColor( toolbarSwatchColor );
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById( R.id.episode_header );
			if( episodeHeader != null )
			{
				episodeHeader.setBackgroundColor( toolbarSwatchColor );
			}
		}
		applyColors( textColor );
	}


	/**
	 * A textColor of -1 asks for the toolbar theme's color; if the theme attribute cannot be
	 * resolved, the previous tint is kept. Any other value is used as given.
	 */
	private void applyColors( int textColor )
	{
		if( textColor == -1 )
		{
			int themeId = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if( themeId != 0 )
			{
				textColor = ThemeUtils.getThemeColor( this, themeId );
				currentColor = ThemeUtils.toActiveColor( textColor );
			}
		}
		else
		{
			currentColor = textColor;
		}
		ImageView playButtonImage = (ImageView)findViewById( R.id.play );
		if( playButtonImage != null )
		{
			playButtonImage.setColorFilter( currentColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseButtonImage = (ImageView)findViewById( R.id.pause );
		if( pauseButtonImage != null )
		{
			pauseButtonImage.setColorFilter( currentColor, PorterDuff.Mode.SRC_IN );
		}
		TextView currentTimeTextView = (TextView)findViewById( R.id.time_current );
		if( currentTimeTextView != null )
		{
			currentTimeTextView.setTextColor( currentColor );
		}
		TextView statusTextView = (TextView)findViewById( R.id.status_text );
		if( statusTextView != null )
		{
			statusTextView.setTextColor( currentColor );
		}
		TextView totalTimeTextView = (TextView)findViewById( R.id.time_total );
		if( totalTimeTextView != null )
		{
			totalTimeTextView.setTextColor( currentColor );
		}
		TextView trackTextView = (TextView)findViewById( R.id.track_text );
		if( trackTextView != null )
		{
			trackTextView.setTextColor( currentColor );
		}
		TextView dateTextView = (TextView)findViewById( R.id.date_text );
		if( dateTextView != null )
		{
			dateTextView.setTextColor( currentColor );
		}
	}


	public void onPause()
	{
		super.onPause();
	}


	public void onResume()
	{
		super.onResume();
	}


	/**
	 * The cache is saved before unbinding, because audioCache is cleared below.
	 */
	public void onStop()
	{
		super.onStop();
		AudioCacheService.saveCacheIfChanged( this, audioCache );
		// A completed or a still pending bind is undone.
		if( audioServiceBound || audioServiceBinding )
		{
			unbindService( audioServiceConnection );
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		// The cache bind is undone even if it never connected, since audioCacheStarted marks a
		// pending bind.
		if( audioCacheBound || audioCacheStarted )
		{
			unbindService( audioCacheConnection );
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		if( audioReceiver != null )
		{
			localBroadcast.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if( fileDownloaderReceiver != null )
		{
			localBroadcast.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if( audioCacheReceiver != null )
		{
			localBroadcast.unregisterReceiver( audioCacheReceiver );
			audioCacheReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		statusTextView = null;
		seekBar = null;
	}


	public void onDestroy()
	{
		super.onDestroy();
	}


	protected void setContentView()
	{
		setContentView( R.layout.audio_episode_main );
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}


	/**
	 * A reused instance takes the new intent. The playlist is replaced only when the manager has
	 * one, and a missing TRACK_INDEX leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent( Intent intent )
	{
		if( intent != null )
		{
			setIntent( intent );
			Playlist newPlaylist = Podcast21921_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null )
			{
				playlist = newPlaylist;
			}
			final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
			if( index != -1 )
			{
				showTrack( index );
			}
		}
	}


	/**
	 * Recomputes every item on each menu build. Go-to needs the service on this playlist and a
	 * current index other than -1 and other than the shown one. Cancel here also covers QUEUED
	 * files.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if( gotoTrackItem != null )
		{
			boolean itemVisible = false;
			if( playlist != null && audioService != null )
			{
				boolean playingThisList = playlist.isSamePlaylist( audioService.getPlaylist() );
				int currentTrack = playlist.getCurrentIndex();
				itemVisible = (playingThisList && currentTrack != -1 && currentTrack != trackIndex);
			}
			gotoTrackItem.setVisible( itemVisible );
		}
		if( downloadAllowed && audioCache != null && playlist != null )
		{
			String fileLocation = getCurrentFile();
			AudioItem currentTrack = playlist.getItem( trackIndex );
			boolean isDownloadable = false;
			if( currentTrack != null && currentTrack.isRemote() )
			{
				isDownloadable = !audioCache.isReady( fileLocation );
			}
			if( downloadItem != null )
			{
				downloadItem.setVisible( isDownloadable && canStartDownload( fileLocation ) );
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading( fileLocation ) );
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible( audioCache.isReady( getCurrentFile() ) );
			}
		}
		else
		{
			if( downloadItem != null )
			{
				downloadItem.setVisible( false );
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( false );
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible( false );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}
}
