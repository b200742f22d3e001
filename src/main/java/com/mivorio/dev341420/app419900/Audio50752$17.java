package com.mivorio.dev341420.app419900;

final class Audio50752$17 implements InfoCallback {
 final Audio50752 audio;
 final AudioItem audioItem;

@Override
public void onTrackInfo(TrackInfo info) {
  // Dialog 3 is removed, not just dismissed, before dialog 2 is shown.
  audio.removeDialog(3);
  Audio50752.access$5300(audio);
  audio.infoTitle = audioItem.title;
  // Null info gives empty strings rather than nulls, so the fields shown are never null.
  if (info != null) {
   audio.infoArtist = info.artist;
   audio.infoAlbum = info.album;
   audio.infoGenre = info.genre;
  } else {
   audio.infoArtist = "";
   audio.infoAlbum = "";
   audio.infoGenre = "";
  }
  // The comment is always cleared, since TrackInfo supplies none here.
  audio.infoComment = "";
  audio.infoUrl = audioItem.url;
  Audio50752.access$5100(audio);
  audio.showingTrackInfo = true;
  Audio50752.access$5500(audio);
  // The fields are set before this call so the dialog is built with them.
  audio.showDialog(2);
 }

Audio50752$17(Audio50752 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
