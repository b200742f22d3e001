/*
 * Opens the first URL passed to it and hands the response body to TrackInfo.read. onPostExecute
 * then calls the listener with the result, or runs the failure task when no result came back.
 */
package com.mivorio.dev341420.app419900;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from the start of the file. The listener gets them; the
 * failure task runs on the main thread when the file cannot be fetched or has no tags.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {
    /**
     * Applied to both the connect and the read, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private final TrackInfoListener listener;
    private final Runnable failure;

    public MetadataFetchTask(TrackInfoListener listener, Runnable failure) {
        this.listener = listener;
        this.failure = failure;
    }

    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only urls[0] is used; any further URLs are ignored.
            connection = (HttpURLConnection)new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A status outside 2xx returns null, which onPostExecute turns into the failure task.
            if(connection.getResponseCode() / 100 != 2) {
                return null;
            }

            // try-with-resources closes the stream before the finally block disconnects.
            try(InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            }
        } catch (IOException e) {
            // Timeouts and read errors end the same way as a bad status: a null result and the
            // failure task.
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onPostExecute(TrackInfo info) {
        if(info != null) {
            this.listener.onTrackInfo(info);
        } else {
            this.failure.run();
        }
    }
}
