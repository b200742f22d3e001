/*
 * IntentService that stamps one finished download into a named cache file. onHandleIntent checks
 * the action and extras, then uses the live map from AudioCacheService.getCacheMap if there is
 * one, else AudioCacheLoader.read or a fresh empty map. It applies path, completed and DOWNLOADED
 * in that order and saves with AudioCacheSaver.write. The outcome goes out as a local broadcast
 * carrying a copy of all incoming extras.
 */
package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the entry KEY gets PATH, is
 * marked completed and DOWNLOADED, and the file is written back. The map registered under the name
 * is updated in place if there is one, else the file is read. It reports SAVED, CANCELLED (missing
 * extras) or ERROR; every report carries the start intent's extras, so KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT travel along.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SAVED = "com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It shares AudioCacheSaver's notification id and builder, so both services show the same
        // saving notification.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result;
        // A wrong action or any missing or empty extra gives CANCELLED before any file is read or
        // written.
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null
                || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = ACTION_CANCELLED;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A missing file is not an error: the entry goes into a new empty map, which
                    // then becomes the whole file.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Each setter tells the map's statusListener, if one is set, so a registered live
                // map reports these changes to its owner.
                map.setPath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = ACTION_ERROR;
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null when the start intent carried no extras, and the copy is then skipped.
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
