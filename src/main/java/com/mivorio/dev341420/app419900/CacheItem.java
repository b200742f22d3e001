package com.mivorio.dev341420.app419900;

/**
 * One entry of the offline audio cache. The entry is keyed by the URI the audio is downloaded
 * from; fileName holds that key, path the local file it is downloaded to.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public String fileName;
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * True once the file at path has been downloaded completely.
     */
    public boolean completed;
    /**
     * The saved playback position in milliseconds.
     */
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
