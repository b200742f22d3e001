package com.mivorio.dev341420.app419900;

/**
 * Passes download results for the given item back to audio.
 */
final class Audio50749$16 implements TrackDownloader.DownloadListener
{
    final AudioItem item;
    final Audio50749 audio;
    
    Audio50749$16(Audio50749 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(DownloadResult result)
    {
        audio.handleTrackResult(item, result);
    }

    @Override
    public final void onTrackError(String URL, int error)
    {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if ((error == -3) || (error == -1)) audio.failedTrackUrl = URL;
    }
}
