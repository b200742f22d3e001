package com.mivorio.dev341420.app419900;

final class TrackInfoShowListener implements TrackInfoListener {
	
	final Audio136689 audio;
	final AudioItem item;
	
	TrackInfoShowListener(final Audio136689 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new track details.
		audio.removeDialog(3);
		audio.clearTrackInfoAnimation();
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		// This is always cleared on this path.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.clearTrackDescription();
		audio.showingTrackInfo = true;
		audio.configTrackInfoDialog();
		audio.showDialog(2);
	}
}
