/*
 * Fallback Runnable for one AudioItem on Audio112282. It closes DIALOG_LOADING, clears the pending
 * request, blanks artist, album, year and shoutcast, and reopens DIALOG_TRACK_INFO with the item's
 * title and description.
 */
package com.mivorio.dev341420.app419900;

/**
 * Shows the track info dialog with only the title and description filled and every other field blank.
 */
final class Audio50749TrackReadyTask implements Runnable
{
    final AudioItem item;
	final Audio112282 audio;
	
	Audio50749TrackReadyTask(Audio112282 audio, AudioItem item)
	{
	    this.audio = audio;
	    this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(Audio112282.DIALOG_LOADING);
        audio.clearTrackInfoRequest();
        // Here the dialog is discarded before showingTrackInfo becomes true.
        audio.discardTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll reset follows the field assignments and precedes showDialog, the same order
        // the InfoCallback classes use for that step.
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio112282.DIALOG_TRACK_INFO);
    }
}
