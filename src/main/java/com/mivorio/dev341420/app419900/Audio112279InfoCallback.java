/*
 * Turns a TrackInfo result for one AudioItem into the track-info dialog on the owning Audio112282.
 * It closes the loading dialog and clears the pending request. It then fills the owner's
 * track-info fields, with title and description from the item and artist, album and year from the
 * info, and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

final class Audio112279InfoCallback implements TrackInfoListener {
    private final Audio112282 owner;
    private final AudioItem item;

    Audio112279InfoCallback(Audio112282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio112282.DIALOG_LOADING);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // A null info still opens the dialog, with these three fields blanked rather than
            // keeping an earlier track's values.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both paths, so no shoutcast value from a previous track carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set after resetTrackInfoScroll and before discardTrackInfoDialog, the order Audio112282InfoCallback
        // uses.
        owner.showingTrackInfo = true;
        owner.discardTrackInfoDialog();
        owner.showDialog(Audio112282.DIALOG_TRACK_INFO);
    }
}
