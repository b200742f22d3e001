/*
 * Names the states of one playlist: loading and expanding each have a running, a failed and a
 * cancelled state, and saving has a running, a done and a failed state.
 */
package com.mivorio.dev341420.app419900;

/**
 * What a playlist manager is doing or last did with its playlist. The managers keep it in their
 * shared preferences by name(), and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
