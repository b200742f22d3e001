/*
 * Lets an adapter ask, by key, for a track's cache status and progress.
 */
package com.mivorio.dev341420.app419900;

/**
 * What a list adapter needs to show the cache state of a track.
 */
public interface CacheFilter {
    CacheItem.CacheItemStatus getStatus(String from);

    int getProgress(String from);
}
