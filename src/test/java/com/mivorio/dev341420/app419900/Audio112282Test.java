/*
 * Drives the Audio112282 screen end to end under Robolectric. Each test gets a fresh AppHost, a
 * launched activity and the AudioService the host created. It then taps rows, buttons and menus
 * and checks the screen, the service state, stored preferences, toasts, started intents and
 * broadcasts. Helpers scroll rows into view, pick context-menu entries by title and wait for the
 * track-info dialog, and every action is followed by host.run so posted work and service commands
 * finish before asserting. The local stream server is stopped after each test because some tests
 * start it.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio112282 as the start command launches it, driven through its list, buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio112282Test {
    private AppHost host;
    private org.robolectric.android.controller.ActivityController<Audio112282> controller;
    private Audio112282 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track the player opens lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        controller = host.launch(Audio112282.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        activity = controller.get();
        // The service is the instance AppHost created and bound, so assertions see what the screen
        // is talking to.
        service = (AudioService) host.services.get(AudioService.class.getName()).get();
    }

    @After
    public void tearDown() {
        StreamServer.stop();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and a short run make the RecyclerView bind the row; otherwise a position off
        // screen has no view holder.
        list.scrollToPosition(position);
        host.run(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        View view = root.findViewById(id);
        // A view that is gone or invisible reads as null, so assertNull checks that a section is
        // hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run(100);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextMenu(int position, int titleId) {
        // A long click opens the context menu as an AlertDialog of MenuItems; the entry is matched
        // by its localized title and chosen with performItemClick.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                items.performItemClick(null, i, i);
                host.run(100);
                return;
            }
        }
        throw new AssertionError("No entry " + activity.getString(titleId));
    }

    private Intent lastShare() {
        // getNextStartedActivity consumes the intent, so each call checks the share that its own
        // action started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent;
    }

    /** Closes an info dialog that is up (OK), asks for a row's info and returns the new dialog's view, or null. */
    private View trackInfo(int position) {
        // A support AlertDialog still up from an earlier call is closed with its positive button
        // first, so the dialog found below is the new one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(50);
        }
        ShadowToast.reset();
        contextMenu(position, R.string.audio_context_menu_track_info);
        // Polls up to 50 times at 100 ms, about 5 s, until the info dialog shows or a toast
        // appears; a toast means no info, and null is returned.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing())
                return dialog.findViewById(R.id.scrollview);
            host.run(100);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void playsTheListAndFollowsTheService() {
        // Row titles must match the string array in order, and the header shows the no-track text
        // before anything plays.
        String[] titles = activity.getResources().getStringArray(R.array.Audio112282_track_titles);
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i), R.id.row_title));
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));

        // Clicking row 1 has the service play it; after 300 ms the state is Playing and the pause
        // button replaces play.
        row(1).performClick();
        host.run(300);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("City Lights", service.getCurrentItem().title);
        assertEquals("City Lights", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_status));
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Next and previous each get an extra 200 ms so the change of track reaches the service
        // before the title is checked.
        click(R.id.next);
        host.run(200);
        assertEquals("Field Recording", service.getCurrentItem().title);
        click(R.id.prev);
        host.run(200);
        assertEquals("City Lights", service.getCurrentItem().title);

        click(R.id.pause);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // fromUser true makes the screen treat the change as a user seek sent to the service: 4000
        // ms then reads "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run(100);
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // Stop comes from the options menu; afterwards the current time shows "0:00" and play is
        // offered again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run(200);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatCycleAndReachTheService() {
        SharedPreferences prefs = activity.getSharedPreferences(Audio112282.PREFS_NAME, Context.MODE_PRIVATE);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // From the default, three clicks go ONE_TRACK, ALL_TRACKS and OFF; each shows its toast,
        // is stored under REPEAT_MODE by enum name and reaches the service.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
        }

        // Shuffle toggles between SHUFFLE and SEQUENTIAL, stored under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The menu sets a mode without a toast, and shows the stored one checked.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Rebuilding and preparing the menu checks that the checked items are read back from the
        // stored modes.
        activity.invalidateOptionsMenu();
        host.run(50);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTagsStreamStatusOrToasts() throws Exception {
        // Row 0 is a local track: its tags come from the file's ID3 tag, its description is shown,
        // and the stream status section stays hidden.
        View info = trackInfo(0);
        assertEquals("Harbour at Dawn", text(info, R.id.title_text));
        assertEquals("The Tidewater Quartet", text(info, R.id.artist_text));
        assertEquals("Coastal Sketches", text(info, R.id.album_text));
        assertEquals("1998", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A slow quartet piece for the first boats leaving the harbour.", text(info, R.id.description_text));

        info = trackInfo(1);
        // Row 1 checks that a non-ASCII artist name survives the tag's text encoding.
        assertEquals("Måns Lindqvist", text(info, R.id.artist_text));
        assertEquals("2011", text(info, R.id.year_text));

        // Row 3 is fetched over HTTP from the local server, which must be running before its info
        // is asked for.
        StreamServer.start();
        info = trackInfo(3);
        assertEquals("Ode Collective", text(info, R.id.artist_text));
        assertEquals("Highlands", text(info, R.id.album_text));

        // Row 4 is the live stream. Its title line joins the item title and the status page's song
        // title with a blank line between, the status section lists the parsed counts and bitrate,
        // and the artist section is hidden.
        StreamServer.setSongTitle("Tide Tables");
        info = trackInfo(4);
        String nl = System.getProperty("line.separator");
        assertEquals("Harbour Radio" + nl + nl + "Tide Tables", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl + "Max listeners: 32"
                + nl + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));

        // Row 2 gives no info at all: no dialog appears, only the failure toast.
        assertNull(trackInfo(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamWithoutStatusIsNotAskedAgain() throws Exception {
        // No station answers: the dialog shows the item alone and the URL is remembered as bad.
        View info = trackInfo(4);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // Starting the server afterwards changes nothing, because the stream URL that failed is
        // not fetched again and the status section stays hidden.
        StreamServer.start();
        info = trackInfo(4);
        assertEquals("Harbour Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("The harbour's own radio station, live around the clock.", text(info, R.id.description_text));
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
        // Writable mounted storage is the state in which StorageChecker.isDownloadAllowed is true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Intent> results = new ArrayList<>();
        // The receiver collects success and error broadcasts of SetRingtoneService in arrival
        // order, so a failure shows up below with its message.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);

        // The user has not yet allowed this app to "modify system settings".
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS makes Settings.System.canWrite false, so choosing a
        // ringtone first shows a rationale dialog.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        assertFalse(android.provider.Settings.System.canWrite(activity));
        contextMenu(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        // The rationale's positive button starts the system settings screen for this package,
        // expecting a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.mivorio.dev341420.app419900"), settings.getData());
        // The user allows "modify system settings" in the settings screen.
        shadowOf(appOps).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        assertTrue(android.provider.Settings.System.canWrite(activity));
        // Returning from settings with write access makes the screen request storage permission
        // with code 1; granting it lets the first ringtone request proceed.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run(1000);

        // The next two choices need no prompts, since both permissions are now held.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        host.run(1000);
        // Three broadcasts arrive in request order. Each must be RINGTONE_SET (the error message
        // serves as the assertion text), carry its sound type, and name a URI that became that
        // type's default and whose content matches the asset's length.
        assertEquals(3, results.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] files = {"harbour_dawn.mp3", "city_lights.mp3", "harbour_dawn.mp3"};
        for (int i = 0; i < 3; i++) {
            Intent result = results.get(i);
            assertEquals(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, result.getAction());
            assertEquals(types[i], result.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
            Uri sound = Uri.parse(result.getStringExtra(SetRingtoneService.SOUND_URI));
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            try (InputStream copy = activity.getContentResolver().openInputStream(sound);
                    InputStream asset = activity.getAssets().open("Audio112282/playlist_9/" + files[i])) {
                assertEquals(readAll(asset).length, readAll(copy).length);
            }
        }

        // A live stream cannot be a sound.
        contextMenu(4, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        contextMenu(0, R.string.audio_context_menu_share);
        // A track with no artist, album or date shares its title alone.
        assertEquals("Listening to Harbour at Dawn", lastShare().getStringExtra(Intent.EXTRA_TEXT));

        // The share text names the artist, album and date the track has, and the URL of a remote one.
        AudioItem item = service.getPlaylist().getItem(3);
        // Fields are set directly on the service's playlist item, and the share text is built from
        // them on the next menu use: the artist in parentheses, then the URL of a remote track.
        item.artist = "Ode Collective";
        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Mountain Air (Ode Collective) http://localhost:48220/archive/mountain_air.mp3",
                lastShare().getStringExtra(Intent.EXTRA_TEXT));
        item = service.getPlaylist().getItem(1);
        item.album = "Night Transit";
        item.date = "2011";
        contextMenu(1, R.string.audio_context_menu_share);
        // Album and date are comma-joined inside the parentheses, and the artist comes first when
        // set.
        assertEquals("Listening to City Lights (Night Transit, 2011)", lastShare().getStringExtra(Intent.EXTRA_TEXT));
        item.artist = "Måns Lindqvist";
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to City Lights (Måns Lindqvist, Night Transit, 2011)", lastShare().getStringExtra(Intent.EXTRA_TEXT));

        // Nothing played yet: the app itself; then what the service plays, with its URL when remote.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Mivorio Podcasts", lastShare().getStringExtra(Intent.EXTRA_TEXT));
        row(3).performClick();
        host.run(300);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to " + service.getNowPlayingText() + " http://localhost:48220/archive/mountain_air.mp3",
                lastShare().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackAndNoRefreshForAFixedList() {
        // Before anything plays there is no current track to scroll to, so the entry only shows a
        // toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The playlist has no feed to expand, so the menu offers no refresh and the manager is not asked.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertFalse(Audio112282_PlaylistManager.isExpanding(activity));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void aScreenRecreatedWhileItsManagerLoadsShowsThePlaylistTheManagerHolds() {
        // The manager holds the list it loaded earlier and reads the file again as the screen rotates.
        Audio112282_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        // The preferences file and the STATUS key are written directly, so the manager finds them
        // as it reads them.
        activity.getSharedPreferences("com.mivorio.dev341420.app419900.Audio112282.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        activity = controller.recreate().get();
        assertEquals("Harbour Radio", text(row(4), R.id.row_title));
        Audio112282_PlaylistManager.setCurrentPlaylist(null);
    }
}
