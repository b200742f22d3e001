package com.mivorio.dev341420.app419900;

import android.widget.Toast;

final class Audio50752LoadFailedTask implements Runnable {
 final Audio112282 audio;

@Override
public void run() {
  audio.removeDialog(3);
  // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen
  // behind the message.
  Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
 }

Audio50752LoadFailedTask(Audio112282 audio) {
  super();
  this.audio = audio;
 }
}
