/*
 * Closes the getting-track-info progress dialog and shows a long toast saying the track
 * information could not be obtained.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class UnableTrackInfoRunnable implements Runnable {
	final Podcast21922 activity;
	UnableTrackInfoRunnable(Podcast21922 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Podcast21922.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
