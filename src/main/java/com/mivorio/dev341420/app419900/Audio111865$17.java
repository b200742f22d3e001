package com.mivorio.dev341420.app419900;

final class Audio111865$17 implements InfoCallback
{
	final Audio111865 this$0;
	final AudioItem val$item;

	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio111865.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// Without track info, artist, album and genre are blanked. Values from an earlier item
		// must not show in the dialog.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio111865.access$5100(this$0);
		// The request flag is set before dialog 2 is shown.
		this$0.infoDialogRequested = true;
		Audio111865.access$5500(this$0);
		this$0.showDialog(2);
	}
	
	Audio111865$17(Audio111865 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
