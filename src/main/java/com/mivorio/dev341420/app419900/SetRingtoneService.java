/*
 * The work runs on the IntentService worker thread, one intent at a time, so the blocking copy and
 * network calls in addSound and open run off the main thread. onHandleIntent checks the item and
 * calls addSound. addSound picks the folder from the type, builds the media store values, gets a
 * stream from open and writes it with copy. The returned content URI is then made the default
 * sound. Any IOException or RuntimeException on that path becomes the ERROR broadcast instead of
 * ending the service. Both replies go through LocalBroadcastManager, so only receivers in this
 * process get them.
 */
package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the system's ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * the RingtoneManager TYPE_*). The track (a bundled asset in AUDIO_FOLDER, a local file or a remote
 * file) is copied into the shared Ringtones, Notifications or Alarms folder, entered in the media
 * store as a sound of that type and set as the default. Broadcasts RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev341420.app419900.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String SOUND_URI = PREFIX + "SOUND_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    /**
     * Used both for connecting and for each read of a remote track.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Defaults to 0 when the extra is missing. 0 is none of TYPE_RINGTONE, TYPE_NOTIFICATION
        // or TYPE_ALARM, so addSound throws and the ERROR broadcast is sent.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        Intent result;
        try {
            // The message of this or any later exception becomes ERROR_MESSAGE.
            if(item == null || item.url == null || item.isLiveStream()) {
                throw new IOException("No track to set");
            }

            Uri sound = this.addSound(item, folder, type);
            // This writes a system setting, so a missing write-settings permission surfaces as a
            // SecurityException, which the RuntimeException branch below catches.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type).putExtra(SOUND_URI, sound.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result = new Intent(ERROR).putExtra(RINGTONE_TYPE, type).putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }

        // Every category on an intent must also be in a receiver's IntentFilter, so receivers have
        // to list CATEGORY_DEFAULT to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its sound type and enters it in the media store. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IOException("Invalid sound type: " + type);
        }

        // The file name is the URL's last path segment, for example "tones/bell.ogg" gives
        // "bell.ogg". A URL with no path segment uses "sound", which has no extension.
        String name = Uri.parse(item.url).getLastPathSegment();
        if(name == null) {
            name = "sound";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type comes from the name's extension through MimeTypeMap. An unknown or missing
        // extension falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the folder chosen above, and the entry
        // is not flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = this.getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the shared folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // A null insert result is turned into an IOException, so the broadcast names the file.
            sound = resolver.insert(table, values);
            if(sound == null) {
                throw new IOException("The media store did not take " + name);
            }

            // try-with-resources closes both streams even when copy throws, and copy rejects a
            // null stream from openOutputStream.
            try(InputStream in = this.open(item, folder); OutputStream out = resolver.openOutputStream(sound)) {
                copy(in, out);
            }

            return sound;
        }

        // Before Android Q the file is written directly into the public folder, which is created
        // if it is missing, and the media store is given its path through DATA.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if(!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }

        // FileOutputStream overwrites a file that already has this name in the folder.
        File file = new File(dir, name);
        try(InputStream in = this.open(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A file set before keeps its media store entry, updated to the copy just written.
        try(Cursor entry = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if(entry != null && entry.moveToFirst()) {
                sound = ContentUris.withAppendedId(table, entry.getLong(0));
                resolver.update(sound, values, null, null);
            }
        }

        // Still null when the query returned no cursor or no row with this path.
        if(sound == null) {
            sound = resolver.insert(table, values);
        }

        if(sound == null) {
            throw new IOException("The media store did not take " + file);
        }

        return sound;
    }

    /**
     * Reads in 8 KB chunks until read returns -1 at the end of the stream. The caller opens and
     * closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if(out == null) {
            throw new IOException("No stream to write the sound to");
        }

        byte[] buffer = new byte[8192];
        for(int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if(item.isAsset()) {
            // Asset paths are relative to the assets root, and a non-empty folder is put in front.
            // For example, folder "tones" and url "bell.ogg" open "tones/bell.ogg".
            return this.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }

        if(item.isLocalFile()) {
            return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
        }

        // Anything that is neither an asset nor a local file is fetched over HTTP. The status is
        // divided by 100 as an integer: 200 to 299 give 2 and pass, while 404 gives 4 and throws.
        HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if(connection.getResponseCode() / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }

        return connection.getInputStream();
    }
}
