/*
 * Status listener bound to one AudioItem and Audio112282. Results go to showTrackInfo with that
 * item, and errors with code -3 or -1 store their URL in lastBadHtml.
 */
package com.mivorio.dev341420.app419900;

final class Audio50752TrackLoadListener implements StreamStatusTask.StatusListener {
 final Audio112282 audio;
 final AudioItem audioItem;

@Override
public void onResult(StreamStatus result) {
  // Forwards the result to the activity together with the item it was requested for.
  audio.showTrackInfo(audioItem, result);
 }

@Override
public void onStatusError(String url, int code) {
  // Only these two error codes keep the URL. Other codes are dropped silently.
  if (code == -3 || code == -1) {
   audio.lastBadHtml = url;
  }
 }

Audio50752TrackLoadListener(Audio112282 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
