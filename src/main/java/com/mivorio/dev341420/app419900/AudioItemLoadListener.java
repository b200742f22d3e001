package com.mivorio.dev341420.app419900;

/**
 * Receives the result of loading an audio item's track.
 */
final class AudioItemLoadListener implements DownloadCallbacks.DownloadListener {

	final Audio112282 owner;
	final AudioItem item;

	AudioItemLoadListener(Audio112282 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onHtmlReceived(String message, int status) {
		// Only statuses -3 and -1 record the message for the owner; others are ignored.
		if(status == -3 || status == -1) {
			owner.lastBadHtml = message;
		}
	}
}
