package com.mivorio.dev341420.app419900;

/**
 * Fills the owner's track fields once track info arrives, then shows dialog 2.
 */
final class Audio112279InfoCallback implements InfoCallback {
    private final Audio112279 owner;
    private final AudioItem item;

    Audio112279InfoCallback(Audio112279 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onInfo(TrackInfo info) {
        // Dialog 3 is removed before the state is cleared and refilled.
        owner.removeDialog(3);
        Audio112279.clearTrackState(owner);
        owner.trackTitle = item.title;
        // With no info, the fields are set to empty strings, not left as they were.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackAlbumArtUrl = info.albumArtUrl;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackAlbumArtUrl = "";
        }
        owner.trackDescription = "";
        owner.trackAttachment = item.attachment;
        Audio112279.prepareTrack(owner);
        // Set after prepareTrack and before refreshTrackView, so the refreshed view sees the ready
        // flag.
        owner.trackInfoReady = true;
        Audio112279.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
