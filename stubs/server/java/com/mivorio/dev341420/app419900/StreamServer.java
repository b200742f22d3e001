/*
 * One static server lives until stop. Each /live request holds its worker thread and writes 1000
 * bytes of the loop every 250 ms (32 kbps is 4000 bytes a second, split into quarters). The
 * listener counts shared with /7.html change only under the class lock.
 */
package com.mivorio.dev341420.app419900;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio station of Audio112282's live stream, which cannot be reached
 * here: a small SHOUTcast-like server on this machine's loopback address. /live sends
 * stubs/server/stream/live_loop.mp3 over and over at its own bit rate while the listener stays;
 * /7.html is the status page, "current listeners,online,peak listeners,max listeners,unique
 * listeners,bitrate,song title", counting the listeners it really has; /archive/FILE is a
 * recording from the station's archive (the other files in stubs/server/stream).
 * <p>
 * System properties: streamserver.port (default 48220), feedserver.root (default stubs/server).
 */
public final class StreamServer {
    public static final int DEFAULT_PORT = 48220;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 32;

    private static HttpServer server;
    private static volatile String songTitle = "Harbour Sessions - Live from the Pier";
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    private StreamServer() {
    }

    /** Starts the server if it is not running, and returns the stream's URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            HttpServer created = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
            created.createContext("/", StreamServer::handle);
            created.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "StreamServer");
                thread.setDaemon(true);
                return thread;
            }));
            created.start();
            server = created;
        }
        return "http://localhost:" + port() + "/live";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The title of the song now on the air, as the status page reports it. */
    public static void setSongTitle(String title) {
        songTitle = title;
    }

    private static File root() {
        return new File(System.getProperty("feedserver.root", "stubs/server"));
    }

    private static int port() {
        return Integer.getInteger("streamserver.port", DEFAULT_PORT);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/7.html".equals(path)) {
                String status;
                synchronized (StreamServer.class) {
                    // The second field is always 1, whereas SHOUTcast reports 0 there when no
                    // source is connected.
                    status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                            + "," + BITRATE_KBPS + "," + songTitle;
                }
                byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if ("/live".equals(path)) {
                stream(exchange);
            } else if (path.startsWith("/archive/") && path.indexOf('/', 9) < 0 && !path.contains("..")
                    && new File(root(), "stream/" + path.substring(9)).isFile()) {
                byte[] body = Files.readAllBytes(new File(root(), "stream/" + path.substring(9)).toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Any Icy-MetaData request header is ignored and no icy-metaint is sent, so the title appears
     * only on /7.html, whereas SHOUTcast interleaves title blocks into the stream for clients that
     * ask.
     */
    private static void stream(HttpExchange exchange) throws IOException {
        File file = new File(root(), "stream/live_loop.mp3");
        byte[] audio = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Harbour Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        synchronized (StreamServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int pos = 0; ; pos = (pos + bytesPerSecond / 4) % audio.length) {
                out.write(audio, pos, Math.min(bytesPerSecond / 4, audio.length - pos));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stopped
        } finally {
            synchronized (StreamServer.class) {
                listeners--;
            }
        }
    }
}
