package com.mivorio.dev341420.app419900;

/**
 * Receives the result of loading an audio item's track.
 */
final class AudioItemLoadListener implements LoadListener {

	final Audio99683 owner;
	final AudioItem item;

	AudioItemLoadListener(Audio99683 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult trackResult) {
		owner.playTrackAfterLoad(item, trackResult);
	}

	@Override
	public final void onLoadStatus(String message, int status) {
		// Only statuses -3 and -1 record the message for the owner; others are ignored.
		if(status == -3 || status == -1) {
			owner.loadErrorMessage = message;
		}
	}
}
