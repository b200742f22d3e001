/*
 * Callback through which a background tag read hands over its TrackInfo.
 */
package com.mivorio.dev341420.app419900;

/**
 * Gets the tags a track-info loader read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
