/*
 * Fills the owner's track-info fields for one audio item from a TrackInfo result, then closes the
 * loading dialog and shows the track-info dialog.
 */
package com.mivorio.dev341420.app419900;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audio112282 owner;
	final AudioItem item;

	AudioItemTrackInfoListener(Audio112282 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, but the dialog is still shown with the
		// item's title and description.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.discardTrackInfoDialog();
		owner.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}
}
