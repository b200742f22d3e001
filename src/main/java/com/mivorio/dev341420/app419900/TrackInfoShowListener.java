/*
 * Shows a TrackInfo result in the activity's track-info dialog, taking title and description from
 * the AudioItem and artist, album and year from the result.
 */
package com.mivorio.dev341420.app419900;

final class TrackInfoShowListener implements TrackInfoListener {
	
	final Audio112282 audio;
	final AudioItem item;
	
	TrackInfoShowListener(final Audio112282 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio112282.DIALOG_LOADING);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year and only the
		// item's title and description filled.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.discardTrackInfoDialog();
		audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}
}
