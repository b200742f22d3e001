package com.mivorio.dev341420.app419900;

/**
 * Passes results straight to Audio112282 and keeps only some error messages.
 */
final class Audio111866TrackLoadListener implements StreamStatusTask.StatusListener {
    private final Audio112282 owner;
    private final AudioItem item;

    Audio111866TrackLoadListener(Audio112282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(StreamStatus result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onStatusError(String url, int code) {
        // Only codes -3 and -1 store the URL; any other code is ignored and leaves
        // lastBadHtml unchanged.
        if(code == -3 ||
                code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
