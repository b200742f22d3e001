package com.mivorio.dev341420.app419900;

/**
 * Fills the track info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio50749$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio50749 audio;
    
    Audio50749$17(Audio50749 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        }
        else
        {
            // A null result still opens the dialog, with artist, album and genre blank.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoDescription = "";
        audio.infoUrl = item.url;
        // All fields must be set before prepareTrackInfoDialog, which must run before showDialog.
        audio.prepareTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.updateTrackInfoState();
        audio.showDialog(2);
    }
}
