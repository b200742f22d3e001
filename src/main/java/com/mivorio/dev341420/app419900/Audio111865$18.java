package com.mivorio.dev341420.app419900;

/**
 * This is the fallback when no track info is available. Only the item's title and description are
 * shown, and every other info field is cleared.
 */
final class Audio111865$18 implements Runnable
{
	final Audio111865 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio111865.access$5300(this$0);
		Audio111865.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio111865.access$5100(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}
	
	Audio111865$18(Audio111865 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
