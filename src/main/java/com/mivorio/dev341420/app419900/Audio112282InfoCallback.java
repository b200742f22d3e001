/*
 * Completion listener for a tag lookup on one AudioItem. It closes DIALOG_LOADING, clears the
 * pending request on Audio112282, copies the item's text and any found tags into the trackInfo
 * fields, and reopens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

/**
 * Fills in the track info fields from a lookup result, then shows dialog 2.
 */
final class Audio112282InfoCallback implements TrackInfoListener {

	final Audio112282 audio;
	final AudioItem item;
	
	Audio112282InfoCallback(Audio112282 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio112282.DIALOG_LOADING);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, never null. Title and description
		// always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// trackInfoShoutcast is reset to "" on both branches, so a value left by an earlier item
		// never shows.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		// This flag is set before showDialog, in the same order as the other track info path.
		audio.showingTrackInfo = true;
		audio.discardTrackInfoDialog();
		audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}

}
