package com.mivorio.dev341420.app419900;

/**
 * Sets the same fields as AudioItemTrackInfoListener with no track data, but calls discardTrackInfoDialog
 * before they are set.
 */
final class AudioItemInfoFallback implements Runnable {
	final Audio112282 owner;
	final AudioItem item;

	AudioItemInfoFallback(Audio112282 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		owner.clearTrackInfoRequest();
		owner.discardTrackInfoDialog();
		owner.trackInfoTitle = item.title;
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
