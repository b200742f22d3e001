/*
 * Status listener for one AudioItem. A StreamStatus result goes to owner.showTrackInfo with that
 * item, while errors only ever update owner.lastBadHtml.
 */
package com.mivorio.dev341420.app419900;

final class Audio111865TrackLoadListener implements StreamStatusTask.StatusListener
{
	final Audio112282 owner;
	final AudioItem item;

	@Override
	public final void onResult(StreamStatus result)
	{
		// The result is passed on exactly as received, with no null check.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatusError(String url, int code)
	{
		// Only error codes -3 and -1 are kept as lastBadHtml. Other failures leave it
		// unchanged.
		if (code == -3 || code == -1)
		{
			owner.lastBadHtml = url;
		}
	}
	
	Audio111865TrackLoadListener(Audio112282 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
}
