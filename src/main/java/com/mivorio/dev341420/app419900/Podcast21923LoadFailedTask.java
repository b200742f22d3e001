/*
 * A Runnable tied to one Podcast21923 that ends a failed track info fetch: it closes dialog 3 and
 * shows a long toast, using the podcast as the Context.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Podcast21923LoadFailedTask implements Runnable {
final com.mivorio.dev341420.app419900.Podcast21923 podcast;

	Podcast21923LoadFailedTask (com.mivorio.dev341420.app419900.Podcast21923 podcast) {
	this.podcast = podcast;
}

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
@Override
public final void run () {
	podcast.removeDialog (3);
	Toast.makeText (podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
