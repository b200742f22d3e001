/*
 * Per-item status listener. It hands a StreamStatus result to Audio112282.showTrackInfo together
 * with the item captured at construction, and on error codes -3 or -1 records the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev341420.app419900;

/**
 * Forwards download results, and keeps HTML only for the two listed flag values.
 */
final class Audio112282TrackLoadListener implements StreamStatusTask.StatusListener {

	final Audio112282 audio;
	final AudioItem item;
	
	Audio112282TrackLoadListener(Audio112282 audio, AudioItem item) {
		this.audio = audio;
	    this.item = item;
	}

	@Override
	public final void onResult(StreamStatus downloadResult) {
		audio.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onStatusError(String url, int code) {
		if (code == -3
				|| code == -1) {
			// Only the most recent URL is kept; each new one overwrites the last.
			audio.lastBadHtml = url;
		}
	}

}
