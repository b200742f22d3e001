package com.mivorio.dev341420.app419900;

final class Audio111865TrackLoadListener implements DownloadCallbacks.DownloadListener
{
	final Audio112282 this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(DownloadResult trackresult)
	{
		this$0.showTrackInfo(val$item, trackresult);
	}

	@Override
	public final void onHtmlReceived(String s, int i)
	{
		// Only error codes -3 and -1 are kept as lastBadHtml. Other failures leave it
		// unchanged.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
	
	Audio111865TrackLoadListener(Audio112282 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
