/*
 * IntentService that loads one saved cache map by file name and announces the outcome over
 * LocalBroadcastManager. onHandleIntent picks the result action from the FILENAME extra: a missing
 * or empty name gives CANCELLED, a missing file gives FILE_NOT_FOUND, and a read that throws gives
 * ERROR. Otherwise the map from read goes to AudioCacheService.registerCache and LOADED is sent.
 * The static read is also used by AudioCacheUpdater when no map is registered for a name.
 */
package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from internal storage on a worker thread, registers the map under the file's
 * name with AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND, CANCELLED (no file
 * name) or ERROR. Each report carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String ACTION_LOADED = "com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_CANCELLED = "com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named cache file into a new map. Throws FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has the default size and no delete listener. readFrom adds entries with put, so
        // a file holding more entries than that size keeps only the later ones, and the completed
        // downloads of dropped entries are still deleted from disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try {
            map.readFrom(in);
        } finally {
            // close runs even when readFrom throws, so the file handle is released before the
            // IOException reaches the caller.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = ACTION_CANCELLED;
        } else if (!getFileStreamPath(filename).exists()) {
            result = ACTION_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                result = ACTION_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ACTION_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
