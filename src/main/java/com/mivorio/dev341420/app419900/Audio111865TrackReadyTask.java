package com.mivorio.dev341420.app419900;

/**
 * This is the fallback when no track info is available. Only the item's title and description are
 * shown, and every other info field is cleared.
 */
final class Audio111865TrackReadyTask implements Runnable
{
	final Audio112282 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoRequest();
		this$0.discardTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Audio111865TrackReadyTask(Audio112282 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
