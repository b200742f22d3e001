/*
 * Reads the platform's external storage state to tell whether cached audio can be read (mounted,
 * even read-only) and whether new downloads can be written into the cache.
 */
package com.mivorio.dev341420.app419900;

import android.os.Environment;

/**
 * The state of the shared storage that holds the audio cache.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True while cached files can be read, that is, while the storage is mounted (also read-only).
     */
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True while new files can be downloaded into the cache, that is, while the storage is mounted
     * writable.
     */
    public static boolean isDownloadAllowed() {
        // A read-only mount makes isAvailable true but this false, so playback from the cache and
        // downloading are gated separately.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
