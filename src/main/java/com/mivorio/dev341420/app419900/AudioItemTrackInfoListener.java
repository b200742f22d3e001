package com.mivorio.dev341420.app419900;

final class AudioItemTrackInfoListener implements InfoCallback {
	final Audio99683 owner;
	final AudioItem item;

	AudioItemTrackInfoListener(Audio99683 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.closeLoaders();
		owner.infoTitle = item.title;
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.setPlayerText();
		owner.infoReady = true;
		owner.updateTiming();
		owner.showDialog(2);
	}
}
