/*
 * Runnable that removes the activity's loading dialog and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio112282 audio;
	
	TrackInfoErrorTask(final Audio112282 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio112282.DIALOG_LOADING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();		
	}

}
