package com.mivorio.dev341420.app419900;

final class Audio111865InfoCallback implements TrackInfoListener
{
	final Audio112282 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year are blanked. Values from an earlier item
		// must not show in the dialog.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		// The request flag is set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.discardTrackInfoDialog();
		this$0.showDialog(2);
	}
	
	Audio111865InfoCallback(Audio112282 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
