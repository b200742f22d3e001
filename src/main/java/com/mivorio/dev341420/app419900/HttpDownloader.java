/*
 * Streams an HTTP response body to disk in chunks the size of the listener's buffer. The status
 * and Content-Type are checked first. The body is then read into a buffer that is written to the
 * .part file and reported each time it fills. Before the rename, the final byte count is checked
 * against Content-Length. The listener's answer to each report is the only way to stop a download
 * early.
 */
package com.mivorio.dev341420.app419900;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file with HttpURLConnection. The body goes to a ".part" file next to
 * the destination, which is renamed to the destination only once the body is complete; a cancel
 * or an error deletes it, so the destination never holds a partial download.
 */
public final class HttpDownloader {
    /**
     * In milliseconds. A connect or read that stalls past these limits throws
     * SocketTimeoutException, which is an IOException.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Told of the total size, then of the bytes received each time the buffer fills and at the end.
     * reportProgress returns true to cancel the download.
     */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws IOException for a failed connection, a status other than 2xx, a Content-Type listed in
     * unacceptableMimeTypes (compared without parameters, case-insensitively) or a failed write.
     * A cancelled download returns normally without a destination file.
     */
    public static void download(String uri, File destination, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The temporary file sits beside the destination, for example episode.mp3.part, so the
        // final rename stays in the same directory.
        File part = new File(destination.getPath() + ".part");
        // Set only after the rename succeeds. The outer finally deletes the part file whenever
        // this is still false, which covers a cancel and every exception.
        boolean done = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division groups codes by the hundred: 200 and 206 pass, while 304 or 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // A header such as "text/html; charset=UTF-8" is reduced to "text/html" before the
                // comparison.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown. Clamping it to 0 reports an
            // unknown size to the listener and turns off the completeness check below.
            long total = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(total);
            // The buffer size sets how often progress is reported: with 8192 bytes, a 20000-byte
            // body is reported at 8192, 16384 and 20000.
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean cancelled = false;
            long received = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int filled = 0;
                int count = 0;
                while (!cancelled && count >= 0) {
                    // Reads into the unfilled tail of the buffer, so it fills across several short
                    // reads; -1 marks the end of the body.
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    // The buffer is written and reported when full and at the end of the body.
                    if (filled == buffer.length || (count < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        received += filled;
                        filled = 0;
                        // Once the listener returns true, the loop ends without reading further,
                        // and the outer finally deletes the part file.
                        cancelled = listener.reportProgress(received);
                    }
                }
            } finally {
                // The output is closed before the rename below, so every written byte is in the
                // part file when it becomes the destination.
                out.close();
                in.close();
            }
            if (!cancelled) {
                // When the size is unknown the count is not checked. When the size is known, a
                // short body throws, for example 5000 of 8000 bytes.
                if (total > 0 && received != total) {
                    throw new IOException("Incomplete download, " + received + " of " + total + " bytes: " + uri);
                }
                if (!part.renameTo(destination)) {
                    throw new IOException("Unable to write " + destination);
                }
                done = true;
            }
        } finally {
            // Runs on every path, a cancel included, before the leftover part file is removed.
            connection.disconnect();
            if (!done) {
                part.delete();
            }
        }
    }
}
