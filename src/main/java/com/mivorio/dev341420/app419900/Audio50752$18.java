package com.mivorio.dev341420.app419900;

final class Audio50752$18 implements Runnable {
 final Audio50752 audio;
 final AudioItem audioItem;

@Override
public void run() {
  // Fallback when no track info is available. Only the title and URL are filled in, and the other
  // fields are emptied.
  audio.removeDialog(3);
  Audio50752.access$5300(audio);
  Audio50752.access$5500(audio);
  audio.infoTitle = audioItem.title;
  audio.infoArtist = "";
  audio.infoAlbum = "";
  audio.infoGenre = "";
  audio.infoComment = "";
  audio.infoUrl = audioItem.url;
  Audio50752.access$5100(audio);
  audio.showingTrackInfo = true;
  // Shown only after all the info fields have been set.
  audio.showDialog(2);
 }

Audio50752$18(Audio50752 audio, AudioItem item) {
  super();
  this.audio = audio;
  audioItem = item;
 }
}
