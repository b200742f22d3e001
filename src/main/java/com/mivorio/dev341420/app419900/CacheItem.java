/*
 * A mutable record of one cached track, looked up by its key. Its status enum also gives the label
 * a screen shows.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;

/**
 * One entry of the offline audio cache. The entry is keyed by the URI the audio is downloaded
 * from; fileName holds that key, path the local file it is downloaded to.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED;

        /**
         * The text a screen shows for this status; empty for NONE, READY and STOPPED.
         */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                default:
                    return "";
            }
        }
    }

    public String fileName;
    /**
     * Starts as an empty string rather than null, so callers can read it before a download
     * location is set.
     */
    public String path = "";
    /**
     * A new entry starts as NONE, which has no label.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * True once the file at path has been downloaded completely.
     */
    public boolean completed;
    /**
     * The saved playback position in milliseconds.
     */
    public int progress;

    /**
     * Package-private, so only code in this package makes entries; path, status, completed and
     * progress start at their defaults.
     */
    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A placeholder entry with an empty key and path, status NONE and no progress, for callers
     * that need an item when nothing is cached.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
