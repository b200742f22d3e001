/*
 * Listener bound to one Audio112282 and one AudioItem. When tag lookup finishes, it closes
 * DIALOG_LOADING, fills the owner's trackInfo fields and reopens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

final class Audio111865InfoCallback implements TrackInfoListener
{
	final Audio112282 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked. Values from an earlier item
		// must not show in the dialog.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// The request flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		// Here discardTrackInfoDialog runs after every field and the flag are set, just before
		// showDialog, whereas the TrackReadyTask classes call it before writing any field.
		owner.discardTrackInfoDialog();
		owner.showDialog(Audio112282.DIALOG_TRACK_INFO);
	}
	
	Audio111865InfoCallback(Audio112282 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
