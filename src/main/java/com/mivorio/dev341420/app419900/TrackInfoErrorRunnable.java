package com.mivorio.dev341420.app419900;

import android.widget.Toast;

/**
 * Handles errors when getting info about an audio file
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio112282 owner;

	TrackInfoErrorRunnable(Audio112282 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Sets no info fields and leaves showingTrackInfo unchanged.
		owner.removeDialog(Audio112282.DIALOG_LOADING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
