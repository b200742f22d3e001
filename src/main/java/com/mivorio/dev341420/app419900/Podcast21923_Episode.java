/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio service and a cache service and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so both service fields stay null from a stop until the next connection callback.
 * showTrack fills the detail views for trackIndex, then syncPlaybackState, updateSeekBar and
 * updateMenuItems bring the buttons, seek bar, status text and menu items in line with what the
 * services report. The service's state counts as this episode's only when it holds the same
 * playlist and its current track index equals trackIndex; otherwise the screen shows the position
 * the cache service stored for the episode's URL.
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

import com.mivorio.dev341420.app419900.CacheItem.CacheItemStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. Most fields below fall into three kinds: views looked up
 * lazily, service handles set by the ServiceConnection callbacks, and flags that pair a bind
 * request with its completion.
 */
public class Podcast21923_Episode extends MivorioActivity
{
    /**
     * Holds milliseconds. showTrack sets the maximum to the item's duration in seconds times 1000,
     * and updateSeekBar sets it to the service's duration. onStop clears the field so the view is
     * looked up again after a restart.
     */
    private SeekBar seekBar;

    private TextView timeTotalText;
    private TextView timeCurrentText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * so every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * -1 means not yet resolved. onCreate resolves it through AppResources.getId, and showTrack
     * turns it back into a category name.
     */
    int categoryId = -1;
    /**
     * -1 means no episode is shown. Only showTrack assigns a real index, and only when the
     * playlist has an item there. The value is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar. When false, it removes
     * the item.
     */
    private boolean shareEnabled = true;

    /**
     * Replaced in every onStart by the stored preference. The play button and context item 15 pass
     * it to startPlayback, where STREAM lets an uncached remote episode stream instead of
     * downloading first.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private AudioService audioService;
    /**
     * serviceBindRequested is set when bindService is called, and serviceBound is set only when
     * the connection callback delivers a service. onStart binds only when both are false, so a
     * pending bind is not repeated, and onStop clears both.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio flags, applied to the cache service connection.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * Playlist being browsed. It comes from Podcast21923_PlaylistManager, or it is swapped for the
     * audio service's own copy when both describe the same playlist. Nearly every method returns
     * early or falls back when this is null.
     */
    private Playlist playlist;
    /**
     * Runs BlinkStatus so the current-time text flashes while playback is paused. startBlinking
     * and stopBlinking are its only controls here.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new BlinkStatus());
    private LocalBroadcastManager localBroadcastManager;
    private ProgressBar downloadProgress;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager. onStart registers a receiver only when its field is null, and onStop
     * unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private TextView statusText;
    /**
     * Blink phase, flipped by BlinkStatus on every run.
     */
    private boolean statusVisible;
    private int toolbarColor;
    /**
     * Static switch shared by all instances. It gates the download items in both the options menu
     * and the context menu.
     */
    private static boolean downloadsEnabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB colour for the buttons and header texts, starting as white with alpha 0xdf.
     * applyTintColor replaces it with the theme or toolbar foreground colour.
     */
    private int tintColor = 0xdfffffff;

    // the buttons layout switches between these listeners depending on the playback state
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView()
    {
        // onCreate expects a ViewStub with id music_controls in this layout and inflates the
        // episode controls into it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Looks the view up lazily. Callers that call this and then read the seekBar field directly
     * rely on this call having filled the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Stores the tint and applies it to the play and pause icons and to the five header texts.
     * Views missing from the layout are skipped.
     */
    private void applyTintColor(int tintColor)
    {
        // -1 takes the foreground color from the toolbar theme
        if (tintColor == -1) {
            // If the theme has no toolbar theme attribute (id 0), the field keeps its earlier
            // value, so the views get the default or the last applied tint.
            int tintThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (tintThemeId != 0) {
                tintColor = ThemeUtils.getThemeColor(this, tintThemeId);
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with the tint colour.
        ImageView btn = (ImageView) findViewById(R.id.play);

        if (btn != null) {
            btn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        text = (TextView) findViewById(R.id.status_text);

        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        text = (TextView) findViewById(R.id.track_text);

        if (text != null) {
            text.setTextColor(this.tintColor);
        }

        text = (TextView) findViewById(R.id.date_text);

        if (text != null) {
            text.setTextColor(this.tintColor);
        }
    }

    /**
     * Caches the view on first use. A missing view makes the call do nothing.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed-time text that also blinks while
     * paused.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * The intent always goes through startService so the play action reaches the service. When not
     * yet bound, the same intent is also used to bind, and the seek bar then refreshes in
     * onServiceConnected. When already bound, the bar refreshes right away.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Used by the play button and, while not playing, by the buttons container. It starts playback
     * in the mode taken from preferences.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used by the pause button and, while playing, by the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Returns false when the cache service is not bound. Otherwise it allows a download for any
     * status other than queued, downloading, downloaded or playing. For example, a file whose
     * status is CANCELLED or ERROR can be downloaded again.
     */
    private boolean canDownload(String filename)
    {
        if (audioCacheService == null) {
            return false;
        }

        CacheItemStatus status = audioCacheService.getStatus(filename);

        return !(status == CacheItemStatus.QUEUED ||
            status == CacheItemStatus.DOWNLOADING ||
            status == CacheItemStatus.DOWNLOADED ||
            status == CacheItemStatus.PLAYING);
    }

    /**
     * Maps a cache status to its localized label, shown in the shared status view.
     */
    private void setStatusText(CacheItemStatus status)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY show no status message
            if (status == CacheItemStatus.STOPPED ||
                status == CacheItemStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Writes free text, such as buffering or download progress, into the same view setStatusText
     * uses. Whichever call comes last wins.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Refreshes the seek bar, the time texts and the play/pause buttons. The view is looked up
     * again on every call, and nothing happens until the audio service is bound.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean trackMatches = false;
            // The service's position belongs to this screen only when the service holds the same
            // playlist and its current track equals trackIndex.
            boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

            if (playlistMatches) {
                trackMatches = (audioService.currentTrackIndex == trackIndex);
            }

            // Live branch: the bar's range and position come from the prepared player. For
            // example, a duration of 600000 ms with a position of 90000 ms gives a 600000 maximum,
            // progress 90000 and the text for one and a half minutes.
            if (audioService.isPrepared() && playlistMatches && trackMatches) {
                int totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                totalTime = audioService.getDuration();

                if (totalTime > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(totalTime));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second progressUpdater loop, which keeps reposting itself
                // while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Idle branch: the bar shows the position the cache service stored for this
                // episode's URL. The maximum stays as showTrack set it from the item's duration.
                AudioItem currentItem = null;

                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.url);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    // Without a bound cache or a valid item, the bar is zeroed but the time text
                    // is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every refresh and reads the fields when it fires, so it
            // always uses the current service and playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count. Calls to setProgress from this class, such as
                    // position broadcasts, do not seek or store anything.
                    if (fromUser) {
                        if (audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex) {
                                // A seek reaches the player only when it is on this episode.
                                // Otherwise the new position is just stored, and startPlayback
                                // later sends it as SEEK_TO.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            // update the cache service so that progress is restored
                            if (audioCacheService != null) {
                                // getCurrentFile returns an empty string when no item is shown, so
                                // the position is stored under that key.
                                String file = getCurrentFile();
                                audioCacheService.setProgress(file, progress);
                            }
                        }
                    }
                }
            });

            // update the play/pause buttons
            updatePlaybackButtons(audioService.isPlaying() && playlistMatches && trackMatches);
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons container takes the matching listener,
     * so tapping the container does what the visible button would.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the audio service's playback state to the status text, the blinking and the seek
     * bar. Does nothing while the service is unbound.
     */
    private void syncPlaybackState()
    {
        if (audioService != null) {
            updatePlaybackButtons(audioService.isPlaying());
            // The service's state counts only when it is on this episode; any other shows as
            // stopped.
            AudioService.PlaybackState state = isCurrentPlaying() ? audioService.getState() : AudioService.PlaybackState.Stopped;
            // The four states below are handled one by one. Any other state changes nothing beyond
            // the buttons.
            CacheItemStatus status;

            // While playing, the cache's own status, such as DOWNLOADED, takes priority over the
            // generic PLAYING label.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                status = pickCacheState(getCurrentFile(), CacheItemStatus.PLAYING);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                // Paused shows the PAUSED label and flashes the elapsed time.
                startBlinking();
                setStatusText(CacheItemStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // The bar shows the position stored for this episode, so a later play resumes
                // there.
                updateSeekBar();
                // Stopped shows the cache's status when it has one; otherwise STOPPED, which
                // setStatusText renders as an empty label.
                stopBlinking();
                status = pickCacheState(getCurrentFile(), CacheItemStatus.STOPPED);
                setStatusText(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                // Preparing shows buffering only for remote items that are not yet ready in the
                // cache. Local or cached items keep their current text.
                stopBlinking();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null && currentItem.isRemote()) {
                        // if the item is being streamed, show a buffering message
                        if (audioCacheService == null || !audioCacheService.isReady(currentItem.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache service's status for the file unless it is NONE or the service is unbound,
     * in which case it returns the fallback. For example, a downloaded file that is playing shows
     * DOWNLOADED, while an uncached stream shows the fallback PLAYING.
     */
    private CacheItemStatus pickCacheState(String filename, CacheItemStatus fallback)
    {
        CacheItemStatus cachedStatus = CacheItemStatus.NONE;

        if (audioCacheService != null) {
            cachedStatus = audioCacheService.getStatus(filename);
        }

        CacheItemStatus status = CacheItemStatus.NONE;

        if (cachedStatus != CacheItemStatus.NONE) {
            status = cachedStatus;
        }
        else {
            status = fallback;
        }

        return status;
    }

    /**
     * The URL of the shown episode is the key for every cache call and for matching broadcasts.
     * When there is no playlist or item, it returns an empty string, and receivers that require a
     * non-empty file never match it.
     */
    private String getCurrentFile()
    {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                return currentItem.url;
            }
        }

        return "";
    }

    /**
     * Gives 0 when the seek bar view is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    /**
     * Used as the screen's title for analytics; onCreate sets the toolbar title from the same
     * string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast21923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * A background of -1 means no swatch, so the header backgrounds stay as laid out. The
     * foreground colour is still passed on, and -1 there falls back to the theme's toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            // Updated the header backgrounds
            LinearLayout lin = (LinearLayout) findViewById(R.id.music_controls);

            if (lin != null) {
                lin.setBackgroundColor(toolbarColor);
            }

            lin = (LinearLayout) findViewById(R.id.episode_header);

            if (lin != null) {
                lin.setBackgroundColor(bgColor);
            }
        }

        applyTintColor(fgColor);
    }

    /**
     * Builds the controls, wires the buttons, restores the saved track index and loads the banner
     * ad. Binding the services and showing the track mostly happen in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21923_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or their container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (categoryId == -1) {
            categoryId = AppResources.getId(this, "com.mivorio.dev341420.app419900.Podcast21923");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent. showTrack runs here only if a
            // playlist is already present; otherwise onStart shows the restored index.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                // This local variable shadows the field. showTrack copies it into the field only
                // if the playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // get the playlist from the manager directly
                playlist = Podcast21923_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        // Create Banner Ad
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the theme until onToolbarSwatchReady supplies a toolbar colour.
        applyTintColor(-1);
    }

    /**
     * Receives the audio service handle and reconciles playlists between this screen and the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceBindRequested stays set, so onStart does not bind again until onStop has
            // unbound and cleared it.
            serviceBound = false;
            audioService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service. If that reference yields null,
            // serviceBound stays false and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            // Runs before the playlist reconciliation below, so it compares against this screen's
            // playlist as it was.
            updateSeekBar();

            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // If the service has the same playlist, this screen takes the service's copy. If
                // it has another playlist that is preparing, playing or paused, that playlist is
                // left alone. If the other playlist is idle, or the service has none, this
                // screen's playlist is handed over.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // if the service plays the same playlist, use the service's copy.
                    // otherwise hand this playlist to the service unless the service is busy with its own.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                    }
                    else if (newPlaylist.playerState == AudioService.PlaybackState.Preparing ||
                        newPlaylist.playerState == AudioService.PlaybackState.Playing ||
                        newPlaylist.playerState == AudioService.PlaybackState.Paused) {
                        // leave the active playlist in the service
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        // Player type 2 tags the playlist as coming from this kind of screen.
                        // Broadcast handling and playlist adoption below check for the same value.
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Re-runs onPrepareOptionsMenu now that the service and playlist are known.
                supportInvalidateOptionsMenu();

                // Resumes the paused-state blinking when the service is paused on exactly the item
                // this screen shows.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // Without its own playlist, the screen adopts the service's playlist when it was
                // set by player type 2 and its owner matches this class: the owner class name
                // equals the class name, or the owner name is contained in it. The screen then
                // shows the service's current track.
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2 &&
                    (getClass().getName().equals(newPlaylist.ownerClassName) || getClass().getName().contains(newPlaylist.ownerName)))
                {
                    playlist = newPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
    };

    /**
     * Receives the cache service handle, then restores the episode's status, stored position and
     * menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared cache is selected first, then this podcast's cache file is merged
                // into it. onStart repeats the same two calls when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast21923_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    boolean trackMatches = false;

                    if (item != null) {
                        refreshStatus(item.url);

                        if (audioService != null) {
                            boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (playlistMatches) {
                                trackMatches = (audioService.currentTrackIndex == trackIndex);
                            }
                        }

                        // The stored position is restored only when the player is not on this
                        // episode; otherwise updateSeekBar shows the live position. If the audio
                        // service has not connected yet, trackMatches stays false and the stored
                        // position is used.
                        if (!trackMatches) {
                            restoreProgress(item.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }
    };

    /**
     * Shows the cache status for the file, and does nothing while the cache service is unbound.
     */
    private void refreshStatus(String filename)
    {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Positions of 0 or less leave the bar and the text unchanged.
     */
    private void restoreProgress(String filename)
    {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(filename);

            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Sets the bar and the elapsed text to zero. The text is updated even when the seek bar view
     * is missing.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    // shows the details of the given episode
    private void showTrack(int trackIndex)
    {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                this.trackIndex = trackIndex;

                String title = currentItem.title;
                String description = currentItem.description;
                String date = "";

                // A date that DateParser can read is shown relative to now with abbreviated units,
                // down to one-minute resolution. A date it cannot read is shown as the raw string.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    CharSequence relDate = "";

                    if (parsedDate != null) {
                        relDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relDate.toString();
                    }
                    else {
                        date = currentItem.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);

                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);

                // For example, trackIndex 2 in a 10-item playlist gives the x_of_y string filled
                // with 3 and 10.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackText = getString(
                        R.string.x_of_y,
                        this.trackIndex + 1,
                        playlist.size());

                    if (text != null) {
                        text.setText(trackText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);

                if (text != null) {
                    // A null description shows the no_description string instead of an empty view.
                    text.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView labelText = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                text = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist.length() > 0) {
                    if (labelText != null) {
                        labelText.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                String filename = currentItem.url;
                refreshStatus(filename);
                // The download progress bar stays visible only while the cache reports DOWNLOADING
                // for this file.
                boolean downloading = (getCacheState(filename) == CacheItemStatus.DOWNLOADING);

                if (!downloading) {
                    hideDownloadProgress();
                }

                // The stored position is applied first. syncPlaybackState below replaces it with
                // the live position when the player is on this episode.
                restoreProgress(filename);

                int duration = currentItem.duration;

                // The item's duration is in seconds. For example, 1800 gives a maximum of 1800000,
                // matching the millisecond positions used elsewhere.
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // show goto menu item if the current track is not the same as current playback
                updateGotoItemVisibility();
                updateMenuItems();
                // Runs after the views are filled so that the status text and buttons reflect the
                // service's state for this episode.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String category = "Podcast (" + AppResources.getName(this, categoryId) + ")";
            }
        }
    }

    /**
     * Shows the goto item when the service is bound, an episode is shown, the service holds this
     * playlist, and the playlist's current index differs from the shown one. The menu is
     * invalidated only when visibility changes.
     */
    private void updateGotoItemVisibility()
    {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if (isVisible != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache, and invalidates the menu
     * at most once, only if something changed. With the cache unbound or no playlist, all three
     * items are hidden.
     */
    private void updateMenuItems()
    {
        boolean updated = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        else {
            String filename = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // The download and cancel items apply only to remote episodes the cache does not yet
            // have ready.
            boolean showControls = ((currentItem != null) && currentItem.isRemote() && !audioCacheService.isReady(filename));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldShow = (showControls && canDownload(filename));

                if (isVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Cancel shows here only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean shouldShow = (showControls && isDownloading(filename));

                if (isVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete depends only on a ready cached copy, whether or not the item is remote.
                boolean shouldShow = (audioCacheService.isReady(getCurrentFile()));

                if (isVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    updated = true;
                }
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts the shown episode. Nothing happens without a playlist or with an index the playlist
     * rejects. The service gets this playlist first, so the TRACK_INDEX in the intent refers to
     * the same list.
     */
    private void startPlayback(PlayMode mode)
    {
        if (playlist != null &&
            playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                // Local files and assets always play directly, from the seek bar's current
                // position.
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                    // start from the position shown on the seek bar
                    int progress = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", progress);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.url, progress);
                    }

                    setStatusText(CacheItemStatus.PLAYING);
                    startAudioService(serviceIntent);
                    return;
                }
                else if (!currentItem.isLiveStream()) {
                    if (currentItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isReady(currentItem.url)) {
                                Intent serviceIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(currentItem.url, progress);
                                // Shows STREAMING only if the service is already streaming this
                                // same file; otherwise PLAYING.
                                setStatusText((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) ? CacheItemStatus.STREAMING : CacheItemStatus.PLAYING);
                                startAudioService(serviceIntent);
                            }
                            else if (mode == PlayMode.STREAM) {
                                Intent serviceIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(currentItem.url, progress);
                                // Shows PLAYING only if the service is already playing this file
                                // from local storage; otherwise STREAMING.
                                setStatusText((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile()) ? CacheItemStatus.PLAYING : CacheItemStatus.STREAMING);
                                startAudioService(serviceIntent);
                            }
                            else if (canDownload(currentItem.url)) {
                                String mediaId = currentItem.url;
                                if (mediaId != null && mediaId.length() > 0) {
                                    // Downloading needs external storage. If it is not available,
                                    // a toast is shown and nothing is queued.
                                    boolean storageAvailable = StorageChecker.isAvailable();

                                    if (storageAvailable) {
                                        // The bar's position is stored before the download starts,
                                        // so the cache entry carries it.
                                        audioCacheService.setProgress(currentItem.url, getSeekProgress());

                                        if (!audioCacheService.downloadFile(mediaId, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // Any remote playback needs the cache service. While it is unbound,
                            // the user only gets a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }

                        return;
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist and is on this track. The cache entry is
     * marked PAUSED before the PAUSE action is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean trackMatches = (audioService.currentTrackIndex == trackIndex);

            if (playlistMatches && trackMatches) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItemStatus.PAUSED);
                }

                startService(new Intent("com.mivorio.dev341420.app419900.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Shows the episode, loads the play mode, binds both services and registers the receivers.
     * Each step is guarded, so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Falls back to the manager's current playlist when neither onCreate nor a service
        // connection supplied one.
        if (playlist == null) {
            playlist = Podcast21923_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;

            // An index already known, from saved state or an earlier showTrack, wins over the
            // intent extra.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. startAudioService later starts it
        // when playback begins.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, only the cache selection and merge are repeated.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast21923_cache.dat");
        }

        // Each receiver listens on the app-local broadcast manager for one service's actions.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing on a first start because the audio service is still null.
        // onServiceConnected performs the real refresh.
        updateSeekBar();
    }

    /**
     * Captures the items the update methods toggle later and decides whether the share item is
     * shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is invalidated. The goto item here uses the
     * playlist's current index instead of the service's track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playingSamePlaylist && playIndex != -1 && playIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items need downloads enabled, a bound cache service and a playlist. Without
        // any of these, all three items are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showControls = ((currentItem != null) && currentItem.isRemote() && !audioCacheService.isReady(filename));

            if (downloadItem != null) {
                downloadItem.setVisible(showControls && canDownload(filename));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, this shows cancel for queued files too.
                cancelDownloadItem.setVisible(showControls && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isReady(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Compares the playlist's own current index with the shown track and does not consult the
     * service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Handles the options menu and reports true for every id listed. Other ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                int messageId = 0;
                // The toast is raised in finally, so a missing current track or playlist always
                // produces one message.
                try {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();

                        if (index != -1) {
                            showTrack(index);
                        }
                        else {
                            messageId = R.string.no_current_track;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }
                }
                finally {
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.stop:
                handled = true;

                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                break;

            case R.id.rewind:
                handled = true;

                if (isPlaylistActive()) {
                    // Rewinds the service. The stored progress is cleared for the playlist's
                    // current item, which can differ from the shown episode.
                    audioService.seekTo(0);

                    // clear the cached progress for this file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    // The bar is reset only if the player is on the shown episode.
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;

            case R.id.download:
                handled = true;
                // With the cache service bound, it is called directly; otherwise the same download
                // is requested by intent, which also starts the service.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                handled = true;
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service. Without one, the item is handled but
                    // nothing is sent.
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                break;

            case R.id.delete:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                // Falls back to the activity title when there is no playlist. With a playlist but
                // no item, the share text becomes empty.
                String shareText = getTitle().toString();

                if (playlist != null) {
                    String itemText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasReleaseDate = false;
                        String album = "";

                        String trackTitle = currentItem.title;
                        String artist = currentItem.artist;

                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        }

                        album = currentItem.album;

                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        }

                        String releaseDate = currentItem.date;

                        if (releaseDate != null && releaseDate.length() > 0) {
                            hasReleaseDate = true;
                        }

                        Date date = null;

                        // With only a release date that parses, the text becomes "Title (date)
                        // url". If the date does not parse and there is no artist or album, the
                        // text becomes "Title () url".
                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            // ex: "Title (Artist, Album, Apr 8, 1992)" or "Title (Album, Apr 8, 1992)"
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += artist;

                                if (hasAlbum) {
                                    trackTitle += (", " + album);
                                }

                                if (hasReleaseDate) {
                                    date = DateParser.parse(releaseDate);

                                    if (date != null) {
                                        trackTitle += (", " +
                                            DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;

                                if (hasReleaseDate) {
                                    date = DateParser.parse(releaseDate);

                                    if (date != null) {
                                        trackTitle += (", " +
                                            DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasReleaseDate) {
                                Date parsedDate = DateParser.parse(releaseDate);

                                if (parsedDate != null) {
                                    trackTitle += (DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            trackTitle += ")";
                        }

                        // A space always separates the title part from the URL.
                        trackTitle += " ";

                        itemText = trackTitle + currentItem.url;
                    }

                    shareText = itemText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is wrapped in the listening_to string before it is sent.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);

                break;

            case R.id.preferences:
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the banner into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Create Banner Ad
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    /**
     * Reuses this instance for a new episode. The playlist is replaced only when the manager has
     * one, and a missing TRACK_INDEX leaves the current episode shown.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);

            Playlist podcastQueue = Podcast21923_PlaylistManager.getCurrentPlaylist();

            if (podcastQueue != null) {
                playlist = podcastQueue;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Releases everything onStart acquired so that the next onStart starts fresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Saved first, while audioCacheService is still set; it is nulled a few lines below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (serviceBound || serviceBindRequested) {
            // A completed or a pending bind is undone. Clearing the request flags lets the next
            // onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            // Same undo for the cache connection, so onStart binds it again next time.
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // clear the view references so they are looked up again
        statusText = null;
        // Clearing the seek bar also ends the progressUpdater loop, which stops reposting once it
        // finds the field null.
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Does nothing until the elapsed-time view has been looked up. Otherwise it stops the handler
     * and forces the text visible, because the last blink may have left it invisible.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && timeCurrentText != null) {
            blinkHandler.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BlinkHandler's start is called on every paused notification; how repeated starts behave is
     * up to BlinkHandler.
     */
    private void startBlinking()
    {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Builds the long-press menu from ids 11 to 19, which onContextItemSelected maps to actions.
     * Without a bound cache or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showControls = (currentItem != null && currentItem.isRemote() && !audioCacheService.isReady(filename));

            // Remote episodes not yet cached get the download, cancel, stream, pause and stop
            // entries.
            if (showControls) {
                if (downloadsEnabled && canDownload(filename)) {
                    // download and play
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    // download
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    // cancel download
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String file = getCurrentFile();

                if (audioCacheService != null) {
                    CacheItemStatus status = audioCacheService.getStatus(file);
                    // The Stream entry is hidden while the episode is already
                    // streaming, downloading, downloaded, playing or paused.
                    canStream = (status != CacheItemStatus.STREAMING && status != CacheItemStatus.DOWNLOADING && status != CacheItemStatus.DOWNLOADED && status != CacheItemStatus.PLAYING && status != CacheItemStatus.PAUSED);
                }

                if (canStream) {
                    // stream
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    // pause
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // stop
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service, isCurrentPlaying is false, so the condition short-circuits and
                // play is always offered.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        // play
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar shows any progress, even a stored position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // rewind
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete needs a ready cached copy of the shown episode.
            if (audioCacheService.isReady(getCurrentFile())) {
                // delete
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already present in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Runs the action for ids 11 to 19 and sends any other id to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent serviceIntent = null;

        switch (item.getItemId()) {
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // Each download-and-play request gets a fresh request code, so its pending
                        // intent is kept apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent autostartIntent = Podcast21923.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        // The pending intent lets the cache service start playback of this track
                        // once the download finishes, either through the bound service or through
                        // the AUTOPLAY extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autostartIntent);
                        }
                        else {
                            serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", autostartIntent);
                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            case 12: {
                // download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                }
                else {
                    serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
            }
            break;

            case 13: {
                // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            break;

            case 14: {
                // stream
                startPlayback(PlayMode.STREAM);
                // Stream always uses STREAM mode, whatever the preference says.
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                // play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {
                // pause
                if (isCurrentPlaying()) {
                    // Checked again here because the service may have moved on since the menu was
                    // built.
                    pausePlayback();
                }
            }
            break;

            case 17: {
                // stop
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
            }
            break;

            case 19: {
                // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else {
                    serviceIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
            }
            break;

            case 18: {
                // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    // clear the cached progress for this file
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            break;

            default: {
                handled = false;
            }
            break;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Tracks the audio service's state, position, track and error broadcasts while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev341420.app419900.extra.CURRENT_ITEM");

                // Only broadcasts for player type 2 whose item is this playlist's current item,
                // while that item is the one on screen, update the controls. Any other state
                // change shows this screen as idle, with the position stored for this episode.
                if (playerType == 2 && playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf requires the STATE extra to be the name of a PlaybackState constant.
                    AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                    updatePlaybackButtons(stateValue == AudioService.PlaybackState.Playing);
                    CacheItemStatus status;

                    if (stateValue == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        status = pickCacheState(getCurrentFile(), CacheItemStatus.PLAYING);
                        setStatusText(status);
                    }
                    else if (stateValue == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItemStatus.PAUSED);
                    }
                    else if (stateValue == AudioService.PlaybackState.Stopped) {
                        // A stop reported by broadcast zeroes the bar, whereas syncPlaybackState
                        // shows the stored position instead.
                        resetProgress();
                        stopBlinking();
                        status = pickCacheState(getCurrentFile(), CacheItemStatus.STOPPED);
                        setStatusText(status);
                    }
                    else if (stateValue == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null && currentItem.isRemote()) {
                                // if the item is being streamed, show a buffering message
                                if (audioCacheService == null || !audioCacheService.isReady(currentItem.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once playback starts, the goto item may need to hide or show.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                    }
                }
                else {
                    // A state change for another item or player leaves this screen idle: stored
                    // position, play button, no blinking.
                    updateSeekBar();
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");

                // Positions for other files are ignored.
                if (!isCurrentFile(file)) {
                    return;
                }

                int position = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);

                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }

                // update the cache service so that progress is restored
                if (audioCacheService != null) {
                    // Keeps the stored position current, so that reopening this episode resumes
                    // close to where it was.
                    audioCacheService.setProgress(file, position);
                }
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIdx = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track of this playlist and player.
                if (trackIdx != trackIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showTrack(trackIdx);
                }
            }
            else if ("com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action) &&
                audioService != null) {
                // Errors are shown only while the service is bound.
                setStatusText(CacheItemStatus.ERROR);
            }
        }
    }

    /**
     * Shows byte-level download progress and the end of a download for the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows done and total and the progress bar
                    // follows. Without a total, only the byte count is shown.
                    if (total > 0) {
                        String message = TimeFormatter.formatDownloadProgress(context, progress, total, context
                            .getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            int current = TimeFormatter.toProgressValue(progress);
                            int max = TimeFormatter.toProgressValue(total);
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(current);
                            // The bar hides once the scaled progress reaches the scaled total.
                            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String message = TimeFormatter.formatDownloadSize(context, progress, context
                            .getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");

                if (file != null && file.length() > 0 &&
                    file.equals(getCurrentFile())) {
                    setStatusText(CacheItemStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");

                if (file != null && file.length() > 0 &&
                    file.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the sender is shown inside the
                        // error_message string; otherwise the generic ERROR label.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItemStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Updates the status and menu for cache events about the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");

                if (filename != null) {
                    // Only loads of the two cache files selected in onStart and on connect trigger
                    // a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast21923_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                boolean match = (file != null && file.length() > 0 && file.equals(getCurrentFile()));

                if (match) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                boolean match = (file != null && file.length() > 0 &&
                    file.equals(getCurrentFile()));

                if (match) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // Both a finished download and a file already in the cache are shown as
                    // DOWNLOADED.
                    setStatusText(CacheItemStatus.DOWNLOADED);

                    // store the downloaded status, with the playback position when the player has one
                    if (audioCacheService != null && playlist != null) {
                        int currentPosition = -1;

                        if (isCurrentPlaying()) {
                            currentPosition = audioService.getCurrentPosition();
                        }

                        // -1 means no player is on this episode. In that case the stored progress
                        // is left as it was and only the status changes.
                        if (currentPosition != -1) {
                            // update status and seek position
                            audioCacheService.setProgressWithStatus(file, currentPosition, CacheItemStatus.DOWNLOADED);
                        }
                        else {
                            // update status but don't change progress
                            audioCacheService.setStatus(file, CacheItemStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                boolean match = (file != null && file.length() > 0 && file.equals(getCurrentFile()));

                if (match) {
                    // The deleted message stays for 4500 ms, then the posted task replaces it with
                    // the current status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // The task reads the fields when it runs, so it reflects any binding
                        // changes made in the meantime.
                        handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItemStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItemStatus.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            // Neither playing nor paused, so the label comes from
                                            // the cache's status for the shown file.
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }

                                // Runs even if both services are gone by then, in which case it
                                // hides the cache items.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast21923_Episode.this, context
                        .getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                boolean match = (file != null && file.length() > 0 &&
                    file.equals(getCurrentFile()));

                if (match) {
                    setStatusText(CacheItemStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                boolean match = (file != null && file.length() > 0 &&
                    file.equals(getCurrentFile()));

                if (match) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItemStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its file in the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATUS");

                    if (statusName != null) {
                        // valueOf requires the STATUS extra to be the name of a CacheItemStatus
                        // constant.
                        CacheItemStatus status = CacheItemStatus.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * False while the cache service is unbound; otherwise true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        boolean queuedOrDownloading = false;

        if (audioCacheService != null) {
            CacheItemStatus status = audioCacheService.getStatus(filename);
            queuedOrDownloading = (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING);
        }
        else {
            queuedOrDownloading = false;
        }

        return queuedOrDownloading;
    }

    /**
     * Narrower than isQueuedOrDownloading: only DOWNLOADING counts.
     */
    private boolean isDownloading(String filename)
    {
        boolean downloading = false;

        if (audioCacheService != null) {
            CacheItemStatus status = audioCacheService.getStatus(filename);
            downloading = (status == CacheItemStatus.DOWNLOADING);
        }
        else {
            downloading = false;
        }

        return downloading;
    }

    /**
     * Null or empty names never match, so an unset broadcast extra is not mistaken for a missing
     * episode.
     */
    private boolean isCurrentFile(String filename)
    {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    }

    /**
     * Looks the progress bar up lazily and hides it, doing nothing if the layout has none.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItemStatus getCacheState(String filename)
    {
        CacheItemStatus status = CacheItemStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(filename);
        }

        return status;
    }

    /**
     * Polls the live position once a second. It reposts only while the service plays, so a pause
     * ends the loop after one last update, and a cleared seek bar or unbound service ends it at
     * once. It updates the bar only when the service is on this episode.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistMatches = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean trackMatches = (audioService.currentTrackIndex == trackIndex);

                // if playing the same track, use service's cursor
                if (playlistMatches && trackMatches) {
                    int millisecond = audioService.getCurrentPosition();

                    if (millisecond > 0) {
                        seekBar.setProgress(millisecond);
                        setCurrentTimeText(TimeFormatter.formatMillis(millisecond));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // toggles the visibility of the current time text
    private class BlinkStatus implements Runnable
    {
        /**
         * Applies the current phase, then flips it, so successive runs alternate visible and
         * invisible. stopBlinking forces the view visible without resetting the phase.
         */
        public void run()
        {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that count as parents of this screen, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes "material" to the shared static ParentChecker to decide whether a parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, opting this screen out of the superclass's custom window colour handling.
        return false;
    }
}
