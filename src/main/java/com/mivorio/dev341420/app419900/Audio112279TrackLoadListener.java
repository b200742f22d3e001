package com.mivorio.dev341420.app419900;

/**
 * Passes results straight to Audio112282 and keeps only some error messages.
 */
final class Audio112279TrackLoadListener implements DownloadCallbacks.DownloadListener {
    private final Audio112282 owner;
    private final AudioItem item;

    Audio112279TrackLoadListener(Audio112282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onHtmlReceived(String error, int errorCode) {
        // Only codes -3 and -1 store the message; any other code is ignored and leaves
        // lastBadHtml unchanged.
        if(errorCode == -3 ||
                errorCode == -1) {
            owner.lastBadHtml = error;
        }
    }
}
