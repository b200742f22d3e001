/*
 * Renaming a constant breaks preferences already stored under its old name.
 */
package com.mivorio.dev341420.app419900;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and then
 * played from the file. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
