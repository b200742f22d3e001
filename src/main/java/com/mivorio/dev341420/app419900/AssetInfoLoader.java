/*
 * Reads tags from one asset descriptor as a background task and sends the outcome to one of two
 * callbacks: the listener on success, the failure Runnable on a null result.
 */
package com.mivorio.dev341420.app419900;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled audio file. The listener gets them; the failure task runs on the
 * main thread when the file has none that can be read.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;
    private final Runnable failure;

    public AssetInfoLoader(TrackInfoListener listener, Runnable failure) {
        this.listener = listener;
        this.failure = failure;
    }

    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read, and any others passed are ignored; try-with-resources closes the
        // stream whether or not reading succeeds.
        try(InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    protected void onPostExecute(TrackInfo info) {
        // A null from TrackInfo.read is handled the same way as an IOException.
        if(info != null) {
            this.listener.onTrackInfo(info);
        } else {
            this.failure.run();
        }
    }
}
