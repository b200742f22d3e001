/*
 * Fills the activity's track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then replaces the loading dialog with the track-info dialog; as a Runnable it
 * can be posted to run on the activity's thread.
 */
package com.mivorio.dev341420.app419900;

final class ShowTrackInfoTask implements Runnable {
	
	final Audio112282 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio112282 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio112282.DIALOG_LOADING);
		audio.clearTrackInfoRequest();
		audio.discardTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}
}
