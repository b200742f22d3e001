/*
 * Exercises AudioCacheService under Robolectric the way screens use it, through start intents and
 * through its binder, while a local HttpServer serves generated audio bodies, 404s, HTML pages and
 * a response held back by a latch. One receiver records every local broadcast from the cache and
 * from the downloader. Tests drive the AppHost in short slices until an expected broadcast or
 * condition shows up, and fail after twenty seconds. setUp and tearDown register null for
 * "audio_cache.dat", restart the server and unhook the receivers, so no test sees another's index.
 * The last test checks AudioCacheMap merging and eviction directly.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline cache jobs, driven the way the screens drive AudioCacheService (start intents and the
 * binder), against a file server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name; for example, P + "extra.FROM_URI" is the URI
     * extra both start intents and broadcasts carry.
     */
    private static final String P = "com.mivorio.dev341420.app419900.";
    /**
     * 300 KiB, or 307200 bytes, is the whole body of an ordinary response and the value both
     * PROGRESS_BYTES and TOTAL_BYTES must reach.
     */
    private static final int SIZE = 300 * 1024;
    /**
     * 3 MiB, or 3145728 bytes, of which a /stall response sends 2097162 at once and the remaining
     * 1048566 only after the stall latch opens.
     */
    private static final int STALL_SIZE = 3 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder saw, in arrival order; got, statuses and await only filter this
     * list and never clear it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down once, so all stalled responses of a test are released together; tearDown counts
     * it down too, so no handler is left waiting.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    /**
     * Accept header of every request, including 404s; copy-on-write because the handler runs on
     * server pool threads while the test reads it.
     */
    private final List<String> accept = new java.util.concurrent.CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppHost host;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new host drops the LocalBroadcastManager that services of earlier tests still hold.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a response blocked on the stall
        // latch does not hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            accept.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Routing by path prefix: /missing gets 404 with no body (-1), /page is served as
            // HTML, /stall is held back, and everything else is an audio/mpeg body.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                boolean html = path.startsWith("/page");
                boolean stalls = path.startsWith("/stall");
                exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                byte[] body = body(stalls ? STALL_SIZE : SIZE);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For /stall the first write is 2 * 1024 * 1024 + 10 = 2097162 bytes, enough
                    // for the downloader to report progress while the rest is withheld.
                    int first = stalls ? 2 * 1024 * 1024 + 10 : body.length;
                    out.write(body, 0, first);
                    out.flush();
                    if (stalls) {
                        // The rest comes when the test lets it.
                        stall.await(20, TimeUnit.SECONDS);
                        out.write(body, first, body.length - first);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (java.io.IOException closedByClient) {
                    // the downloader gave up
                }
            }
            exchange.close();
        });
        server.start();
        // The recorder listens for the AudioCache and FileDownloader broadcast actions the tests
        // await, each built from P plus its group and name.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR",
                "ALREADY_IN_CACHE", "SAVED", "CANCELLED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        for (String action : new String[]{"PROGRESS", "CANCELLED", "ERROR", "DOWNLOADED"})
            filter.addAction(P + "FileDownloader.broadcast." + action);
        // An intent only matches a filter that holds all of its categories, so adding DEFAULT lets
        // broadcasts carrying that category reach the recorder as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping the server, so a handler still waiting on the latch finishes
        // instead of holding its thread until the timeout.
        stall.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: the services' receivers must go with them.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service the host still holds, so their receivers are unregistered along
        // with them.
        for (org.robolectric.android.controller.ServiceController<?> service : host.services.values())
            service.destroy();
        // Registers null again so the map of this test is not found by the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * A deterministic body, byte i being i * 31 + 7 truncated to a byte (i = 1 gives 38), so
     * assertArrayEquals catches shifted, truncated or reordered content.
     */
    private static byte[] body(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++)
            body[i] = (byte) (i * 31 + 7);
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService service() {
        // Once a test removes the service from host.services, the next call yields a new instance,
        // which cacheIndexKeptAcrossARestart relies on.
        return host.service(AudioCacheService.class).get();
    }

    /** The broadcasts of this action received so far (FileDownloader's or AudioCache's, by prefix). */
    private List<Intent> got(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                list.add(intent);
        return list;
    }

    /** The statuses STATUS_CHANGE reported for the URI, repeats of the same status left out. */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : got("AudioCache.broadcast.STATUS_CHANGE")) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // Only consecutive repeats are dropped: QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED
            // yields three entries, while a status that comes back later is listed again.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && (list.isEmpty() || !list.get(list.size() - 1).equals(status)))
                list.add(status);
        }
        return list;
    }

    /** Runs the host until a broadcast of this action for this URI arrives. */
    private Intent await(String action, String uri) {
        // Matches on the FROM_URI extra, which both the cache's and the downloader's broadcasts
        // carry.
        return await(action, "FROM_URI", uri);
    }

    /** Runs the host until a broadcast of this action with this value of the extra arrives. */
    private Intent await(String action, String extra, String value) {
        // Every pass searches the whole received list first, so a broadcast that arrived earlier
        // is returned at once and await can be called after the event.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Intent intent : got(action))
                if (value.equals(intent.getStringExtra(P + "extra." + extra)))
                    return intent;
            // Each pass lets the host run for 20 ms so queued broadcasts and service work get
            // delivered.
            host.run(20);
        }
        throw new AssertionError("no " + action + " for " + value + "; got " + received);
    }

    private void startService(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        // Explicit intent: the action chooses the job and the component pins it to
        // AudioCacheService.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        // The autoplay PendingIntent extra is only added when one is given.
        if (autoplayIntent != null)
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        app.startService(intent);
    }

    @Test
    public void downloadIntoTheCacheThenAlreadyInCache() throws Exception {
        String uri = url("/audio/episode1.mp3");
        // The autoplay target; because autoplay is true, its "play-episode" broadcast must be the
        // first one the application sends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play-episode"), PendingIntent.FLAG_IMMUTABLE);
        startService("DOWNLOAD", uri, true, play);

        // DOWNLOADED is awaited first; by then DOWNLOADING and PROGRESS are already recorded and
        // the next awaits return immediately.
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED", uri);
        assertNotNull(await("AudioCache.broadcast.DOWNLOADING", uri));
        Intent progress = await("FileDownloader.broadcast.PROGRESS", uri);
        // await returns the earliest PROGRESS for the URI, so for a 307200-byte body the first
        // progress report must already carry the full count.
        assertEquals(SIZE, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // A screen binds and selects the shared cache file only now: the download is adopted.
        service().selectCache("audio_cache.dat");
        assertEquals(service().getFilePath(uri), path);
        assertArrayEquals(body(SIZE), Files.readAllBytes(new File(path).toPath()));
        // The broadcasts must have come in this order, each status once after collapsing repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(List.of("audio/*"), accept);
        assertTrue(service().isReady(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service().getStatus(uri));
        assertEquals("play-episode", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the download the service has left the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());

        // A second request for the cached URL: nothing is fetched and the service leaves the foreground.
        startService("DOWNLOAD", uri, false, null);
        Intent already = await("AudioCache.broadcast.ALREADY_IN_CACHE", uri);
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        // A repeat request moves the entry to READY instead of leaving it DOWNLOADED.
        assertEquals(CacheItem.CacheItemStatus.READY, service().getStatus(uri));
        // Still one downloader DOWNLOADED broadcast, so nothing was fetched a second time.
        assertEquals(1, got("FileDownloader.broadcast.DOWNLOADED").size());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    /** Runs the host until the condition holds. */
    private void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails with everything received so far once 20 seconds have passed without the
            // condition holding.
            assertTrue("timed out; got " + received, System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    private AudioCacheService bind() {
        // A one-element array, because the anonymous connection can only capture effectively final
        // locals.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference leads back to the running
                // service.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Gives the host time to create the service and call onServiceConnected; if that takes
        // longer, null is returned.
        host.run(20);
        return bound[0];
    }

    @Test
    public void cancelARunningDownload() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("audio_cache.dat");
        String uri = url("/stall/long.mp3");
        assertTrue(cache.downloadFile(uri, false));
        // Waiting for progress makes sure the first 2097162 bytes are in and the download is
        // running when the cancel arrives.
        await("FileDownloader.broadcast.PROGRESS", uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache.getStatus(uri));

        cache.cancelDownload(uri);
        await("FileDownloader.broadcast.CANCELLED", uri);
        // Releases the server side so its handler ends, through the IOException path if the
        // connection is already closed.
        stall.countDown();
        host.run(500);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isReady(uri));
        // Nothing of the cancelled download is left at its cache path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // A cancel is reported as CANCELLED and never as a downloader ERROR.
        assertEquals(0, got("FileDownloader.broadcast.ERROR").size());

        // The same downloader then downloads the next file to the end.
        String next = url("/audio/next.mp3");
        cache.downloadFile(next, false);
        await("AudioCache.broadcast.DOWNLOADED", next);
        assertEquals(1, got("FileDownloader.broadcast.DOWNLOADED").size());
        assertTrue(cache.isReady(next));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void binderViewAndCancelOfAQueuedDownload() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("audio_cache.dat");
        String running = url("/stall/first.mp3");
        String queued = url("/audio/queued.mp3");
        // Before any request the URI has no entry and the status NONE.
        assertFalse(cache.containsEntry(queued));
        assertEquals(CacheItem.CacheItemStatus.NONE, cache.getStatus(queued));
        cache.downloadFile(running, false);
        cache.downloadFile(queued, false);
        await("FileDownloader.broadcast.PROGRESS", running);
        assertTrue(cache.containsEntry(queued));
        // While the first download is held, the second is already entered as QUEUED and has a path
        // in the cache directory named after the URL's last segment.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getStatus(queued));
        String path = cache.getFilePath(queued);
        assertTrue(path, path.startsWith(cache.getCachePath() + "/") && path.endsWith("queued.mp3"));

        cache.cancelDownload(queued);
        host.run(100); // the cancel reaches the downloader while the queued download waits
        // Lets the running download finish, so the downloader reaches the queued one and finds it
        // cancelled.
        stall.countDown();
        await("AudioCache.broadcast.DOWNLOADED", running);
        await("FileDownloader.broadcast.CANCELLED", queued);
        host.run(500);
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getStatus(queued));
        assertFalse(new File(path).exists());
        // Only the running download completed; the cancelled queued one never fetched a file.
        assertEquals(1, got("FileDownloader.broadcast.DOWNLOADED").size());
        assertEquals(0, got("FileDownloader.broadcast.ERROR").size());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The saved playback position of an entry.
        assertEquals(0, cache.getProgress(running));
        // Playback position is stored per entry as given, here 90500.
        cache.setProgress(running, 90500);
        assertEquals(90500, cache.getProgress(running));
    }

    @Test
    public void deleteACachedFile() throws Exception {
        // The cache is selected before the downloads, so both are recorded in the shared map.
        service().selectCache("audio_cache.dat");
        String uri = url("/audio/delete-me.mp3");
        String last = url("/audio/delete-last.mp3");
        startService("DOWNLOAD", uri, false, null);
        startService("DOWNLOAD", last, false, null);
        String path = await("AudioCache.broadcast.DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
        String lastPath = await("AudioCache.broadcast.DOWNLOADED", last).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());

        startService("DELETE", uri, false, null);
        Intent deleted = await("AudioCache.broadcast.DELETED", uri);
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().isReady(uri));
        // After a delete the file is gone and isReady is false, while the status reads READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service().getStatus(uri));

        // The service goes away before a deletion it accepted is done.
        assertTrue(service().deleteCache(last));
        // Destroyed right after deleteCache returned true; the DELETED broadcast and file removal
        // must still happen.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        assertEquals(lastPath, await("AudioCache.broadcast.DELETED", last).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(lastPath).exists());
        // The map registered under "audio_cache.dat" also no longer reports the entry as ready.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isReady(last));
    }

    @Test
    public void failingDownloadsEndInError() throws Exception {
        service().selectCache("audio_cache.dat");
        int closedPort;
        // The port is bound and then freed, so connecting to it should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String missing = url("/missing/episode.mp3");
        String refused = "http://127.0.0.1:" + closedPort + "/episode.mp3";
        String page = url("/page/episode.mp3");
        // Each URL is paired with text its error message must contain.
        String[][] cases = {{missing, "404"}, {refused, "refused"}, {page, "text/html"}};
        // All three are started before any wait, so the errors come out of one queue of downloads.
        for (String[] c : cases)
            startService("DOWNLOAD", c[0], false, null);
        List<String> messages = new ArrayList<>();
        for (String[] c : cases) {
            String message = await("FileDownloader.broadcast.ERROR", c[0]).getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            messages.add(message);
            assertEquals(CacheItem.CacheItemStatus.ERROR, service().getStatus(c[0]));
            assertFalse(service().isReady(c[0]));
            assertFalse(new File(service().getFilePath(c[0])).exists());
            // Neither the final file nor its ".part" file is left behind after an error.
            assertFalse(new File(service().getFilePath(c[0]) + ".part").exists());
        }
        // The service passes each message on in its own ERROR broadcast.
        List<String> passedOn = new ArrayList<>();
        for (Intent error : got("AudioCache.broadcast.ERROR"))
            passedOn.add(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(passedOn.toString(), passedOn.containsAll(messages));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cacheIndexKeptAcrossARestart() throws Exception {
        // A screen's own cache file from before the shared one.
        String oldUri = url("/audio/old.mp3");
        // A map of the default size with no deletion listener, built and written like an older
        // per-screen cache file.
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        screenCache.setProgressWithStatus(oldUri, 4000, CacheItem.CacheItemStatus.STOPPED);
        AudioCacheSaver.write(app, "Podcast21921_cache.dat", screenCache);

        AudioCacheService first = service();
        first.selectCache("audio_cache.dat");
        // loadAndMerge announces itself with LOADED carrying the file name, then removes the
        // merged file.
        first.loadAndMerge("Podcast21921_cache.dat");
        await("AudioCache.broadcast.LOADED", "FILENAME", "Podcast21921_cache.dat");
        assertEquals(4000, first.getProgress(oldUri));
        until(() -> !app.getFileStreamPath("Podcast21921_cache.dat").exists());

        String uri = url("/stall/episode.mp3");
        first.downloadFile(uri, false);
        await("FileDownloader.broadcast.PROGRESS", uri);
        // Progress is set while the download is still held, so the saved index must carry 1234.
        first.setProgress(uri, 1234);
        // The service goes away during the download (its index is saved) and a new one starts.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        // Destroying the service writes its index to "audio_cache.dat".
        until(() -> app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheService second = service();
        stall.countDown();
        // The download belongs to the first one's cache file: the updater records it there.
        await("AudioCache.broadcast.DOWNLOADED", uri);

        // A new process: nothing registered, the index comes from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Selecting the cache again reads it from the file, announced with LOADED.
        second.selectCache("audio_cache.dat");
        await("AudioCache.broadcast.LOADED", "FILENAME", "audio_cache.dat");
        assertTrue(second.isReady(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, second.getStatus(uri));
        assertTrue(new File(second.getFilePath(uri)).exists());
        assertEquals(1234, second.getProgress(uri));
        // The entry merged from the older file survived the save and reload with its status and
        // position.
        assertEquals(CacheItem.CacheItemStatus.STOPPED, second.getStatus(oldUri));
        assertEquals(4000, second.getProgress(oldUri));

        // A screen leaving saves what changed.
        second.setProgress(oldUri, 5000);
        // Saving writes only if something changed; the SAVED broadcast names the file, which is
        // then read back directly.
        AudioCacheService.saveCacheIfChanged(app, null);
        await("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat");
        assertEquals(5000, AudioCacheLoader.read(app, "audio_cache.dat").getProgress(oldUri));
    }

    @Test
    public void cacheMapMergeAndEviction() throws Exception {
        // Merge: the other map's entry wins, except over a completed download it lacks.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        AudioCacheMap memory = new AudioCacheMap(10, null);
        loaded.setPath("a", "/a.mp3");
        loaded.setCompleted("a", true);
        loaded.setStatus("a", CacheItem.CacheItemStatus.DOWNLOADED);
        loaded.setProgress("b", 10);
        memory.setStatus("a", CacheItem.CacheItemStatus.QUEUED);
        memory.setProgress("b", 20);
        memory.setProgress("c", 30);
        // loaded takes memory's entries: b becomes 20, c is added, and a keeps its completed path
        // and ready status despite memory's QUEUED.
        loaded.mergeFrom(memory);
        assertTrue(loaded.isReady("a"));
        assertEquals("/a.mp3", loaded.getFilePath("a"));
        assertEquals(20, loaded.getProgress("b"));
        assertEquals(30, loaded.getProgress("c"));

        // Beyond its size the least recently used entry goes, and its downloaded file with it.
        File file = new File(app.getCacheDir(), "evicted.mp3");
        Files.write(file.toPath(), new byte[]{1});
        List<String> deletions = new ArrayList<>();
        // Holds two entries; the listener records each removal as "from deleted".
        AudioCacheMap small = new AudioCacheMap(2, (from, path, deleted) -> deletions.add(from + " " + deleted));
        small.setPath("old", file.getPath());
        small.setCompleted("old", true);
        small.setStatus("newer", CacheItem.CacheItemStatus.READY);
        // Reading old makes it the most recently used, so adding newest evicts newer instead.
        small.getStatus("old");
        small.setStatus("newest", CacheItem.CacheItemStatus.READY);
        assertTrue(small.containsEntry("old"));
        assertFalse(small.containsEntry("newer"));
        // A fourth entry now evicts old, the least recently used, whose completed file is deleted.
        small.setStatus("last", CacheItem.CacheItemStatus.READY);
        assertFalse(small.containsEntry("old"));
        // The deletion is waited for through the host instead of being checked right away.
        until(() -> !deletions.isEmpty());
        assertEquals(List.of("old true"), deletions);
        assertFalse(file.exists());
    }
}
