/*
 * A single-method callback that receives the entry's key and its new status.
 */
package com.mivorio.dev341420.app419900;

/**
 * Told of every change to an entry of an AudioCacheMap, with the entry's status after it.
 */
public interface CacheStatusListener {
    void onStatusChanged(String file, CacheItem.CacheItemStatus status);
}
