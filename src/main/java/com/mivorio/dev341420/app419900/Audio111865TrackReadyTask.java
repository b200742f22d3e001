/*
 * Runnable bound to one Audio112282 and one AudioItem. It closes DIALOG_LOADING, clears the
 * pending request and reopens DIALOG_TRACK_INFO showing only the item's own text.
 */
package com.mivorio.dev341420.app419900;

/**
 * This is the fallback when no track info is available. Only the item's title and description are
 * shown, and every other info field is cleared.
 */
final class Audio111865TrackReadyTask implements Runnable
{
	final Audio112282 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		owner.clearTrackInfoRequest();
		// On this path discardTrackInfoDialog runs before any field is assigned, while the
		// InfoCallback classes call it last.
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
	
	Audio111865TrackReadyTask(Audio112282 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
