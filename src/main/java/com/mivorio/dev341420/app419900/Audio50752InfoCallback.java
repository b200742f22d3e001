/*
 * Tag-lookup listener for one AudioItem. It closes the loading dialog, clears the pending request
 * on Audio112282, writes the item's title and description plus the TrackInfo's artist, album and
 * year into the trackInfo fields, and reopens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app419900;

final class Audio50752InfoCallback implements TrackInfoListener {
 final Audio112282 audio;
 final AudioItem audioItem;

@Override
public void onTrackInfo(TrackInfo info) {
  // Dialog 3 is removed, not just dismissed, before dialog 2 is shown.
  audio.removeDialog(Audio112282.DIALOG_LOADING);
  audio.clearTrackInfoRequest();
  audio.trackInfoTitle = audioItem.title;
  // Null info gives empty strings rather than nulls, so the fields shown are never null.
  if (info != null) {
   audio.trackInfoArtist = info.artist;
   audio.trackInfoAlbum = info.album;
   audio.trackInfoYear = info.year;
  } else {
   audio.trackInfoArtist = "";
   audio.trackInfoAlbum = "";
   audio.trackInfoYear = "";
  }
  // The shoutcast status is always cleared, since TrackInfo supplies none here.
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = audioItem.description;
  // The scroll reset comes after the field writes on both the null and the non-null branch.
  audio.resetTrackInfoScroll();
  audio.showingTrackInfo = true;
  audio.discardTrackInfoDialog();
  // The fields are set before this call so the dialog is built with them.
  audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
 }

Audio50752InfoCallback(Audio112282 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
