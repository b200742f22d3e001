package com.mivorio.dev341420.app419900;

/**
 * Passes results straight to Audio112279 and keeps only some error messages.
 */
final class Audio112279TrackLoadListener implements TrackInfoLoader.LoadListener {
    private final Audio112279 owner;
    private final AudioItem item;

    Audio112279TrackLoadListener(Audio112279 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackResult result) {
        Audio112279.handleTrackResult(owner, item, result);
    }

    @Override
    public void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the message; any other code is ignored and leaves
        // trackInfoError unchanged.
        if(errorCode == -3 ||
                errorCode == -1) {
            owner.trackInfoError = error;
        }
    }
}
