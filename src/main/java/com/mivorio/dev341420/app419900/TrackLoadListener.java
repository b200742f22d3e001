package com.mivorio.dev341420.app419900;

/**
 * Passes loaded track results to the activity and records some error messages.
 */
final class TrackLoadListener implements TrackInfoLoader.LoadListener {

	final Audio136689 audio;
	final AudioItem item;
	
	TrackLoadListener(final Audio136689 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackResult result) {
		audio.setTrackResult(item, result);
	}

	@Override
	public final void onError(final String message, final int errorStatus) {
		// Only statuses -3 and -1 store the message in lastError; all other statuses are ignored.
		if (errorStatus == -3 || 
			errorStatus == -1) {
			audio.lastError = message;
		}
	}

}
