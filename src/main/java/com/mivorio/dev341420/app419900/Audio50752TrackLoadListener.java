package com.mivorio.dev341420.app419900;

final class Audio50752TrackLoadListener implements DownloadCallbacks.DownloadListener {
 final Audio112282 audio;
 final AudioItem audioItem;

@Override
public void onResult(DownloadResult result) {
  // Forwards the result to the activity together with the item it was requested for.
  audio.showTrackInfo(audioItem, result);
 }

@Override
public void onHtmlReceived(String error, int errorType) {
  // Only these two error types keep the message. Other types are dropped silently.
  if (errorType == -3 || errorType == -1) {
   audio.lastBadHtml = error;
  }
 }

Audio50752TrackLoadListener(Audio112282 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
