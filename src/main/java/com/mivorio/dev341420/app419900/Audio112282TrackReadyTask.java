/*
 * Runnable for the case with no tag data. It closes DIALOG_LOADING, clears the pending request,
 * discards the old track-info dialog, sets title and description from the item and reopens
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

/**
 * Shows track info with only the item's own title and description.
 */
final class Audio112282TrackReadyTask implements Runnable {

	final Audio112282 audio;
	final AudioItem item;
	
	Audio112282TrackReadyTask(Audio112282 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio112282.DIALOG_LOADING);
		audio.clearTrackInfoRequest();
		audio.discardTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared, so values from an earlier track are not
		// shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// resetTrackInfoScroll runs after every field is set and before showingTrackInfo and
		// showDialog.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}

}
