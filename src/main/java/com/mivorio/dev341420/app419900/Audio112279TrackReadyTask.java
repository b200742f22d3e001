package com.mivorio.dev341420.app419900;

/**
 * Fills the owner's track fields from the item alone, with no info lookup.
 */
final class Audio112279TrackReadyTask implements Runnable {
    private final Audio112279 owner;
    private final AudioItem item;

    Audio112279TrackReadyTask(Audio112279 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio112279.clearTrackState(owner);
        // Here the view is refreshed right after clearing, before the new fields and
        // trackInfoReady are set.
        Audio112279.refreshTrackView(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackAlbumArtUrl = "";
        owner.trackDescription = "";
        owner.trackAttachment = item.attachment;
        Audio112279.prepareTrack(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
