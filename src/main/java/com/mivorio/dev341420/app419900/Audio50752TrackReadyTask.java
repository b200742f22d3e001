/*
 * Runnable for one AudioItem that moves Audio112282 from DIALOG_LOADING to DIALOG_TRACK_INFO
 * without tag data. The pending request is cleared and the old dialog discarded before any
 * trackInfo field is written.
 */
package com.mivorio.dev341420.app419900;

final class Audio50752TrackReadyTask implements Runnable {
 final Audio112282 audio;
 final AudioItem audioItem;

@Override
public void run() {
  // Fallback when no track info is available. Only the title and description are filled in, and the other
  // fields are emptied.
  audio.removeDialog(Audio112282.DIALOG_LOADING);
  audio.clearTrackInfoRequest();
  // Discarding comes before the field writes here, while the InfoCallback classes discard last.
  audio.discardTrackInfoDialog();
  audio.trackInfoTitle = audioItem.title;
  audio.trackInfoArtist = "";
  audio.trackInfoAlbum = "";
  audio.trackInfoYear = "";
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = audioItem.description;
  audio.resetTrackInfoScroll();
  audio.showingTrackInfo = true;
  // Shown only after all the info fields have been set.
  audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
 }

Audio50752TrackReadyTask(Audio112282 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
