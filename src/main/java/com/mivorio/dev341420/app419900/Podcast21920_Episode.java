/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so
 * service references are live only between those two calls. trackIndex picks the episode on
 * screen, while the audio service keeps its own playlist and currentTrackIndex; most controls
 * compare the two, so that they only act on the player when it is on this episode. The seek bar,
 * status label and menu items are refreshed from service connections, broadcasts and user actions,
 * and the cache service stores a position in milliseconds for each episode URL.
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

/**
 * Detail screen built on MivorioActivity. The overrides near the end supply its analytics names,
 * parent navigation, toolbar and content layout, and the rest of the class manages the episode
 * controls.
 */
public class Podcast21920_Episode extends MivorioActivity {
    /**
     * Taken from the binder's serviceReference in onServiceConnected. It is null before that,
     * after onServiceDisconnected and after onStop, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Becomes true only when the connection yields a non-null service; it is false again after a
     * disconnect or onStop.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Cache service reference with the same lifetime as audioService. It holds stored positions
     * and the download status of each URL.
     */
    private AudioCacheService cacheService;
    /**
     * Unlike audioBound, this is set as soon as the connection callback runs, even if the binder's
     * reference turns out to be empty.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioServiceReceiver audioReceiver;
    /**
     * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Comes from Podcast21922_PlaylistManager, or is replaced by the audio service's own instance
     * when both hold the same list, so that index lookups agree with the player.
     */
    private Playlist playlist;
    /**
     * -1 means no episode is shown. It is changed only by showTrack once the playlist yields an
     * item, and by restoring the "Track" value saved in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * The current-time label, looked up lazily by setCurrentTime. The blink runnable toggles it
     * and stopBlinking makes it visible again.
     */
    private TextView blinkView;
    /**
     * Next visibility the blink runnable applies. It flips on every tick.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists, so every update method checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;

    /**
     * Chosen when play is pressed with no explicit mode. It starts as STREAM and onStart replaces
     * it with the preference from PodcastPreferences.
     */
    private PlayMode playMode;

    /**
     * Colour applied to the control icons and time, status, track and date labels. Only
     * applyControlsColor changes it after construction.
     */
    private int tintColor;

    /**
     * Background colour set on the controls and header in onToolbarSwatchReady when a swatch other
     * than -1 arrives.
     */
    private int swatchColor;

    /**
     * Resolved once in onCreate through AppResources.getId and used by showTrack to look up a
     * display name.
     */
    int analyticsId = -1;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * Here it only delays the status restore after a download is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this screen shares one checker when deciding whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch that gates the download entries of the context menu and the download group in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

    /**
     * When true the share action is always shown in the toolbar with its icon; otherwise it is
     * removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Both listeners are created once, so showPlaying can swap the controls container between them
     * on every state change without allocating.
     */
    private Podcast21920_Episode.PlayClickListener playClickListener;
    private Podcast21920_Episode.PauseClickListener pauseClickListener;

    /**
     * Defaults are set here, before onCreate runs: streaming as the play mode, the initial tint,
     * and the two shared click listeners.
     */
    public Podcast21920_Episode() {
        playMode = PlayMode.STREAM;

        tintColor = 0xdfffffff;
        playClickListener = new Podcast21920_Episode.PlayClickListener();
        pauseClickListener = new Podcast21920_Episode.PauseClickListener();
    }

    /**
     * Click handler for the play button and, while nothing plays, for the whole controls
     * container. It plays the shown episode with the current playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast21920_Episode.this.play(Podcast21920_Episode.this.playMode);
            Podcast21920_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the controls container. pause()
     * ignores the click unless the player is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast21920_Episode.this.pause();
        }
    }

    /**
     * Reconciles this screen's playlist with the one the audio service already holds when the bind
     * completes, so one player serves several screens without stealing playback from another.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. An empty reference ends the callback
            // early, leaving audioBound false and the screen in its unbound look.
            Podcast21920_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (Podcast21920_Episode.this.audioService == null) {
                return;
            }
            Podcast21920_Episode.this.audioBound = true;
            // The bar can show the live position and duration only now that the service is
            // available; onStart's earlier call did nothing because audioService was still null.
            Podcast21920_Episode.this.setupSeekBar();
            // With a playlist already on screen there are three cases. If the service has none or
            // an empty one, this list is handed over as player type 2. If it holds the same list,
            // its instance is adopted so indices match. If it holds another list that is not
            // preparing, playing or paused, it is replaced; otherwise the other playback is left
            // alone.
            if (Podcast21920_Episode.this.playlist != null) {
                Playlist current = Podcast21920_Episode.this.audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    Podcast21920_Episode.this.audioService.setPlaylist(Podcast21920_Episode.this.playlist);
                    Podcast21920_Episode.this.audioService.playerType = 2;
                } else if (Podcast21920_Episode.this.playlist.isSamePlaylist(current)) {
                    Podcast21920_Episode.this.playlist = current;
                } else if (current.playerState != AudioService.PlaybackState.Preparing
                        && current.playerState != AudioService.PlaybackState.Playing
                        && current.playerState != AudioService.PlaybackState.Paused) {
                    Podcast21920_Episode.this.audioService.setPlaylist(Podcast21920_Episode.this.playlist);
                    Podcast21920_Episode.this.audioService.playerType = 2;
                }
                // Invalidating makes onPrepareOptionsMenu run again, because the goto-track item
                // depends on the service that just connected.
                Podcast21920_Episode.this.supportInvalidateOptionsMenu();
                // Blinking resumes when the player is paused on this episode. For example, with
                // trackIndex 3, the playlist's current index 3, state Paused and the same item in
                // the service, the time label starts to blink.
                if (Podcast21920_Episode.this.audioService != null
                        && Podcast21920_Episode.this.playlist.getCurrentIndex() == Podcast21920_Episode.this.trackIndex
                        && Podcast21920_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = Podcast21920_Episode.this.playlist.getCurrentItem();
                    if (item != null && item.isSameAs(Podcast21920_Episode.this.audioService.getCurrentItem())) {
                        Podcast21920_Episode.this.startBlinking();
                    }
                }
                return;
            }
            // With no playlist yet, the service's list is adopted only if it is player type 2 and
            // was created by this screen class, matched by exact class name or by the class name
            // containing ownerName. The service's current track is then shown.
            Playlist current = Podcast21920_Episode.this.audioService.getPlaylist();
            if (current != null && current.size() > 0 && Podcast21920_Episode.this.audioService.getPlayerType() == 2) {
                String className = Podcast21920_Episode.this.getClass().getName();
                if (className.equals(current.ownerClassName) || className.contains(current.ownerName)) {
                    Podcast21920_Episode.this.playlist = current;
                    Podcast21920_Episode.this.showTrack(Podcast21920_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioBinding stays true here. As is standard for bound services, the system
            // reconnects the binding if the service restarts, and onStart does not bind a second
            // time before onStop.
            Podcast21920_Episode.this.audioBound = false;
            Podcast21920_Episode.this.audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast21920_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast21920_Episode.this.cacheBound = true;
            if (Podcast21920_Episode.this.cacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it. onStart repeats the same pair when the service is already bound, and the
                // LOADED broadcast is accepted for either file name.
                Podcast21920_Episode.this.cacheService.selectCache("audio_cache.dat");
                Podcast21920_Episode.this.cacheService.loadAndMerge("Podcast21920_cache.dat");
                if (Podcast21920_Episode.this.playlist != null) {
                    AudioItem item = Podcast21920_Episode.this.playlist.getItem(Podcast21920_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast21920_Episode.this.showCacheStatus(item.url);
                        // The stored position is applied only when the player is not on this
                        // episode. Otherwise the live position written by setupSeekBar and
                        // progressUpdater stays on the bar instead of jumping back to an older
                        // saved value.
                        boolean active = false;
                        if (Podcast21920_Episode.this.audioService != null) {
                            active = Podcast21920_Episode.this.playlist.isSamePlaylist(Podcast21920_Episode.this.audioService.getPlaylist())
                                    && Podcast21920_Episode.this.audioService.currentTrackIndex == Podcast21920_Episode.this.trackIndex;
                        }
                        if (!active) {
                            Podcast21920_Episode.this.restorePosition(item.url);
                        }
                    }
                    // Menu visibility depends on the cache status, which is readable only now, so
                    // the download, cancel and delete items are recomputed.
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast21920_Episode.this.cacheBound = false;
            Podcast21920_Episode.this.cacheService = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Applies blinkVisible and then flips it, so successive ticks alternate between
            // visible and invisible. Nothing happens until setCurrentTime has looked up the label.
            if (Podcast21920_Episode.this.blinkView != null) {
                Podcast21920_Episode.this.blinkView.setVisibility(Podcast21920_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast21920_Episode.this.blinkVisible = !Podcast21920_Episode.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second by reposting itself on the bar. The loop
     * ends on the first tick that finds the player not playing, so a pause or stop stops it;
     * setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast21920_Episode.this.seekBar != null && Podcast21920_Episode.this.audioService != null
                    && (Podcast21920_Episode.this.audioService.isPlaying() || Podcast21920_Episode.this.audioService.isPaused())) {
                // Another episode may be playing while this one is shown. The loop then keeps
                // running on the player's state but leaves this bar untouched.
                boolean active = Podcast21920_Episode.this.playlist != null
                        && Podcast21920_Episode.this.playlist.isSamePlaylist(Podcast21920_Episode.this.audioService.getPlaylist())
                        && Podcast21920_Episode.this.audioService.currentTrackIndex == Podcast21920_Episode.this.trackIndex;
                if (active) {
                    int position = Podcast21920_Episode.this.audioService.getCurrentPosition();
                    // Positions are in milliseconds; zero or a negative value shows 0:00 and an
                    // empty bar.
                    if (position > 0) {
                        Podcast21920_Episode.this.seekBar.setProgress(position);
                        Podcast21920_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast21920_Episode.this.seekBar.setProgress(0);
                        Podcast21920_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast21920_Episode.this.audioService.isPlaying()) {
                    Podcast21920_Episode.this.seekBar.postDelayed(Podcast21920_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lazy lookup. onStop clears seekBar, so the first call after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache's status for url unless it is NONE or the cache service is unbound, in
     * which case the fallback is used. For example, a DOWNLOADED episode that starts playing shows
     * DOWNLOADED, while an uncached one shows the fallback PLAYING.
     */
    private CacheItem.CacheItemStatus statusOrDefault(String url, CacheItem.CacheItemStatus fallback) {
        CacheItem.CacheItemStatus status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(url);
        } else {
            status = CacheItem.CacheItemStatus.NONE;
        }
        return status != CacheItem.CacheItemStatus.NONE ? status : fallback;
    }

    /**
     * A color of -1 means "use the toolbar theme's colour". If the theme attribute resolves to 0,
     * the previous tintColor is kept. Any other value becomes the new tint directly.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getThemeColor(this, theme);
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        // Each view may be missing from the inflated layout, so every lookup is checked before the
        // tint is applied.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * The command intent, such as PLAY with its extras, always goes through startService, so it
     * reaches the service whether or not a binding exists. The same intent is used for binding
     * only when no bind has been made yet.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (this.audioBound) {
            setupSeekBar();
            return;
        }
        this.audioBinding = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Adds the entry only if its id is not present yet, so calling it twice with one id leaves a
     * single entry. Every entry uses group 0 and order 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the label, because those are the resting states. Every other status
     * shows its own label from getLabel.
     */
    private void showStatus(CacheItem.CacheItemStatus status) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (status == CacheItem.CacheItemStatus.STOPPED || status == CacheItem.CacheItemStatus.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar stays visible while progress is below max and is hidden once they meet. For example,
     * 40 of 100 shows the bar and 100 of 100 hides it; 0 of 0 also hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast that concerns this episode. It follows
     * refreshPlaybackState, except that Stopped here resets the bar to zero instead of showing the
     * stored position.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        showPlaying(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            // statusOrDefault lets a cache status such as DOWNLOADED or STREAMING win over the
            // generic PLAYING label.
            showStatus(statusOrDefault(getCurrentUrl(), CacheItem.CacheItemStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheItem.CacheItemStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Only the visible bar and label go back to 0:00; the position stored in the cache for
            // this URL is left as it was.
            resetPosition();
            stopBlinking();
            showStatus(statusOrDefault(getCurrentUrl(), CacheItem.CacheItemStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // The buffering label is shown only for remote items that the cache does not hold
                // complete. Local, asset and cached files skip it because they open without
                // buffering.
                if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isReady(item.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * With no audio service on this episode, position is -1 and only the status is written. The
     * stored position is then left unchanged.
     */
    private void saveDownloadedState(String url, CacheItem.CacheItemStatus status) {
        if (url != null && this.cacheService != null && this.playlist != null) {
            int position;
            // A live position exists only when the player is on this episode; every other case
            // falls through to the status-only write below.
            if (isActiveTrack()) {
                position = this.audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.cacheService.setProgressWithStatus(url, position, status);
                return;
            }
            this.cacheService.setStatus(url, status);
        }
    }

    /**
     * Needs a playlist and a valid trackIndex, and otherwise does nothing. Local and asset files
     * play at once. A remote item that is not a live stream plays if cached, streams if mode is
     * STREAM, or else starts a download. Remote items need the bound cache service, otherwise an
     * error toast appears; live streams are not started here.
     */
    private void play(PlayMode streamType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The playlist is handed to the service before the PLAY command, so the
                // TRACK_INDEX extra refers to this list and not to whatever the player held
                // before.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                    // SEEK_TO comes from the bar, which restorePosition and setupSeekBar fill from
                    // the stored progress, so playback resumes where the bar shows. The same value
                    // is written back to the cache.
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", position);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.url, position);
                    }
                    showStatus(CacheItem.CacheItemStatus.PLAYING);
                    startAndBindAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (this.cacheService != null) {
                        if (this.cacheService.isReady(item.url)) {
                            Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", position);
                            this.cacheService.setProgress(item.url, position);
                            // STREAMING is shown only if the service is already streaming this
                            // very URL; a cached file otherwise shows PLAYING.
                            showStatus((this.audioService != null && this.audioService.getCurrentItem() != null && isCurrentUrl(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()) ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                            startAndBindAudioService(intent);
                        } else if (streamType == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.SEEK_TO", position);
                            this.cacheService.setProgress(item.url, position);
                            // This branch is the reverse of the cached case: PLAYING only if the
                            // service already plays this URL from a local file, and STREAMING
                            // otherwise.
                            showStatus((this.audioService != null && this.audioService.getCurrentItem() != null && isCurrentUrl(this.audioService.getCurrentItem().url) && this.audioService.isPlayingLocalFile()) ? CacheItem.CacheItemStatus.PLAYING : CacheItem.CacheItemStatus.STREAMING);
                            startAndBindAudioService(intent);
                        } else if (canDownload(item.url)) {
                            String url = item.url;
                            if (url != null && url.length() > 0) {
                                if (StorageChecker.isAvailable()) {
                                    this.cacheService.setProgress(item.url, getSeekPosition());
                                    if (!this.cacheService.downloadFile(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Swaps the visible button and repoints the controls container's click listener. A tap
     * anywhere in the container therefore acts like the button that is showing, pausing while
     * playing and playing otherwise.
     */
    private void showPlaying(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, ERROR or CANCELLED still allow a new download.
     */
    private boolean canDownload(String url) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = this.cacheService.getStatus(url);
        return status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING
                && status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING;
    }

    /**
     * Does nothing when the playlist has no item at index. trackIndex is set first because
     * getCurrentUrl, isActiveTrack and restorePosition, all called further down, read it. It then
     * fills the header labels, the status and seek bar from the cache, the menus and the playback
     * look.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // Dates are shown relative to now with a one-minute minimum
                        // resolution. A date that DateParser cannot read is shown as the raw
                        // string.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The counter is one-based, for example trackIndex 0 in a playlist of 12 gives
                    // the arguments 1 and 12 for the x_of_y string.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                // The date row is hidden when no date text was produced, which covers an item with
                // no date at all.
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description placeholder; an empty string is
                    // shown as is.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // A progress bar left over from another episode's download is hidden unless this
                // URL is itself DOWNLOADING.
                showCacheStatus(item.url);
                if (getCacheStatus(item.url) != CacheItem.CacheItemStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restorePosition(item.url);
                // The item's duration is in seconds and the bar works in milliseconds. For
                // example, 1800 s gives the label from formatSeconds(1800) and a bar max of
                // 1800000. A duration of zero or less leaves both unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // After the labels are set, the goto-track and download menu items and the
                // playback look are recomputed for the new index.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppResources.getName(this, this.analyticsId)).append(")");
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on. isActiveTrack
     * also requires the service's track to be trackIndex, and isCurrentTrack compares only against
     * the playlist's own current index.
     */
    private boolean isOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED download does not count here.
     */
    private boolean isDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        }
        return this.cacheService.getStatus(url) == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index and does not look at the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheItemStatus status = this.cacheService.getStatus(url);
        return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    private boolean isActiveTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty URLs never match, so a broadcast without the extra, or a screen without an
     * item, where getCurrentUrl returns "", is ignored.
     */
    private boolean isCurrentUrl(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * NONE when the cache service is not bound, the same value the cache uses for unknown URLs.
     */
    private CacheItem.CacheItemStatus getCacheStatus(String url) {
        return this.cacheService != null ? this.cacheService.getStatus(url) : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Acts only when the player is on this episode. The cache status is set to PAUSED before the
     * PAUSE command is sent, and the buttons and blinking change later through the STATE_CHANGED
     * broadcast.
     */
    private void pause() {
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                if (this.cacheService != null) {
                    this.cacheService.setStatus(getCurrentUrl(), CacheItem.CacheItemStatus.PAUSED);
                }
                startService(new Intent("com.mivorio.dev341420.app419900.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Milliseconds shown on the bar, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Writes free text such as buffering, download progress or error messages, bypassing the
     * status labels that showStatus uses.
     */
    private void setStatusText(String text) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; isCurrentUrl treats that as
     * matching nothing.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    private void showCacheStatus(String url) {
        if (this.cacheService != null) {
            showStatus(this.cacheService.getStatus(url));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a stored position above zero is applied. Zero leaves the bar and label as they are.
     */
    private void restorePosition(String url) {
        if (this.cacheService != null) {
            int position = this.cacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * The item is shown when the service holds this playlist but its current index is another
     * episode. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean show = this.audioService != null && this.trackIndex != -1 && isOurPlaylist() && !isCurrentTrack();
            if (visible != show) {
                this.gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache. Download needs an uncached
     * remote item that canDownload allows, cancel needs one that is downloading, and delete needs
     * a cached copy. Without the cache service or playlist all three are hidden, and the menu is
     * invalidated only if something changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isRemote() && !this.cacheService.isReady(url);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = notCached && canDownload(url);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean show = notCached && isDownloading(url);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean show = this.cacheService.isReady(getCurrentUrl());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Caches the label in blinkView, which the blink runnable and stopBlinking use as well.
     */
    private void setCurrentTime(String text) {
        if (this.blinkView == null) {
            this.blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (this.blinkView != null) {
            this.blinkView.setText(text);
        }
    }

    /**
     * Brings the whole control area in line with the player when an episode is shown. It does
     * nothing until the audio service is bound.
     */
    private void refreshPlaybackState() {
        if (this.audioService != null) {
            // The buttons follow isPlaying for any track. setupSeekBar, called in the branches
            // below, then narrows this to the case where this episode is the one playing.
            showPlaying(this.audioService.isPlaying());
            // The service's state counts only when it is on this episode; any other shows as
            // stopped here.
            AudioService.PlaybackState state = isActiveTrack() ? this.audioService.getState() : AudioService.PlaybackState.Stopped;
            // Playing restarts the seek loop through setupSeekBar and shows the cache status if it
            // has one, otherwise PLAYING.
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                showStatus(statusOrDefault(getCurrentUrl(), CacheItem.CacheItemStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showStatus(CacheItem.CacheItemStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // The bar shows the position stored for this episode, so a later play resumes there.
                setupSeekBar();
                stopBlinking();
                showStatus(statusOrDefault(getCurrentUrl(), CacheItem.CacheItemStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isReady(item.url))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Moves the bar and label back to zero without touching the stored position.
     */
    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always finds the bar again, because onStop drops the cached view. A prepared player on this
     * episode gives the live duration and position, in milliseconds, and starts progressUpdater
     * while playing. Any other case shows the stored position for this URL. The drag listener is
     * attached again on each call, and the buttons show pause only when this episode is playing.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            // Same test as isActiveTrack, repeated inline here.
            boolean active = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            String text;
            if (this.audioService.isPrepared() && active) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.formatMillis(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int duration = this.audioService.getDuration();
                // The total comes from the player rather than the item's duration, so it uses the
                // real length once the file is prepared.
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                }
                // Without cache service or item only the bar is zeroed, and the time label keeps
                // its previous text.
                if (this.cacheService == null || audioItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int position = this.cacheService.getProgress(audioItem.url);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.formatMillis(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                }
            }
            // Acts on drags by the user only. The player seeks only when it is on this episode,
            // but the label and the stored position are updated in every case. Dragging an idle
            // episode therefore chooses where play() will start it, because play reads the bar
            // through getSeekPosition.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Podcast21920_Episode.this.audioService != null) {
                        boolean activeTrack = Podcast21920_Episode.this.playlist != null
                                && Podcast21920_Episode.this.playlist.isSamePlaylist(Podcast21920_Episode.this.audioService.getPlaylist())
                                && Podcast21920_Episode.this.audioService.currentTrackIndex == Podcast21920_Episode.this.trackIndex;
                        if (activeTrack) {
                            Podcast21920_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast21920_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast21920_Episode.this.cacheService != null) {
                            Podcast21920_Episode.this.cacheService.setProgress(Podcast21920_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            showPlaying(this.audioService.isPlaying() && active);
        }
    }

    private void startBlinking() {
        // Repeated calls reach the handler's start each time.
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    private void stopBlinking() {
        // Skipped while the label is still unknown. When it runs, the label is left visible,
        // whichever phase the blink was in.
        if (this.blinkHandler != null && this.blinkView != null) {
            this.blinkHandler.stop();
            this.blinkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The candidate parent screens come from a string array resource rather than from the code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish() runs before the default back handling, so the screen closes even if the superclass
     * handles back in another way.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem. When the cache
     * service is not bound, download and delete are sent to AudioCacheService as intents instead,
     * so the request still reaches the service. Cases 14 and 15, and case 11 when an item exists,
     * leave the switch and end at the shared tail below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                // -- download and play
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // PendingIntents that differ only in request code are kept apart by the
                        // system, so each call takes a new code from RequestCodes.next for its
                        // autoplay intent built by Podcast21922.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast21922.buildPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // -- download
                if (this.cacheService != null) {
                    // A plain download carries no autoplay intent; the fallback intent sets
                    // AUTOPLAY to false.
                    this.cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // -- cancel download
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14:
                // -- stream
                play(PlayMode.STREAM);
                // Stream forces PlayMode.STREAM whatever the preference says.
                break;
            case 15:
                // -- play
                play(this.playMode);
                // Play uses the preferred mode, so for an uncached remote item it may start a
                // download instead of streaming.
                break;
            case 16:
                // -- pause
                if (isActiveTrack()) {
                    // This checks the same condition that pause() checks again inside itself.
                    pause();
                }
                return true;
            case 17:
                // -- stop
                if (isOurPlaylist()) {
                    // STOP is sent only when the service holds this playlist, even if it is on
                    // another of its tracks.
                    startService(new Intent("com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // -- rewind
                if (isOurPlaylist()) {
                    // The seek acts on the service's current track, so the stored zero goes to the
                    // playlist's current item. The visible bar is reset only if that track is this
                    // episode.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.cacheService.setProgress(item.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // -- delete
                if (this.cacheService != null) {
                    // Removes the cached copy; the DELETED broadcast then updates the status and
                    // menus.
                    this.cacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Shared tail reached by the cases that leave the switch with break.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls and wires up the buttons, restores or reads the track index,
     * loads the ad, and sets the starting tint. Playlist loading and service binding happen in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21920_activity_title);
        // -- try to replace the music_controls stub with the episode_controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps the id from its own root, so later lookups by
            // that id keep working.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // A long press on either button or the container opens the menu that
            // onCreateContextMenu builds.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            registerForContextMenu(this.controlsView);
        }
        if (this.analyticsId == -1) {
            this.analyticsId = AppResources.getId(this, "com.mivorio.dev341420.app419900.Podcast21920");
        }
        // Bundle.getInt returns 0 for a missing key. The track is shown here only if a playlist
        // already exists; otherwise onStart shows the restored index after loading the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        // Without a restored index the launching intent's TRACK_INDEX is used, after the playlist
        // is taken from Podcast21922_PlaylistManager.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast21922_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the toolbar theme colour until onToolbarSwatchReady supplies one.
        applyControlsColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state, and adds nothing
     * without both cache service and playlist. An uncached remote episode gets download, cancel,
     * stream, pause and stop entries as they apply. A cached or local one gets play, pause and
     * stop. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.cacheService.isReady(getCurrentUrl())) {
                // Both download entries need the static switch and a status that canDownload
                // accepts.
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered for a queued download too, not only a running one.
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentUrl();
                boolean canStream = false;
                if (this.cacheService != null) {
                    CacheItem.CacheItemStatus status = this.cacheService.getStatus(url);
                    // Streaming is offered unless this URL is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = status != CacheItem.CacheItemStatus.STREAMING && status != CacheItem.CacheItemStatus.DOWNLOADING
                            && status != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING
                            && status != CacheItem.CacheItemStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isActiveTrack() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // With no audio service isActiveTrack is false, so this branch always offers play.
                if (!isActiveTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isActiveTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isActiveTrack() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar shows any position above zero, whether live or restored
            // from the cache.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the cache holds a complete copy, in either branch above.
            if (this.cacheService.isReady(getCurrentUrl())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four items that updateGotoTrackItem, updateDownloadMenuItems and
     * onPrepareOptionsMenu change. Share is either pinned to the toolbar with its icon or removed,
     * depending on showShareItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new launch. A current playlist from the manager replaces the old
     * one, and the track changes only when the intent carries a TRACK_INDEX other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast21922_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                this.playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Handles the toolbar menu. Download, delete, rewind and stop do the same as the matching
     * context entries, including the intent fallbacks when the cache service is not bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's own current index. An index of -1 shows no_current_track,
            // and a missing playlist shows error_no_playlist.
            case R.id.goto_current_track: {
                int messageId;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                // Opens the preferences screen; the play mode chosen there is read again in the
                // next onStart.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.rewind:
                if (isOurPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if (item != null) {
                            this.cacheService.setProgress(item.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The shared text is the title, an optional bracket and the URL. For example, title
            // "Ep 5" with artist "Host", no album and a parseable date gives "Ep 5 (Host, <short
            // date>) <url>". With only an album it gives "Ep 5 (<album>) <url>". Without a
            // playlist the activity title is shared instead.
            case R.id.share: {
                String shareText = "";
                String text = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String dateString = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    // Dates that DateParser cannot read are left out of the
                                    // bracket; only the separators around them stay.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + item.url;
                    }
                    text = shareText;
                }
                // A plain-text ACTION_SEND lets the user choose the receiving app. The text is
                // wrapped in the listening_to string.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            }
            case R.id.stop:
                if (isOurPlaylist()) {
                    startService(new Intent("com.mivorio.dev341420.app419900.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is invalidated and recomputes every item from scratch. Goto-track
     * needs the service on the same playlist with a current index that is valid and different from
     * this one. The download group is hidden unless downloads are enabled and the cache service
     * and playlist exist; cancel here also covers QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(same && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }
        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isRemote() && !this.cacheService.isReady(url);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && canDownload(url));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(url));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.isReady(getCurrentUrl()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under "Track", the key onCreate reads back.
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds the services, registers
     * the receivers, and finally refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        // An existing playlist is kept across a stop and start, so an adopted service instance
        // stays in use.
        if (this.playlist == null) {
            this.playlist = Podcast21922_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index;
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a change made in PodcastPreferences takes effect on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // audioBinding marks a bind request still in flight, so repeated onStart calls before
        // onServiceConnected do not bind twice. Both flags are cleared only in onStop.
        if (!(this.audioBound || this.audioBinding)) {
            // The audio service is only bound here, with the START action and player type 2; it is
            // started later by the first play command through startAndBindAudioService.
            this.audioBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!(this.cacheBound || this.cacheBinding)) {
            this.cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. A started service keeps running after
            // onStop unbinds, so downloads can go on in the background.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // An existing binding skips the connection callback, so the two cache files are
            // selected and merged again here to pick up changes made elsewhere.
            this.cacheService.selectCache("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast21920_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so each start registers exactly once.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, downloadFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Before the audio service connects this does nothing, because setupSeekBar needs
        // audioService; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the unbind below clears cacheService, while the reference can
        // still be passed.
        AudioCacheService.saveCacheIfChanged(this, this.cacheService);
        // A completed or a pending bind is undone. The flags and reference are reset, so the next
        // onStart binds again.
        if (this.audioBound || this.audioBinding) {
            // Unbinding a request that never connected is also allowed, which is why the pending
            // flag counts too.
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up afresh through the lazy
        // getters.
        this.statusView = null;
        this.seekBar = null;
    }

    /**
     * A swatch of -1 leaves the backgrounds unchanged. The text colour passes through
     * applyControlsColor, where -1 again means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyControlsColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles player broadcasts. STATE_CHANGED changes the play look, POSITION_CHANGED moves the
     * bar, TRACK_CHANGED follows the player to another episode, and ERROR shows an error status.
     * NOW_PLAYING_TEXT_CHANGED is received but not handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev341420.app419900.extra.CURRENT_ITEM");
                // State changes apply only to type 2 broadcasts whose item is the playlist's
                // current item, and only when that item is the track shown here. Any other
                // broadcast gives this screen the stopped look, with the position stored for this
                // episode, because something else now owns the player.
                if (playerType == 2 && Podcast21920_Episode.this.playlist != null && audioItem != null
                        && Podcast21920_Episode.this.playlist.getCurrentIndex() == Podcast21920_Episode.this.trackIndex
                        && audioItem.isSameAs(Podcast21920_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other value, including null.
                    Podcast21920_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Once this episode plays, the goto-track item may need to hide, because
                        // the playlist's current index now matches.
                        Podcast21920_Episode.this.updateGotoTrackItem();
                    }
                } else {
                    Podcast21920_Episode.this.setupSeekBar();
                    Podcast21920_Episode.this.showPlaying(false);
                    Podcast21920_Episode.this.stopBlinking();
                }
            } else if ("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by URL rather than index. The position, in milliseconds, updates the bar
                // and label and is stored for this URL, so reopening the episode resumes there.
                String file = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");
                if (Podcast21920_Episode.this.isCurrentUrl(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);
                    if (Podcast21920_Episode.this.getSeekBar() != null) {
                        Podcast21920_Episode.this.seekBar.setProgress(position);
                        Podcast21920_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (Podcast21920_Episode.this.cacheService != null) {
                        Podcast21920_Episode.this.cacheService.setProgress(file, position);
                    }
                }
            } else if (!"com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", -1);
                    // The service has moved to another track of this playlist as this player. This
                    // screen follows it unless it already shows that index.
                    if (index != Podcast21920_Episode.this.trackIndex && Podcast21920_Episode.this.isOurPlaylist()
                            && Podcast21920_Episode.this.audioService.getPlayerType() == 2) {
                        // Showing the new index also refreshes the bar and labels, through
                        // restorePosition and refreshPlaybackState inside showTrack.
                        Podcast21920_Episode.this.showTrack(index);
                    }
                } else if ("com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action) && Podcast21920_Episode.this.audioService != null) {
                    Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Apart from LOADED, which matches on the cache file name, each one
     * acts only when its URL equals this episode's URL. DOWNLOADED and ALREADY_IN_CACHE share the
     * last branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILENAME");
                // Either of the two files selected in the cache connection counts, because the
                // merged cache can change after either one loads.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21920_cache.dat"))) {
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            } else if (!"com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                        Podcast21920_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                        if (Podcast21920_Episode.this.handler != null) {
                            // restore the regular status after showing "deleted" for a while
                            Podcast21920_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // After the 4500 ms delay the normal status returns: PLAYING
                                    // if the player plays, PAUSED if it is paused, otherwise the
                                    // cache's status for this URL. The menus are refreshed so
                                    // download can reappear.
                                    if (Podcast21920_Episode.this.audioService != null) {
                                        if (Podcast21920_Episode.this.audioService.isPlaying()) {
                                            Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.PLAYING);
                                        } else if (Podcast21920_Episode.this.audioService.isPaused()) {
                                            Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.PAUSED);
                                        } else if (Podcast21920_Episode.this.cacheService != null) {
                                            Podcast21920_Episode.this.showStatus(Podcast21920_Episode.this.cacheService.getStatus(Podcast21920_Episode.this.getCurrentUrl()));
                                        }
                                    } else if (Podcast21920_Episode.this.cacheService != null) {
                                        Podcast21920_Episode.this.showStatus(Podcast21920_Episode.this.cacheService.getStatus(Podcast21920_Episode.this.getCurrentUrl()));
                                    }
                                    Podcast21920_Episode.this.updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is shown at once, while the status label carries the deleted
                        // text until the delayed restore.
                        Toast.makeText(Podcast21920_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                        Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.CANCELLED);
                        Podcast21920_Episode.this.updateDownloadMenuItems();
                    }
                } else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                    if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
                        // An empty or missing message falls back to the generic ERROR label;
                        // otherwise the message is shown through the error_message string.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.ERROR);
                        } else {
                            Podcast21920_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        Podcast21920_Episode.this.updateDownloadMenuItems();
                    }
                } else if ("com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FILE");
                    if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATUS");
                        if (statusName != null) {
                            // STATUS must be the exact name of a CacheItemStatus constant, or
                            // valueOf throws.
                            CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusName);
                            Podcast21920_Episode.this.showStatus(status);
                            Podcast21920_Episode.this.updateDownloadMenuItems();
                        }
                    }
                }
            } else {
                // A finished download, or a file already in the cache, hides the progress bar,
                // updates the menus and marks the episode DOWNLOADED. The live position is stored
                // too when the player is on this episode.
                url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                    Podcast21920_Episode.this.hideDownloadProgress();
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                    Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.DOWNLOADED);
                    Podcast21920_Episode.this.saveDownloadedState(url, CacheItem.CacheItemStatus.DOWNLOADED);
                }
            }
        }
    }

    /**
     * Handles download broadcasts for this episode's URL only, covering progress, cancellation and
     * errors. Completion arrives from the cache service and is handled in
     * AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.TOTAL_BYTES", 0L);
                    // A known total gives an "x of y" label and a determinate bar. A total of zero
                    // means the size is unknown, so only the byte count is shown and the bar is
                    // not updated.
                    if (totalBytes > 0L) {
                        Podcast21920_Episode.this.setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The long byte counts go through TimeFormatter.toProgressValue because
                        // ProgressBar takes int values; the bar hides itself once progress reaches
                        // the max.
                        Podcast21920_Episode.this.updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        Podcast21920_Episode.this.setStatusText(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                    Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.CANCELLED);
                    // The download bar is hidden and the menus updated, so the download entry can
                    // be offered again.
                    Podcast21920_Episode.this.hideDownloadProgress();
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(Podcast21920_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast21920_Episode.this.showStatus(CacheItem.CacheItemStatus.ERROR);
                    } else {
                        Podcast21920_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    // After a failed download the progress bar is removed and the menus are
                    // recomputed from the cache status.
                    Podcast21920_Episode.this.hideDownloadProgress();
                    Podcast21920_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }
}
