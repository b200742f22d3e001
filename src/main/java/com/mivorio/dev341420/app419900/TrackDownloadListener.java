/*
 * Listens for a stream check on one audio item: a result is passed to the activity's showTrackInfo
 * together with that item, and an error can record the failing URL in lastBadHtml.
 */
package com.mivorio.dev341420.app419900;

final class TrackDownloadListener implements StreamStatusTask.StatusListener {
	final Podcast21922 activity;
	final AudioItem item;
	TrackDownloadListener(Podcast21922 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStatus result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatusError(String url, int code) {
		// Only codes -3 and -1 keep the URL; every other error is ignored.
		if ((code == -3) || (code == -1))
				activity.lastBadHtml = url;
	}
}
