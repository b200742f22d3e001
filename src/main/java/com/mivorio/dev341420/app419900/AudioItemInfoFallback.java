package com.mivorio.dev341420.app419900;

/**
 * Sets the same fields as AudioItemTrackInfoListener with no track data, but calls updateTiming
 * before they are set.
 */
final class AudioItemInfoFallback implements Runnable {
	final Audio99683 owner;
	final AudioItem item;

	AudioItemInfoFallback(Audio99683 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.closeLoaders();
		owner.updateTiming();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.setPlayerText();
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
