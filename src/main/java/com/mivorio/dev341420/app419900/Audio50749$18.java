package com.mivorio.dev341420.app419900;

/**
 * Shows the track info dialog with only the title and URL filled and every other field blank.
 */
final class Audio50749$18 implements Runnable
{
    final AudioItem item;
	final Audio50749 audio;
	
	Audio50749$18(Audio50749 audio, AudioItem item)
	{
	    this.audio = audio;
	    this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        // Here the state is updated before trackInfoShown becomes true.
        audio.updateTrackInfoState();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDescription = "";
        audio.infoUrl = item.url;
        audio.prepareTrackInfoDialog();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
