/*
 * Status listener for one AudioItem. Each StreamStatus result goes to Audio112282.showTrackInfo
 * with that item, and an error stores its URL in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev341420.app419900;

/**
 * Passes download results for the given item back to audio.
 */
final class Audio50749TrackLoadListener implements StreamStatusTask.StatusListener
{
    final AudioItem item;
    final Audio112282 audio;
    
    Audio50749TrackLoadListener(Audio112282 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onStatusError(String url, int code)
    {
        // Only error codes -3 and -1 record the URL; other codes are ignored.
        if ((code == -3) || (code == -1)) audio.lastBadHtml = url;
    }
}
