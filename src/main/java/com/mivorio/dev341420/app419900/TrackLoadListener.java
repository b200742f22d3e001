package com.mivorio.dev341420.app419900;

/**
 * Passes loaded track results to the activity and records some error messages.
 */
final class TrackLoadListener implements StreamStatusTask.StatusListener {

	final Audio112282 audio;
	final AudioItem item;
	
	TrackLoadListener(final Audio112282 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStatus result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatusError(final String url, final int code) {
		// Only codes -3 and -1 store the URL in lastBadHtml; all other codes are ignored.
		if (code == -3 || 
			code == -1) {
			audio.lastBadHtml = url;
		}
	}

}
