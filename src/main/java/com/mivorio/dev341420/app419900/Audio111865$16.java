package com.mivorio.dev341420.app419900;

final class Audio111865$16 implements TrackInfoLoader.LoadListener
{
	final Audio111865 this$0;
	final AudioItem val$item;

	@Override
	public final void onLoaded(TrackResult trackresult)
	{
		Audio111865.access$3300(this$0, val$item, trackresult);
	}

	@Override
	public final void onLoadFailed(String s, int i)
	{
		// Only error codes -3 and -1 are kept as trackLoadError. Other failures leave it
		// unchanged.
		if (i == -3 || i == -1)
		{
			this$0.trackLoadError = s;
		}
	}
	
	Audio111865$16(Audio111865 audio111865, AudioItem audioitem)
	{
		this$0 = audio111865;
		val$item = audioitem;
	}
}
