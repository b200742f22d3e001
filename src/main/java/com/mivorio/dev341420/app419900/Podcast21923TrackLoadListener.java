/*
 * Bridges a StreamStatusTask back to Podcast21923 for one AudioItem. A result goes to
 * showTrackInfo together with that item, while an error may store the failing URL in lastBadHtml.
 */
package com.mivorio.dev341420.app419900;

/**
 * Passes a loaded track result on to the podcast. Errors are only recorded for codes -3 and -1;
 * other codes are ignored.
 */
final class Podcast21923TrackLoadListener implements StreamStatusTask.StatusListener {
	final com.mivorio.dev341420.app419900.Podcast21923 podcast;
	final com.mivorio.dev341420.app419900.AudioItem item;
	
	Podcast21923TrackLoadListener (com.mivorio.dev341420.app419900.Podcast21923 podcast,
			com.mivorio.dev341420.app419900.AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
		
	@Override
	public final void onResult (com.mivorio.dev341420.app419900.StreamStatus trackResult) {
		// The item comes from the constructor, not from the result, so the info shown stays tied
		// to the track that started the lookup.
		podcast.showTrackInfo (item, trackResult);
	}
	@Override
	public final void onStatusError (String url, int code) {
		// Only these two codes keep url in lastBadHtml.
		if  (code == -3 || code == -1) {
			podcast.lastBadHtml = url;
		}
	}
}
