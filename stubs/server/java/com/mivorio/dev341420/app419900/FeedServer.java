/*
 * One static server lives until stop. start tries the loopback port up to 31 times, 100 ms apart,
 * and runs handle on daemon threads. handle gives 404 for paths outside /feeds or /audio or
 * outside the canonical root, rewrites default-port links in feeds, and sends headers only for
 * HEAD.
 */
package com.mivorio.dev341420.app419900;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast feed host, which cannot be reached here: a small HTTP server on this
 * machine's loopback address that serves the sample RSS feeds in stubs/server/feeds as
 * /feeds/NAME.xml and the audio files in stubs/server/audio as /audio/FILE. The feeds are written
 * for the default port; served from another port, their links are rewritten to it. setDelay
 * makes it a slow host (to cancel against).
 * <p>
 * System properties: feedserver.port (default 48219), feedserver.root (default stubs/server).
 */
public final class FeedServer {
    public static final int DEFAULT_PORT = 48219;
    private static final String FEED_BASE = "http://localhost:" + DEFAULT_PORT;

    private static HttpServer server;
    private static volatile long delayMillis;

    private FeedServer() {
    }

    /**
     * Starts the server if it is not running, and returns its base URL. A port that stays taken
     * for a few seconds is left to the feed host already on it (another copy of this server).
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            HttpServer created;
            try {
                created = bind();
            } catch (BindException taken) {
                return baseUrl();
            }
            created.createContext("/", FeedServer::handle);
            created.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "FeedServer");
                thread.setDaemon(true);
                return thread;
            }));
            created.start();
            server = created;
        }
        return baseUrl();
    }

    private static HttpServer bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
            } catch (BindException e) {
                if (attempt == 30) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Holds every answer back this long (0: answer at once). */
    public static void setDelay(long millis) {
        delayMillis = millis;
    }

    public static String baseUrl() {
        return "http://localhost:" + port();
    }

    private static int port() {
        return Integer.getInteger("feedserver.port", DEFAULT_PORT);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
            String path = exchange.getRequestURI().getPath();
            File root = new File(System.getProperty("feedserver.root", "stubs/server"));
            File file = new File(root, path).getCanonicalFile();
            boolean feed = path.startsWith("/feeds/");
            if (!(feed || path.startsWith("/audio/")) || !file.getPath().startsWith(root.getCanonicalPath())
                    || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            if (feed) {
                body = new String(body, StandardCharsets.UTF_8).replace(FEED_BASE, baseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", feed ? "application/rss+xml; charset=utf-8"
                    : path.endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away (a cancelled download)
        } finally {
            exchange.close();
        }
    }
}
