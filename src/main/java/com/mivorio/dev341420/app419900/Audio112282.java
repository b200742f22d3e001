/*
 * Drives an Android screen that lists audio tracks in a RecyclerView with playback controls, track
 * info, sharing, sound-setting and cache actions. The playlist is built at once from resource
 * arrays or requested from Audio112282_PlaylistManager by LOAD, EXPAND and SAVE intents whose
 * results return as local broadcasts. Playback runs in a bound AudioService and downloads in a
 * bound AudioCacheService; both bindings and the three receivers are set up in onStart and
 * released in onStop. Service broadcasts and a one-second poll keep the seek bar, times, title and
 * play or pause button in step.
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the playlist adapter's item-click,
 * item-menu, adapter and ad-load callback; setupAdapter passes this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Audio112282 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener,
        PlaylistAdapter.AdapterListener, PlaylistAdapter.AdLoadListener {
    /**
     * Name of the SharedPreferences file opened by getPrefs; the shown code writes only the repeat
     * and shuffle modes there, while the list position goes to the activity's own getPreferences
     * file.
     */
    static final String PREFS_NAME = "com.mivorio.dev341420.app419900.AudioActivity";
    private static final String REPEAT_MODE_PREFKEY = "REPEAT_MODE";
    /**
     * Holds the shuffle mode name, written by applyShuffleMode and read back by
     * loadShuffleModePref.
     */
    private static final String PLAYLIST_MODE_PREFKEY = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from 1, 2 and 3, which serve as permission request codes for ringtone, notification
     * and alarm.
     */
    protected static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog: showing the loading dialog
     * starts the info fetch, and its result opens the track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;
    private boolean shareMenuVisible;
    /**
     * Scroll offset of the info dialog's ScrollView; read from the live view in
     * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog, and reset to 0 for
     * each new info result.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog; a null or empty value hides that section's
     * heading, line and text in onPrepareDialog. They survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean firstRun = true;
    /**
     * Track whose info is being fetched. It is set before DIALOG_LOADING is shown, saved as a
     * Parcelable so a recreated screen restarts the fetch, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch for pendingItem; cancelled when the loading dialog is cancelled and in
     * onDestroy, and dropped by clearTrackInfoRequest.
     */
    TrackInfoTask loadTask;
    /**
     * Chooses how the playlist arrives: true routes loading, expanding and saving through
     * Audio112282_PlaylistManager and keeps the refresh menu item; false builds the playlist
     * inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection that finds both playlist and service
     * plays track 0, and clears the flag afterwards.
     */
    private boolean needsAutoPlay;
    private boolean configChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while refreshNeeded keeps it in the menu; null before the
     * menu is created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem exists, so onCreateOptionsMenu can
     * start the spinner once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set true only for expandable playlists.
     */
    private boolean refreshNeeded;
    private int toolbarColor;
    /**
     * Background task reconciling cache entries with files and playback; cancelled and dropped in
     * onStop. Its activity field must be set before execute.
     */
    private Audio112282.CacheSyncTask cacheSyncTask;
    /**
     * Resource id resolved once through AppResources.getDefaultResId; its text fills share
     * messages when no track text is available. -1 means not resolved yet.
     */
    int fallbackIconId = -1;
    /**
     * Sound request held while permission dialogs are open: the code is 1 for ringtone, 2 for
     * notification, 3 for alarm, and the index is the playlist row. Both are -1 when nothing is
     * pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; saved so a recreated screen shows it
     * again, and cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL compared in isNewHtml: a live stream whose URL equals it skips the status fetch
     * and shows the dialog with an empty status. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode streamType;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * Tint colors for the controls, recomputed by applyThemeColors; the inactive one marks shuffle
     * and repeat when they are off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no-track string.
     */
    private String statusText;
    private CacheFilter cacheRequest;
    /**
     * The service references come from the binders' serviceReference in the two
     * ServiceConnections; the flags let onStart skip a second bind and tell onStop when to unbind.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    /**
     * Feature switches, all true from the constructor; each gates its context menu entry and its
     * action in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blinker applies to the current time on its next tick; it flips on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Row index from the starting intent's AutoPlayTrack extra; -1 means none. Whichever of
     * setupAdapter or onServiceConnected first has both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets defaults before onCreate: stream play mode, every menu feature enabled, services
     * unbound, and blink state false so the first blink tick hides the time.
     */
    public Audio112282() {
        this.streamType = PlayMode.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
    }

    /**
     * Builds the screen in a fixed order: controls are inflated and wired, the list is prepared,
     * saved state is restored, the playlist is obtained from the manager, by a load request or by
     * an inline build, then volume, ad and theme colors are set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio112282_activity_title);
        // The control bar is inflated from a stub; with NO_ID as the inflated id, the inflated
        // view keeps the id its own layout gives it.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                // A stub that produced no view takes no space.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and each listener is attached only
        // when its view is found, so a layout lacking a control is skipped rather than failing.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Unlike the buttons, the RecyclerView is used without a null check, so the content layout
        // must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.fallbackIconId == -1) {
            this.fallbackIconId = AppResources.getDefaultResId(this);
        }

        // Becomes true when the info dialog was open or an info fetch was running; such a restore
        // then loads the playlist with max age 0.
        boolean needPending = false;
        // The keys mirror those written in onSaveInstanceState; a missing key yields null, false
        // or the given default.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                needPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // The restored title is applied at once, before any service connects.
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = this.getIntent();
        if(startingIntent != null) {
            // Consumed later by setupAdapter or onServiceConnected.
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.needsAutoPlay = false;
        // The playlist manager is loading or expanding, for example when a configuration change
        // recreates the screen meanwhile. Expandability is recomputed only on a fresh start, and a
        // running expansion just restarts the spinner.
        if(Audio112282_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112282_track_types, R.array.Audio112282_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Audio112282_PlaylistManager.isExpanding(this)) {
                // Before the menu exists, startRefreshSpin only records the request, and
                // onCreateOptionsMenu starts the spinner when it finds the refresh item.
                this.startRefreshSpin();
            } else {
                // While it loads, the manager still holds the playlist of the last load or
                // expansion; it is shown until PLAYLIST_LOADED brings the new one.
                this.playlist = Audio112282_PlaylistManager.getCurrentPlaylist();
                this.setupAdapter();
            }
        } else {
            // Fresh path with the manager idle: expandable playlists go through a LOAD request,
            // others are built inline from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio112282_track_types, R.array.Audio112282_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                boolean iconsOnly = this.showingTrackInfo || needPending;
                // Playlist files up to one day old are
                // accepted. A max age of 0 is passed instead when the track-info dialog or a
                // pending fetch is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(iconsOnly) {
                    maxAge = 0L;
                }

                // The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which
                // PlaylistManagerReceiver starts an expansion.
                this.loadPlaylist(maxAge);
            } else {
                // Inline build: the expander takes the id, tracks from four resource arrays, the
                // saved shuffle and repeat modes and the owner class, and build yields the
                // playlist with no service round trip. expandPlaylist uses the same id string.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio112282/playlist_9";
                expander = expander.addTracks(this, R.array.Audio112282_track_files, R.array.Audio112282_track_titles,
                        R.array.Audio112282_track_descriptions, R.array.Audio112282_track_types);
                expander.playTrigger = Playlist.PlayTrigger.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        }

        // The hardware volume keys adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once here; -1 remains when getDefaultDisplay returns null.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme attribute;
        // onToolbarSwatchReady may later pass a real color.
        this.applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the file
     * name and a maximum age in milliseconds; its answer arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent request = new Intent("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.action.LOAD", null,
                this, Audio112282_PlaylistManager.class);
        request.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Audio112282_playlist.json");
        request.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(request);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes control clicks by view id; a null view is ignored.
     */
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            Intent request;
            if(id == R.id.play) {
                // Play first sets this screen's playlist on the service and zeroes its resume
                // position, then sends the play action with the playlist's current index, or 0
                // without a playlist.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    request = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    request.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    request.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                    this.startService(request);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, so a click while ONE_TRACK selects ALL_TRACKS with
                // the repeating-all toast.
                Playlist.ShuffleMode sm;
                if(id == R.id.indicator_shuffle) {
                    sm = this.getShuffleMode();
                    if(sm == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode m = this.getRepeatMode();
                    switch(m) {
                        case OFF:
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Re-establishes what onStop released: both service bindings and the three local receivers,
     * then syncs the controls.
     */
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so starting
        // again in that window does not bind twice.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound as in the podcast screens.
        if(!this.cacheServiceBound) {
            // Starting the service before binding keeps it running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so each start registers each receiver once.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app419900.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio112282.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app419900.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio112282.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            // These actions come from the playlist manager in answer to LOAD, EXPAND and SAVE
            // requests.
            filter = new IntentFilter("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio112282.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // On a first start the service has not connected yet, so this shows the idle state;
        // onServiceConnected runs it again once the service is there.
        this.updatePlayerControls();
    }

    /**
     * Syncs seek bar, times, title and play or pause with the service. The seek bar is looked up
     * again each time because onStop clears it; without one, nothing is changed.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // Live controls only when the service holds this screen's playlist; otherwise the idle
            // branch resets everything.
            if(this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isTrackLoaded()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // milliseconds, the unit formatMillis formats.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // cached title view, no status text, or the no-track placeholder, so a text
                    // set from a broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    // -1 means no position is known; the bar and time then show zero.
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    String fullTime;
                    if(duration != -1) {
                        fullTime = TimeFormatter.formatMillis(duration);
                    } else {
                        fullTime = "0:00";
                    }

                    this.setTotalTimeText(fullTime);
                    // Polling starts only while playing; progressUpdater then reposts itself every
                    // second until playback stops.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it holds this playlist,
                        // while the time text follows the thumb in either case.
                        if(fromUser && Audio112282.this.audioService != null) {
                            if(Audio112282.this.isPlaylistPlaying()) {
                                Audio112282.this.audioService.seekTo(progress);
                            }

                            Audio112282.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        }

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                // Idle state: disabled and zeroed bar, play button, zero times, no-track title,
                // blinking stopped, and a list redraw.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The first fully visible row is saved on each pause so restoreListPosition can return to it.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onStop() {
        super.onStop();
        // The playlist is written back through the manager unless the manager is already saving or
        // expanding, so a save is not queued on top of one.
        if(this.playlistExpandable && !Audio112282_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToService();
        }

        // A running cache sync is cancelled; its loop checks isCancelled on each row.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when bound or still waiting for the connection, and resets both binding flags,
        // so the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next setTrackTitle and updatePlayerControls look them up
        // afresh; the spinner is collapsed and its pending flag cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    public void onDestroy() {
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a managed dialog once per id until removeDialog discards it; onPrepareDialog fills or
     * starts it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo so a recreated screen does not
                    // reopen the dialog.
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio112282.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio112282.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so neither
                // the dialog nor the fetch comes back after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if(Audio112282.this.loadTask != null) {
                            Audio112282.this.loadTask.cancel(true);
                            Audio112282.this.loadTask = null;
                            Audio112282.this.pendingItem = null;
                            Audio112282.this.removeDialog(DIALOG_LOADING);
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

    /**
     * Runs before each showing, also when managed dialogs are restored after recreation. For the
     * info dialog it fills the view; for the loading dialog it starts the fetch, so a restored
     * loading dialog with a saved pendingItem restarts the fetch.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View text;
        TextView titleText;
        if(id == DIALOG_TRACK_INFO) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title falls back to the no-title string instead of hiding
                    // the section.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Each remaining section is shown with its heading, line and text only for a
                // non-empty value; otherwise all three are GONE so no blank rows remain.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        ((TextView)text).setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        ((TextView)text).setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        ((TextView)text).setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        ((TextView)text).setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        ((TextView)text).setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the new text's height
                        // is known and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio112282.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_LOADING) {
            // The loading dialog drives the fetch: live streams query stream status, assets are
            // read through an AssetFileDescriptor, and other items are fetched from their URL.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml, or a null URL, skips the network and shows the
                    // dialog with StreamStatus.empty().
                    if(this.isNewHtml(item.url)) {
                        this.pendingItem = item;
                        StreamStatusTask task = new StreamStatusTask(new Audio112282TrackLoadListener(this, item));
                        this.loadTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Audio112282InfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoLoader myTask = new AssetInfoLoader(listener, new Audio112282LoadFailedTask(this));
                        this.loadTask = myTask;

                        try {
                            // The asset path is the item URL, prefixed by the playlist folder when
                            // one is set; folder audio and URL a.mp3 give audio/a.mp3, while an
                            // empty folder leaves a.mp3.
                            String assetPath = item.url;
                            String path = this.playlist.folder;
                            if(path != null && !"".equals(path)) {
                                assetPath = path + "/" + assetPath;
                            }

                            myTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio112282TrackReadyTask(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask task1 = new MetadataFetchTask(listener, new Audio112282LoadFailedTask(this));
                        this.loadTask = task1;
                        task1.execute(new String[]{item.url});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public void run() {
                        Audio112282.this.removeDialog(DIALOG_LOADING);
                    }
                });
            }
        }

    }

    /**
     * The save intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.action.SAVE", null,
                this, Audio112282_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Audio112282_playlist.json");
        Audio112282_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * A null URL gives false; with lastBadHtml null, any non-null URL gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Clears the request at once, then posts the dialog work to the main thread, where it builds
     * the texts, drops the old info dialog and shows a fresh one.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        this.clearTrackInfoRequest();
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio112282.this.removeDialog(DIALOG_LOADING);
                    String crlf = System.getProperty("line.separator");
                    // Compared by identity with StreamStatus.empty(), so only that exact
                    // instance counts as "no result".
                    if(result != null && result != StreamStatus.empty()) {
                        // Item title Radio with song title Tune gives Radio, two line separators,
                        // then Tune; an empty song title leaves just Radio.
                        if(result.getSongTitle().length() > 0) {
                            Audio112282.this.trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        } else {
                            Audio112282.this.trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate.
                        String status = Audio112282.this.getString(result.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline) +
                                crlf + Audio112282.this.getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) +
                                crlf + Audio112282.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) +
                                crlf + Audio112282.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) +
                                crlf + Audio112282.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                        Audio112282.this.trackInfoShoutcast = status;
                    } else {
                        Audio112282.this.trackInfoTitle = item.title;
                        Audio112282.this.trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // therefore hidden.
                    Audio112282.this.trackInfoArtist = "";
                    Audio112282.this.trackInfoAlbum = "";
                    Audio112282.this.trackInfoYear = "";
                    Audio112282.this.trackInfoDescription = item.description;
                    Audio112282.this.resetTrackInfoScroll();
                    Audio112282.this.showingTrackInfo = true;
                    // Removal must come before showDialog because onCreateDialog runs only for an
                    // id with no cached dialog.
                    Audio112282.this.discardTrackInfoDialog();
                    Audio112282.this.showDialog(DIALOG_TRACK_INFO);
                    Audio112282.this.isNewHtml(item.url);
                }
            });
        }

    }

    /** Ends a track info fetch: the loader and its item are let go. */
    void clearTrackInfoRequest() {
        this.loadTask = null;
        this.pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** Drops the info dialog built for an earlier track, so the next one starts from a fresh view. */
    void discardTrackInfoDialog() {
        this.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds the share text for an item: title with any of artist, album and year in parentheses,
     * then the URL for remote items, all wrapped in the listening_to format. Title Song, album
     * Live, year 1999 and no artist give Song (Live, 1999); without a title only the URL is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                nowPlayingText = title;
                // Remote items get their URL appended after a space, for example Song (Live, 1999)
                // followed by the URL.
                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Group ids encode the action and item ids the row position, which onContextItemSelected
     * decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onTrackMenuCreate(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its switch; hasTelephony treats only
            // PHONE_TYPE_NONE as missing.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Decodes the group id as the action and the item id as the row. Sound actions go through the
     * permission chain, share sends a text intent, groups 11 to 19 act on the cache or playback,
     * and unknown groups fall back to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int positionId = item.getItemId();
        // An item id of -1 carries no row, so the item is left to the superclass.
        if(positionId == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(positionId);
                    if(track != null) {
                        // The fetch itself starts in onPrepareDialog when the loading dialog is
                        // shown.
                        this.pendingItem = track;
                        this.showDialog(DIALOG_LOADING);
                    }
                }

                return true;
            } else {
                switch(groupId) {
                    case 1:
                        if(this.ringtoneEnabled) {
                            // Write-settings access is checked first; without it the user is sent
                            // to the system screen, and onActivityResult resumes with the storage
                            // check.
                            if(this.canWriteSettings()) {
                                this.requestStorageForSound(1, positionId);
                            } else {
                                this.requestWriteSettingsForSound(1, positionId);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestStorageForSound(2, positionId);
                            } else {
                                this.requestWriteSettingsForSound(2, positionId);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmEnabled) {
                            if(this.canWriteSettings()) {
                                this.requestStorageForSound(3, positionId);
                            } else {
                                this.requestWriteSettingsForSound(3, positionId);
                            }
                        }
                        break;
                    case 4:
                        if(this.shareEnabled) {
                            intent = null;
                            String nowPlayingText;
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(positionId);
                                if(track != null) {
                                    nowPlayingText = this.buildNowPlayingText(track);
                                    // An empty text falls back to the listening_to string wrapped
                                    // around the text of fallbackIconId.
                                    if(nowPlayingText.length() == 0) {
                                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppResources.getText(this, this.fallbackIconId)});
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    default:
                        int requestCode;
                        switch(groupId) {
                            // Group 11 handles a remote, non-live track: it builds a play intent
                            // carrying the row, player type, playlist id, manager prefix and
                            // title, and passes it to the cache service's download as a
                            // PendingIntent.
                            case 11:
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(positionId);
                                    if(track != null && track.isRemote() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets its own RequestCodes.next()
                                        // code, because PendingIntents with equal intents and the
                                        // same request code resolve to the same one.
                                        requestCode = RequestCodes.next();
                                        Playlist trackPlaylist = this.playlist;
                                        String trackTitle = track.title;
                                        Intent playIntent = new Intent("com.mivorio.dev341420.app419900.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", positionId);
                                        playIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                                        if(trackPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_ID", trackPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio112282_PlaylistManager.getActionPrefix());
                                        if(trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev341420.app419900.extra.TITLE", trackTitle);
                                        }

                                        // A load intent for the saved playlist file is wrapped in
                                        // a second PendingIntent and sent along inside the play
                                        // intent.
                                        Intent loadIntent = Audio112282_PlaylistManager.createLoadIntent(this, "Audio112282_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev341420.app419900.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if(pendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent starts it with the same URL and
                                            // autoplay data.
                                            if(this.cacheService != null) {
                                                this.cacheService.startDownload(track.url, false, true, pendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                                                        this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
                                                downloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT", pendingIntent);
                                                this.startService(downloadIntent);
                                            }

                                            eventName();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Group 12 downloads without autoplay; group 13 cancels a download
                            // only while the cache service is bound.
                            case 12:
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(positionId);
                                    if(track != null && track.isRemote() && !track.type.isLiveStream()) {
                                        if(this.cacheService == null) {
                                            intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
                                            intent.putExtra("com.mivorio.dev341420.app419900.extra.AUTOPLAY", false);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.downloadFile(track.url, false);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if(this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.getItem(positionId);
                                    if(track != null) {
                                        this.cacheService.cancelDownload(track.url);
                                    }
                                }
                                break;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                this.playTrack(positionId);
                                eventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            case 16:
                            case 17:
                            case 18:
                                if(this.audioService != null && this.playlist != null) {
                                    // Pause, stop and rewind act on playback only when the row is
                                    // the service's current track in this same playlist.
                                    boolean isPlayingFile = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(positionId);
                                    switch(groupId) {
                                        case 16:
                                            if(isPlayingFile) {
                                                this.audioService.resumePosition = 0;
                                                this.audioService.setAutoResume(false);
                                                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                                this.startService(intent);
                                            }
                                            break;
                                        case 17:
                                            if(isPlayingFile) {
                                                this.audioService.resumePosition = 0;
                                                this.audioService.setAutoResume(false);
                                                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                                this.startService(intent);
                                            }
                                            break;
                                        // Rewind seeks to 0 when the row is playing and also
                                        // zeroes its cached progress; a row not playing only has
                                        // its cached progress zeroed, which needs the cache
                                        // service. The list is redrawn only if something was
                                        // reset.
                                        case 18:
                                            boolean result = false;
                                            if(isPlayingFile) {
                                                this.audioService.resumePosition = 0;
                                                this.audioService.setAutoResume(false);
                                                this.audioService.seekTo(0);
                                                if(this.cacheService != null) {
                                                    this.cacheService.setProgress(this.playlist.getUri(positionId), 0);
                                                }

                                                result = true;
                                            } else if(this.cacheService != null) {
                                                this.cacheService.setProgress(this.playlist.getUri(positionId), 0);
                                                result = true;
                                            }

                                            if(result) {
                                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                if(adapter != null) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                    }
                                }
                                break;
                            // Group 19 deletes the cached file directly, or through a DELETE
                            // intent when the cache service is not bound.
                            case 19:
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(positionId);
                                    if(track != null) {
                                        if(this.cacheService == null) {
                                            intent = new Intent("com.mivorio.dev341420.app419900.AudioCache.action.DELETE", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", track.url);
                                            this.startService(intent);
                                        } else {
                                            this.cacheService.deleteCache(track.url);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                }

                // Every handled group reports true, even when a guard skipped the action.
                return true;
            }
        }
    }

    /**
     * Stores the pending sound request and explains the need for write-settings access; the
     * positive button opens the system screen, and every other outcome clears the request.
     */
    private void requestWriteSettingsForSound(int requestCode, final int itemIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Every outcome other
                    // than the positive button drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio112282.this.pendingPermissionCode = -1;
                        Audio112282.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app419900"));
                        // The result returns to onActivityResult under
                        // WRITE_SETTINGS_REQUEST_CODE.
                        Audio112282.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        Audio112282.this.pendingPermissionCode = -1;
                        Audio112282.this.pendingItemIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio112282.this.pendingPermissionCode = -1;
                Audio112282.this.pendingItemIndex = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showRationaleDialog(message, listener, cancelListener);
    }

    /**
     * Second step of the sound chain: with storage permission granted the sound is set at once;
     * otherwise a rationale or the system request follows, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestStorageForSound(int requestCode, int itemIndex) {
        this.pendingPermissionCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // With storage already granted, the sound is set
        // at once and the pending request is cleared.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio112282.this.pendingPermissionCode = -1;
                                Audio112282.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the permission request code, so
                                // onRequestPermissionsResult maps 1, 2 or 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio112282.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio112282.this.pendingPermissionCode);
                                break;
                            default:
                                Audio112282.this.pendingPermissionCode = -1;
                                Audio112282.this.pendingItemIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio112282.this.pendingPermissionCode = -1;
                        Audio112282.this.pendingItemIndex = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                this.showRationaleDialog(message, listener, cancelListener);
            } else {
                // Without a rationale to show, the permission is requested directly, with the
                // sound code as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch(requestCode) {
                case 1:
                    this.setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Access is checked again with canWriteSettings rather than from resultCode; granted access
     * continues with the storage check for the stored request, denied access drops it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if(this.canWriteSettings()) {
                    if(this.pendingPermissionCode != -1 && this.pendingItemIndex != -1) {
                        this.requestStorageForSound(this.pendingPermissionCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingPermissionCode = -1;
                    this.pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as for an interrupted request, counts as denial. The pending
     * request is cleared afterwards whatever the outcome or code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Marks the row as current, looks the track up through the adapter and asks the service to
     * play it from the start. Nothing is sent while the service is not connected or the row has no
     * item.
     */
    private void playTrack(int trackPosition) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(trackPosition);
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev341420.app419900.extra.TRACK_INDEX", trackPosition);
            this.startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not bound, the play intent is also used to bind, with serviceBinding set so
            // onStart does not bind again; once bound, the controls are refreshed at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }

    }

    /**
     * Attaches the playlist to the list, restores the scroll position, and performs a pending
     * autoplay once both playlist and service are available.
     */
    private void setupAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists replace its data through setPlaylist.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio112282));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            // A requested track wins over needsAutoPlay. Play happens only when the service is
            // stopped, or paused on another playlist; paused on this playlist keeps its position,
            // but the request is consumed either way.
            if(this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.needsAutoPlay = false;
            } else if(this.needsAutoPlay) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(0);
                }

                this.needsAutoPlay = false;
            }
        }

    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track where possible.
    private void adoptServiceState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service's playlist is a
        // different playlist altogether, the method returns before handing anything over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist equals this screen's playlist, no index is
                // transferred; otherwise the new playlist takes the service's current position.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept while it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item,
                    // then by URL. An index of -1 with current URL U found at row 2 yields 2.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new playlist leaves its current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the playlist; saveListPosition later
                // stores it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref yields a value whenever the preferences open, defaulting to OFF, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, persists it with a
     * synchronous commit, and shows the toast only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_PREFKEY, mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFKEY, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist; each is shuffled when
     * switching to SHUFFLE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if(audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // When the service holds an equal playlist it was already shuffled above, so
                    // it is not shuffled a second time.
                    boolean needsShuffle = this.playlist == null || !audioPlaylist.equals(this.playlist);
                    if(needsShuffle) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE_PREFKEY, shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFKEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        int topRow = 0;
        // getPreferences is the activity's own private file. It is separate from the PREFS_NAME
        // file that holds the repeat and shuffle modes.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to row 0 when nothing was saved.
            topRow = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topRow);
            }
        }

    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists. A position of -1, as for an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * One Toast is reused, so rapid mode changes replace the text rather than queue new toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * SHUFFLE only retints the current drawable with the active color; other modes reset the
     * shuffle drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both ending with the
     * active tint; OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Reads the modes through the preference-first getters, so the icons match the values onClick
     * toggles from.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; the service
     * playing another screen's playlist leaves play visible here. Buttons are looked up lazily as
     * in onCreate.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean isCurrentPlaylist = playing && this.isPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            // The hidden button takes no space.
            if(isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * telephony for ringtones; each failure shows its own toast. Passing checks hand item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setSoundFromTrack(int trackIndex, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws, so callers pass only
     * the three types.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(name);
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live dialog view only
     * while the dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View vtv = this.trackInfoView.findViewById(R.id.scrollview);
            if(vtv != null) {
                this.trackInfoScrollY = vtv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With the menu item present the action view is expanded and the pending flag cleared; before
     * the menu exists only the flag is set, for onCreateOptionsMenu to act on.
     */
    private void startRefreshSpin() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void stopRefreshSpin() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item
     * stays only while refreshNeeded, and a spinner requested earlier starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sortMenu = menu.findItem(R.id.shuffle_mode);
        if(sortMenu != null) {
            SubMenu sortSubmenu = sortMenu.getSubMenu();
            if(sortSubmenu != null) {
                Playlist.ShuffleMode menuItem = this.getShuffleMode();
                MenuItem defaultOrderMenuItem = sortSubmenu.findItem(menuItem == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(defaultOrderMenuItem != null) {
                    defaultOrderMenuItem.setChecked(true);
                }
            }
        }

        sortMenu = menu.findItem(R.id.repeat_mode);
        if(sortMenu != null) {
            SubMenu sortSubmenu = sortMenu.getSubMenu();
            if(sortSubmenu != null) {
                Playlist.RepeatMode menuItem = this.getRepeatMode();
                int menuItemRes = R.id.repeat_mode_off;
                switch(menuItem) {
                    case OFF:
                        menuItemRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemRes = R.id.repeat_mode_all;
                }

                MenuItem defaultOrderMenuItem = sortSubmenu.findItem(menuItemRes);
                if(defaultOrderMenuItem != null) {
                    defaultOrderMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        String nowPlayingText;
        String playingTrackText;
        boolean handled = false;
        AudioItem playingItem;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            // With a loaded track the text comes from the service's now-playing text, skipped if
            // empty or the no-track placeholder, plus the URL of a remote item; otherwise it is
            // built from the playlist's current item, and an empty result falls back to the text
            // of fallbackIconId.
            case R.id.share:
                playingTrackText = "";
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        playingTrackText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    playingItem = this.audioService.getCurrentItem();
                    if(playingItem != null && playingItem.isRemote()) {
                        if(playingTrackText.length() > 0) {
                            playingTrackText = playingTrackText + " ";
                        }

                        playingTrackText = playingTrackText + playingItem.url;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playingTrackText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(playingTrackText.length() == 0) {
                    playingTrackText = this.getString(R.string.listening_to, new Object[]{AppResources.getText(this, this.fallbackIconId)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", playingTrackText);
                this.startActivity(intent);
                handled = true;
                break;
            // Saves the list position, then asks the manager to rebuild the playlist from the
            // resource arrays.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.applyShuffleMode(shuffleMode, (String)null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.applyShuffleMode(shuffleMode, (String)null);
                break;
            // Repeat choices apply only with a playlist; otherwise the item goes on to super.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.applyRepeatMode(repeatMode, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.applyRepeatMode(repeatMode, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.applyRepeatMode(repeatMode, (String)null);
                    handled = true;
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Hands the manager an expander-built playlist with id, trigger, modes and owner, and sends
     * the four track array resource ids and the file name in the intent. SAVE_AFTER_EXPANDING is
     * set to true, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio112282_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio112282/playlist_9";
        expander.playTrigger = Playlist.PlayTrigger.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio112282_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112282_track_files);
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112282_track_titles);
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112282_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112282_track_types);
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.FILENAME", "Audio112282_playlist.json");
        expandIntent.putExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpin();
    }

    /**
     * True when the service's playlist counts as the same playlist as this screen's, whatever the
     * play state; false without a service or a playlist.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Before Android M write-settings access needs no grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
        // (for example a Wi-Fi-only tablet) counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio112282_activity_title);
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background; the dark color, possibly
     * -1, goes to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryColorDark);
    }

    /**
     * The active color comes from the given dark color or, for -1, from the toolbar theme; the
     * inactive one is derived from the theme and the active color, or equals the active one
     * without a theme. Play, pause, previous, next, title and times get the active tint, shuffle
     * and repeat the inactive one.
     */
    private void applyThemeColors(int primaryColorDark) {
        if(primaryColorDark == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeColor = ThemeUtils.toActiveColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.activeColor = primaryColorDark;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.activeColor);
        }

        ImageView thumb = (ImageView)this.findViewById(R.id.play);
        if(thumb != null) {
            thumb.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        thumb = (ImageView)this.findViewById(R.id.pause);
        if(thumb != null) {
            thumb.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.prev);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        repeatIcon = (ImageView)this.findViewById(R.id.next);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView r = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(r != null) {
            r.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        r = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(r != null) {
            r.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)this.findViewById(R.id.time_total);
        if(timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the material key.
        return themeHelper.isReachable(this, "material");
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The parent class names come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After a restart an expandable playlist is refreshed by the manager's stored status: EXPANDED
     * reruns the expansion, SAVED reloads the file with a one-day age, and other statuses leave
     * the playlist as is.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus stat = Audio112282_PlaylistManager.readStatus(this);
            if(stat == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(stat == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Retries the ad in the same content layout used in onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Time views are looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String duration) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(duration);
        }

    }

    private void setTotalTimeText(String duration) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(duration);
        }

    }

    /**
     * Zeroes the bar and the current time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinker that toggles the current time's visibility, used while paused.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops blinking only when the time view is cached, and makes it visible so it is not left
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Records the text as statusText before touching the view, so onSaveInstanceState and the
     * no-track comparisons see it even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Updates the bar and time once per run and reposts itself one second later only while the
     * service is playing, so polling ends by itself on pause or stop; a missing service or bar
     * ends it as well.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(Audio112282.this.audioService == null) {
                return;
            }

            if(Audio112282.this.seekBar != null) {
                int pos = Audio112282.this.audioService.getCurrentPosition();
                if(pos != -1) {
                    Audio112282.this.seekBar.setProgress(pos);
                    Audio112282.this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    Audio112282.this.seekBar.setProgress(pos);
                    Audio112282.this.setCurrentTimeText("0:00");
                }

                if(Audio112282.this.audioService.isPlaying()) {
                    Audio112282.this.seekBar.postDelayed(Audio112282.this.progressUpdater, 1000L);
                }
            }

        }
    };
    /**
     * Each tick shows or hides the current time according to blinkVisible and then flips it; the
     * tick timing belongs to BlinkHandler.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        public void run() {
            if(Audio112282.this.currentTimeView != null) {
                if(Audio112282.this.blinkVisible) {
                    Audio112282.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio112282.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio112282.this.blinkVisible = !Audio112282.this.blinkVisible;
            }

        }
    });
    /**
     * On connect it takes the service from the binder, refreshes the controls, resumes blinking if
     * paused on this playlist, then reconciles the playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio112282.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio112282.this.serviceBound = true;
            Audio112282.this.updatePlayerControls();
            if(Audio112282.this.audioService != null && Audio112282.this.isPlaylistPlaying() && Audio112282.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio112282.this.startBlinking();
            }

            if(Audio112282.this.playlist != null && Audio112282.this.audioService != null) {
                Playlist servicePlaylist = Audio112282.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces this screen's
                // object, so both share one instance; an empty or absent one receives this
                // screen's playlist. A different non-empty playlist is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio112282.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio112282.this.playlist = servicePlaylist;
                        Audio112282.this.audioService.resumePosition = 0;
                        Audio112282.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio112282.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio112282.this.audioService.setPlaylist(Audio112282.this.playlist);
                    Audio112282.this.audioService.resumePosition = 0;
                    Audio112282.this.audioService.setAutoResume(false);
                }

                // A requested track wins over needsAutoPlay, and both are reset after use; unlike
                // setupAdapter, the service state is not checked here.
                if(Audio112282.this.autoPlayTrack >= 0) {
                    Audio112282.this.playTrack(Audio112282.this.autoPlayTrack);
                    Audio112282.this.autoPlayTrack = -1;
                    Audio112282.this.needsAutoPlay = false;
                } else if(Audio112282.this.needsAutoPlay) {
                    Audio112282.this.playTrack(0);
                    Audio112282.this.needsAutoPlay = false;
                }
            }

            // The mode icons are refreshed even when no playlist is set yet, using the
            // preference-first getters.
            Audio112282.this.updateModeIcons();
        }

        // Only the bound flag is cleared; the service reference stays.
        public void onServiceDisconnected(ComponentName className) {
            Audio112282.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service selects one cache file and then runs loadAndMerge with this
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio112282.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio112282.this.cacheServiceBound = true;
            Audio112282.this.cacheService.selectCache("audio_cache.dat");
            Audio112282.this.cacheService.loadAndMerge("Audio112282_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            Audio112282.this.cacheServiceBound = false;
            Audio112282.this.cacheRequest = null;
        }
    };

    /**
     * Reconciles the cache entry of every playlist row with the files present and with playback,
     * off the main thread, and redraws the list if anything changed. The activity field must be
     * set before execute, as the constructor takes nothing.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio112282 activity;

        CacheSyncTask() {
        }

        protected Boolean doInBackground(Object... objects) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dataChanged = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if(currentPlaylist != null && this.activity.cacheService != null) {
                boolean storageAvailable = StorageChecker.isAvailable();
                boolean downloadAllowed = StorageChecker.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean playlistMatch = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current track for the comparisons below.
                    AudioItem currentTrack = playlistMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if(this.activity.cacheService.containsEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A completed entry whose file is missing, or whose storage is
                                // unavailable, loses its completed mark; a DOWNLOADED entry not
                                // yet completed becomes completed if its file exists, else its
                                // status returns to NONE.
                                if(cacheItem.completed) {
                                    if(!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCompleted(url, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // With downloads allowed, a QUEUED remote non-live item is
                                // downloaded; a PLAYING or STREAMING status on a row that is not
                                // the service's current track becomes STOPPED.
                                if(downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.url, false);
                                    }
                                } else if((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!playlistMatch || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(playlistMatch && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(this.activity.cacheService.containsEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.completed) {
                                    if(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setCompleted(url, false);
                                } else {
                                    if(cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        protected void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list still exists.
         */
        protected void onPostExecute(Boolean changed) {
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles the playlist manager's replies to LOAD and EXPAND requests and its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the new playlist is pushed to the service only if the
                // service had none or held the previous screen playlist.
                boolean result = Audio112282.this.audioService != null && (Audio112282.this.audioService.getPlaylist() == null || Audio112282.this.audioService.getPlaylist().isSamePlaylist(Audio112282.this.playlist));
                // Modes are read before the playlist is replaced and then re-applied, so the
                // preference values win over those stored with the loaded playlist.
                Playlist.RepeatMode oldRepeatMode = Audio112282.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio112282.this.getShuffleMode();
                playlist = Audio112282_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio112282.this.playlist = playlist;
                    Audio112282.this.playlist.repeatMode = oldRepeatMode;
                    Audio112282.this.playlist.shuffleMode = oldShuffleMode;
                    Audio112282.this.adoptServiceState(Audio112282.this.playlist);
                    Audio112282.this.setupAdapter();
                    Audio112282.this.updateModeIcons();
                    // After a load the playlist is written back through the manager.
                    Audio112282.this.savePlaylistToService();
                    if(result) {
                        Audio112282.this.audioService.setPlaylist(Audio112282.this.playlist);
                        Audio112282.this.audioService.resumePosition = 0;
                    }

                    Audio112282.this.updatePlayerControls();
                    if(Audio112282.this.audioService != null && Audio112282.this.isPlaylistPlaying() && Audio112282.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio112282.this.startBlinking();
                    }
                }
            } else if("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                Audio112282.this.expandPlaylist();
            } else if("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load except the save and the blink check; the spinner stops even
                // when no playlist came back.
                boolean result = Audio112282.this.audioService != null && (Audio112282.this.audioService.getPlaylist() == null || Audio112282.this.audioService.getPlaylist().isSamePlaylist(Audio112282.this.playlist));
                Playlist.RepeatMode oldRepeatMode = Audio112282.this.getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = Audio112282.this.getShuffleMode();
                playlist = Audio112282_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio112282.this.playlist = playlist;
                    Audio112282.this.playlist.repeatMode = oldRepeatMode;
                    Audio112282.this.playlist.shuffleMode = oldShuffleMode;
                    Audio112282.this.adoptServiceState(Audio112282.this.playlist);
                    Audio112282.this.setupAdapter();
                    Audio112282.this.updateModeIcons();
                    if(result) {
                        Audio112282.this.audioService.setPlaylist(Audio112282.this.playlist);
                        Audio112282.this.audioService.resumePosition = 0;
                    }
                }

                Audio112282.this.stopRefreshSpin();
            } else if(!"com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app419900.Audio112282.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; PLAYLIST_SAVED needs no action. Only an ERROR_EXPANDING
                // status is acted on, by stopping the spinner, and valueOf throws for a name that
                // is not a PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev341420.app419900.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio112282.this.stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev341420.app419900.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app419900.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service holds this screen's
     * playlist; broadcasts during another playlist's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio112282.this.isPlaylistPlaying()) {
                String newText;
                if("com.mivorio.dev341420.app419900.broadcast.STATE_CHANGED".equals(action)) {
                    newText = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev341420.app419900.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise, and also for a null extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newText);
                    switch(state) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // position before playback begins.
                        case Preparing:
                            if(Audio112282.this.audioService != null) {
                                Audio112282.this.setTrackTitle(Audio112282.this.audioService.getNowPlayingText());
                            }

                            Audio112282.this.updatePlayPauseVisibility(true);
                            Audio112282.this.stopBlinking();
                            if(Audio112282.this.seekBar != null) {
                                Audio112282.this.seekBar.setProgress(0);
                            }

                            Audio112282.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs the full refresh, which also starts the one-second
                            // polling.
                            Audio112282.this.updatePlayerControls();
                            Audio112282.this.updatePlayPauseVisibility(true);
                            Audio112282.this.stopBlinking();
                            break;
                        case Paused:
                            Audio112282.this.updatePlayPauseVisibility(false);
                            Audio112282.this.startBlinking();
                            break;
                        // Stopped zeroes the position and blanks a real title, leaving the
                        // no-track text untouched.
                        case Stopped:
                            Audio112282.this.resetSeekBar();
                            Audio112282.this.updatePlayPauseVisibility(false);
                            Audio112282.this.stopBlinking();
                            if(Audio112282.this.statusText != null && !Audio112282.this.statusText.equals(Audio112282.this.getString(R.string.no_track))) {
                                Audio112282.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows.
                    RecyclerView.Adapter playlistadapter = Audio112282.this.recyclerView.getAdapter();
                    if(playlistadapter != null) {
                        playlistadapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev341420.app419900.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar is cached.
                    if(Audio112282.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev341420.app419900.extra.SEEK_POSITION", 0);
                        Audio112282.this.seekBar.setProgress(pos);
                        Audio112282.this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                } else if("com.mivorio.dev341420.app419900.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    newText = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string; a new text arriving while stopped
                    // with a real title showing is blanked instead.
                    if(newText != null && newText.length() != 0) {
                        if(Audio112282.this.audioService != null && Audio112282.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio112282.this.statusText != null &&
                                !Audio112282.this.statusText.equals(Audio112282.this.getString(R.string.no_track))) {
                            newText = "";
                        }
                    } else {
                        newText = Audio112282.this.getString(R.string.no_track);
                    }

                    Audio112282.this.setTrackTitle(newText);
                } else if(!"com.mivorio.dev341420.app419900.broadcast.TRACK_CHANGED".equals(action)) {
                    // The error message replaces the title; TRACK_CHANGED needs no action here.
                    if("com.mivorio.dev341420.app419900.broadcast.ERROR".equals(action)) {
                        newText = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE");
                        if(newText != null) {
                            Audio112282.this.setTrackTitle(newText);
                        }
                    }
                }
            }

        }
    }
}
