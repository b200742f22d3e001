package com.mivorio.dev341420.app419900;

final class Audio50752$16 implements TrackInfoLoader.LoadListener {
 final Audio50752 audio;
 final AudioItem audioItem;

@Override
public void onResult(TrackResult result) {
  // Forwards the result to the activity together with the item it was requested for.
  Audio50752.access$3300(audio, audioItem, result);
 }

@Override
public void onError(String error, int errorType) {
  // Only these two error types keep the message. Other types are dropped silently.
  if (errorType == -3 || errorType == -1) {
   audio.errorMessage = error;
  }
 }

Audio50752$16(Audio50752 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
