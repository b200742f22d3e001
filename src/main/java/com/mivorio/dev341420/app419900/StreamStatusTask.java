/*
 * Fetches a stream's status page off the main thread. doInBackground resolves the page against the
 * stream's host, reads it, parses it with StreamStatus.parse and records an error code when any
 * step fails. onPostExecute then reports that code and always passes a result to the listener,
 * StreamStatus.empty() on failure. The url and errorCode fields carry state from the background
 * step to the main-thread step, so an instance serves a single execute.
 */
package com.mivorio.dev341420.app419900;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page ("/7.html" on the stream's host).
 * A page that cannot be had is reported with its stream URL and a code (-1 no answer, -2 an HTTP
 * error, -3 no status line in the page), and the result is then StreamStatus.empty().
 */
public class StreamStatusTask extends TrackInfoTask<String, StreamStatus> {
    /** Gets a stream's status, or first the code of why there is none. */
    public interface StatusListener {
        void onResult(StreamStatus result);

        void onStatusError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private final StatusListener listener;
    private String url;
    private int errorCode;

    public StreamStatusTask(StatusListener listener) {
        this.listener = listener;
    }

    protected StreamStatus doInBackground(String... urls) {
        this.url = urls[0];
        HttpURLConnection connection = null;
        try {
            // Resolving the absolute path against the stream URL keeps its scheme, host and port
            // and drops the stream's own path and query.
            connection = (HttpURLConnection)new URL(new URL(this.url), "/7.html").openConnection();
            // SHOUTcast servers send the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status outside 200-299 counts as an HTTP error, e.g. 404 / 100 = 4.
            if(connection.getResponseCode() / 100 != 2) {
                this.errorCode = -2;
                return null;
            }

            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try(InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops at end of stream or once 16384 bytes or more are held; the size is
                // checked before each write, so the page can exceed that limit by less than one
                // 1024-byte buffer.
                for(int n; (n = in.read(buffer)) > 0 && page.size() < 16384; ) {
                    page.write(buffer, 0, n);
                }
            }

            StreamStatus result = StreamStatus.parse(page.toString("UTF-8"));
            if(result == null) {
                this.errorCode = -3;
            }

            return result;
        } catch (IOException e) {
            this.errorCode = -1;
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onPostExecute(StreamStatus result) {
        if(result == null) {
            // The error callback always comes before onResult, so the listener knows why the empty
            // status follows.
            this.listener.onStatusError(this.url, this.errorCode);
            result = StreamStatus.empty();
        }

        this.listener.onResult(result);
    }
}
