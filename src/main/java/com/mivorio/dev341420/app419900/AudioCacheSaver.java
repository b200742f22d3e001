/*
 * IntentService that writes one registered cache map to its file and reports the outcome with a
 * local broadcast. onCreate moves the service to the foreground with savingNotification before any
 * intent is handled. onHandleIntent looks the map up with AudioCacheService.getCacheMap, calls
 * write, and turns the outcome into SAVED, ERROR or CANCELLED. The static write and
 * savingNotification are shared with AudioCacheUpdater.
 */
package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in internal
 * storage on a worker thread, and reports SAVED, CANCELLED (nothing registered) or ERROR, each
 * with FILENAME. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    static final String ACTION_SAVED = "com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        // On Android 8 and later, the notification only shows if the channel id "audio_cache"
        // matches a channel that has been created.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to a temporary file first and renames it, so a failed write leaves the
     * previous file whole.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        // The new content goes to the file name plus ".tmp" next to the target. The stream is
        // closed in finally even if writeTo throws, and the temp file is then left behind.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        // A failed rename deletes the temp file and raises IOException, which onHandleIntent turns
        // into ERROR while the old file stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is set in onCreate, before onHandleIntent runs; AudioCacheUpdater uses
        // the same notification id.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map gives CANCELLED and no file is touched; a registered map
        // is written as it stands, and writeTo holds its lock while serialising.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = ACTION_CANCELLED;
        } else {
            try {
                write(this, filename, map);
                result = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ACTION_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
