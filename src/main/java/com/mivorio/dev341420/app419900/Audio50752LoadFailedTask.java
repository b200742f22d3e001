/*
 * Failure Runnable for a track-info lookup on Audio112282. It removes DIALOG_LOADING and shows a
 * long toast; the trackInfo fields and the pending request stay untouched.
 */
package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Audio50752LoadFailedTask implements Runnable {
 final Audio112282 audio;

@Override
public void run() {
  audio.removeDialog(Audio112282.DIALOG_LOADING);
  // Dialog 3 is removed first so it does not stay on screen
  // behind the message.
  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }

Audio50752LoadFailedTask(Audio112282 audio) {
  super();
  this.audio = audio;
 }
}
