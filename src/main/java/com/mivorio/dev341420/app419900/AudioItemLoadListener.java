package com.mivorio.dev341420.app419900;

/**
 * Receives the result of loading an audio item's track.
 */
final class AudioItemLoadListener implements StreamStatusTask.StatusListener {

	final Audio112282 owner;
	final AudioItem item;

	AudioItemLoadListener(Audio112282 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onStatusError(String url, int code) {
		// Only codes -3 and -1 record the URL for the owner; others are ignored.
		if(code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
