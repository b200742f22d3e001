/*
 * Listener tied to one AudioItem and one Audio112282. When tag lookup ends, it moves from
 * DIALOG_LOADING to DIALOG_TRACK_INFO, taking title and description from the item and artist,
 * album and year from the TrackInfo when there is one.
 */
package com.mivorio.dev341420.app419900;

/**
 * Fills the track info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio50749InfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio112282 audio;
    
    Audio50749InfoCallback(Audio112282 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio112282.DIALOG_LOADING);
        // The pending request is cleared before any field changes, on both the null and the
        // non-null branch.
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result still opens the dialog, with artist, album and year blank.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // trackInfoShoutcast is always blanked on this path, whatever the TrackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before resetTrackInfoScroll, which runs before showDialog.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
        audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
    }
}
