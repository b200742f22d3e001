package com.mivorio.dev341420.app419900;

/**
 * Passes results straight to Audio111866 and keeps only some error messages.
 */
final class Audio111866TrackLoadListener implements TrackInfoLoader.LoadListener {
    private final Audio111866 owner;
    private final AudioItem item;

    Audio111866TrackLoadListener(Audio111866 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackResult result) {
        Audio111866.handleTrackResult(owner, item, result);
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
