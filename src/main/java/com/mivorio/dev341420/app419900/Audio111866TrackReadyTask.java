package com.mivorio.dev341420.app419900;

/**
 * Fills the owner's track fields from the item alone, with no info lookup.
 */
final class Audio111866TrackReadyTask implements Runnable {
    private final Audio111866 owner;
    private final AudioItem item;

    Audio111866TrackReadyTask(Audio111866 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio111866.clearTrackState(owner);
        // Here the view is refreshed right after clearing, before the new fields and
        // trackInfoReady are set.
        Audio111866.refreshTrackView(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackAlbumArtUrl = "";
        owner.trackDescription = "";
        owner.trackAttachment = item.attachment;
        Audio111866.prepareTrack(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
