/*
 * Runnable that shows the track-info dialog for an AudioItem when no fetched details are used.
 * After closing the loading dialog and clearing the request, it takes title and description from
 * the item, blanks the other fields, and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

final class Audio111866TrackReadyTask implements Runnable {
    private final Audio112282 owner;
    private final AudioItem item;

    Audio111866TrackReadyTask(Audio112282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio112282.DIALOG_LOADING);
        owner.clearTrackInfoRequest();
        // Here the dialog is discarded right after clearing, before the new fields and
        // showingTrackInfo are set.
        owner.discardTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, so nothing from a previously
        // shown track stays in the owner's fields.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio112282.DIALOG_TRACK_INFO);
    }
}
