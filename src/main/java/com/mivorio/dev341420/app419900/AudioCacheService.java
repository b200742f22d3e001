/*
 * Runs an Android service that keeps an in-memory map of audio cache entries keyed by source URI.
 * It hands downloads, loads and saves to other services by intent, and turns their local
 * broadcasts into status changes on the map and into broadcasts of its own. The selected map is
 * registered by cache file name in a static registry that outlives the instance. The fields
 * currentFile, savingFile and loadingFile tie incoming broadcasts to the work this instance asked
 * for. Downloads put the service in the foreground, and a running count takes it out again at
 * zero; status changes stamp a change time that saveIfDirty compares with the start of the last
 * save, and selectCache saves the current map under its old name before another one is chosen or
 * loaded.
 */
package com.mivorio.dev341420.app419900;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheFilter {
    /**
     * onStartCommand accepts this action and does nothing with it, so starting the service with it
     * only creates the instance and runs onCreate, which registers the receivers.
     */
    private static final String ACTION_START_SERVICE = "com.mivorio.dev341420.app419900.AudioCache.action.START";
    /**
     * The actions from here to ACTION_LOAD_CACHE are the commands onStartCommand dispatches on;
     * ACTION_SET_ITEM is accepted but has an empty branch.
     */
    static final String ACTION_DELETE = "com.mivorio.dev341420.app419900.AudioCache.action.DELETE";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev341420.app419900.AudioCache.action.DOWNLOAD";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev341420.app419900.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM = "com.mivorio.dev341420.app419900.AudioCache.action.SET_ITEM";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev341420.app419900.AudioCache.action.LOAD_CACHE";
    /**
     * The actions from here to ACTION_LOADED are sent only through localBroadcastManager, so only
     * receivers in this process see them.
     */
    static final String ACTION_STATUS_CHANGE = "com.mivorio.dev341420.app419900.AudioCache.broadcast.STATUS_CHANGE";
    static final String ACTION_DOWNLOADED = "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_DOWNLOADING = "com.mivorio.dev341420.app419900.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_DELETED = "com.mivorio.dev341420.app419900.AudioCache.broadcast.DELETED";
    static final String ACTION_ERROR = "com.mivorio.dev341420.app419900.AudioCache.broadcast.ERROR";
    static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev341420.app419900.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_SAVED = "com.mivorio.dev341420.app419900.AudioCache.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev341420.app419900.AudioCache.broadcast.CANCELLED";
    static final String ACTION_LOADED = "com.mivorio.dev341420.app419900.AudioCache.broadcast.LOADED";
    /**
     * The extra keys are shared with the downloader, loader, saver and updater intents, and with
     * the broadcasts that come back from them, so renaming one breaks both sides.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev341420.app419900.extra.FILENAME";
    static final String EXTRA_FROM_URI = "com.mivorio.dev341420.app419900.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev341420.app419900.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev341420.app419900.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev341420.app419900.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev341420.app419900.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev341420.app419900.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev341420.app419900.extra.AUTOPLAY";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS = "com.mivorio.dev341420.app419900.extra.STATUS";
    static final String EXTRA_FILE = "com.mivorio.dev341420.app419900.extra.FILE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev341420.app419900.extra.ONLY_IF_CHANGED";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app419900.extra.MERGE_AND_DELETE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev341420.app419900.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev341420.app419900.extra.TIMESTAMP";
    static final String EXTRA_KEY = "com.mivorio.dev341420.app419900.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev341420.app419900.extra.PATH";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev341420.app419900.extra.TOTAL_BYTES";
    /**
     * Sent to AudioCacheUpdater when a download finishes for a cache file other than currentFile,
     * so that the entry is recorded in that file rather than in the in-memory map.
     */
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev341420.app419900.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Static registry from cache file name to map, created lazily by registerCache as a
     * ConcurrentHashMap; being static, it keeps maps after this instance is destroyed.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    private CacheStatusListener statusListener;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver will not
     * start a second save under the same name, and the saver receiver ignores broadcasts for any
     * other name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose plain load is in flight, or "" when none is; loadFile skips a
     * request for this name, and the loader receiver matches CANCELLED and error broadcasts
     * against it.
     */
    private String loadingFile;
    /**
     * Name the in-memory map belongs to; it stays "" until switchCache runs, and downloads, saves
     * and the isCurrent test in the downloader receiver all use it.
     */
    private String currentFile = "";
    /**
     * A load put off until the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFile = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by the status listener and after each successful load, and compared with lastSaveTime by
     * hasPendingChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when startSaver hands a save out, and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Number of downloads that keep the service in the foreground; every terminal handler clamps
     * it at zero, and reaching zero triggers saveIfDirty and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * URIs of downloads this service is tracking. It is null instead of empty: trackDownload
     * creates it, and each removal sets it back to null once the last URI is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * builder and reposts it.
     */
    private NotificationCompat.Builder notificationBuilder;

    private void startForegroundNotification(Notification notification) {
        // Every call adds one to activeDownloadCount. It is made only for downloads actually handed
        // to the downloader, whose terminal broadcast handlers subtract one each, and the service
        // leaves the foreground only when the count reaches zero. A DOWNLOADING broadcast for a
        // download not started here adds one too.
        activeDownloadCount++;
        // The foreground notification uses the same id as the progress updates in the downloader
        // receiver, so those updates replace it instead of adding a second notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the check runs directly. Otherwise the ACTION_SAVE_CACHE intent starts
     * the service, and onStartCommand then calls hasPendingChanges. A freshly created instance has
     * lastChangeTime and lastSaveTime both 0, so 0 > 0 is false and nothing is saved.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfDirty();
        } else {
            // No filename extra is set, so onStartCommand falls back to currentFile; when that is
            // also "", startSaver does nothing.
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    private NotificationManager notificationManager;
    /**
     * Every AudioCacheMap this class creates is built with this value as its size argument.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the downloader's broadcasts. Each branch acts only when the download was started for
     * currentFile or its URI is already an entry of the in-memory map. The actions are distinct
     * strings, so at most one of the separate if blocks runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download started while another cache file was selected still updates the in-memory
            // map when its URI is an entry there; isCurrent only says which file it was started
            // for.
            boolean isCurrent = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && !uri.isEmpty() && (isCurrent || cache.containsEntry(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The URI is tracked and counted here as well, so terminal events for downloads
                    // not started through startDownload reduce the count they added to.
                    if (!isPending(uri))
                        activeDownloadCount++;
                    // Adding to a set does not duplicate the URI. The isPending test just above
                    // keeps the count from rising twice for one URI: a URI tracked by
                    // startDownload was counted there, so its DOWNLOADING broadcast adds nothing.
                    trackDownload(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && !uri.isEmpty()) {
                    if (isCurrent || cache.containsEntry(uri)) {
                        String downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is marked complete before its status turns DOWNLOADED, so a
                        // status listener that reacts to DOWNLOADED sees the completed entry.
                        cache.setCompleted(uri, true);
                        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so a failed autoplay
                                    // does not stop the bookkeeping below.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The decision is taken before the URI is removed at the next step,
                        // because isPending would return false afterwards and the count would
                        // never drop.
                        boolean decrement = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, downloadedPath);
                        if (decrement) {
                            activeDownloadCount--;
                            // Clamping at zero absorbs a decrement for a download the count never
                            // included, such as a current-file download that was never tracked.
                            // The last finished download saves any pending changes, and
                            // stopForeground(true) removes the notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the URI was also an entry of the in-memory map, so
                    // a download for another file is handed to the updater even after updating
                    // this map.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets every extra of the downloader's broadcast,
                                // including any autoplay extras, and then explicit filename, key
                                // and path values that override same-named keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, uri);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && !uri.isEmpty() && (isCurrent || cache.containsEntry(uri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String pathNameOnly = "";
                    if (path != null && !path.isEmpty()) {
                        // Keeps only the file name for the notification text. For example
                        // "/a/b/song.mp3" gives "song.mp3". A backslash is searched only when
                        // there is no forward slash, and a path with neither separator is shown
                        // whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            pathNameOnly = path.substring(slash+1);
                        } else {
                            pathNameOnly = path;
                        }
                    }
                    // The long byte counts are narrowed to int for the progress bar, and the
                    // notification is reposted under the foreground id so it replaces the current
                    // one.
                    Notification notification = getNotificationBuilder().setContentText(pathNameOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The status is set to CANCELLED for any matching entry. The count and the tracking
            // change only for the current file's downloads or for URIs this service tracks.
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && !uri.isEmpty() && (isCurrent || cache.containsEntry(uri))) {
                    cache.setStatus(uri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A message from the downloader is forwarded as it came; without one, broadcastError
            // sends an ERROR with an empty EXTRA_FILE and no message.
            if ("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && !uri.isEmpty() && (isCurrent || cache.containsEntry(uri))) {
                    cache.setStatus(uri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // The same bookkeeping as for CANCELLED: remove the URI from tracking, drop
                    // the count, and leave the foreground once it reaches zero.
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for entries written to cache files other than the current one.
     * It never changes the in-memory map, only the tracking, the count, the foreground state and
     * the DOWNLOADED rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && !uri.isEmpty()) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The count drops only for a URI that is still tracked, so a SAVED broadcast
                    // for a download this instance never counted leaves activeDownloadCount alone.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        // Listeners still learn that the file is on disk, even though no count was
                        // held for it.
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && !uri.isEmpty() && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && !uri.isEmpty() && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use, which matches the null-when-empty rule that every removal
     * keeps.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * startSaver registers the in-memory map under this name before it starts the saver, so the
     * map can afterwards be found by that name through getCacheMap.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Acts only on broadcasts for savingFile. Each terminal case clears savingFile so another save
     * of that name can start, and then runs the load put off in pendingLoadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from when it started, so a status change made while it ran
                    // still leaves hasPendingChanges set.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // pendingLoadFile is cleared afterwards in every case, including when
                        // loadFile started nothing because that name was already loading.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Works in one of two modes, chosen by EXTRA_MERGE_AND_DELETE. A plain load completes the
     * switch to currentFile. A merge load, requested by loadAndMerge, folds another file's entries
     * into the current map and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && !filename.isEmpty()) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean ok = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // The map registered under the loaded file's name is used; if none is
                            // registered, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                if (loadedCache != cache && cache != null) {
                                    // The entries of the in-memory map are merged into the loaded
                                    // map, which then becomes the current map and is registered
                                    // under currentFile, not under the name it was loaded from.
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFile, cache);
                                // The merged file lives in the app's private files directory. It
                                // is deleted in the background, and the result is not checked.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // The preference flag keeps loadAndMerge from requesting this file
                                // again, and removing the registry entry drops the map's old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                ok = true;
                            }
                        }

                        if (ok) {
                            // Stamping the change time makes hasPendingChanges true, so the merged
                            // entries are written out under currentFile by the next saveIfDirty.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED for a file that is no longer current is ignored, so a
                        // late load cannot replace the map of a file selected since.
                        if (filename.equals(currentFile)) {
                            // keepExisting merges the entries recorded while the load ran into the
                            // loaded map. If no map is registered under the name, switchCache
                            // calls loadFile, which starts nothing while loadingFile still holds
                            // this name, because it is cleared only after this call.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is remembered in preferences, so later merge
                // requests skip it; in plain mode only a matching loadingFile produces an error
                // broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-mode errors are dropped and not marked as not found, so a later
                // loadAndMerge for the same file tries again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private void switchCache(String newFilename, boolean keepExisting) {
        AudioCacheMap newCache = getCacheMap(newFilename);
        // If no map is registered for the name, the in-memory map (when kept) or an empty one is
        // registered at once and filled later. The loader's LOADED broadcast then merges the
        // entries recorded in the meantime.
        if (newCache == null) {
            if (!keepExisting || cache == null)
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(newFilename, cache);
            loadFile(newFilename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // With keepExisting false the old map is simply dropped here; it stays in the registry
            // only if it was registered before.
            if (keepExisting && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // currentFile is set last, after the map is in place, so the getters and the broadcast
        // filters see the new name and the new map together.
        currentFile = newFilename;
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The map is dirty only when the last change is strictly later than the start of the last
     * successful save. For example, a change at 1000 ms and a save started at 1000 ms counts as
     * clean. A change at 1001 ms counts as dirty, even while that save still runs.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on API 26 and later.
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which bound
        // clients call the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again after every
        // client had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification Manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so the channel is created there, with low
        // importance, hidden from the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when it is null or
        // AudioCacheMap.EMPTY, before the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered with LocalBroadcastManager at most once, so it sees only
        // broadcasts sent inside this process.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile and, below, loadingFile start as "" once their receivers exist, so
                // the equals tests never compare with null.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev341420.app419900.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no broadcast that arrives later can touch state
     * this method is tearing down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was cleared above, so an unfinished save of the current file cannot block
        // this last save of any pending changes.
        saveIfDirty();

        if (cache != null) {
            // The map may live on in the static registry, so the listeners are detached to keep it
            // from calling back into a destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START_SERVICE)) {
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFile; when both are empty,
            // startSaver refuses to save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED turns the command into a save only when hasPendingChanges is true;
            // without it the save always starts, unless that name is already saving.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFile; with currentFile "" startSaver does nothing, even when changes are
     * pending.
     */
    private void saveIfDirty() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cache);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public final String getCachePath() {
        String path = "";
        if (cache != null) {
            path = cache.getCacheDir();
        }
        return path;
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so listeners
        // cannot tell which entry failed.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The map is registered under the current name before the save starts; startSaver registers it
     * again under the same name.
     */
    private void saveCurrentCache() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * The delegating getters and setters below do nothing, or return a fixed default, when there
     * is no map, as after onDestroy: false, CacheItem.empty(), NONE, "" or -1.
     */
    public final boolean containsEntry(String from) {
        boolean exists = false;
        if (cache != null) {
           exists = cache.containsEntry(from);
        }
        return exists;
    }

    public final boolean isReady(String from) {
        boolean ready = false;
        if (cache != null) {
            ready = cache.isReady(from);
        }
        return ready;
    }

    public final CacheItem getItem(String from) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(from);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final CacheItem.CacheItemStatus getStatus(String from) {
        CacheItem.CacheItemStatus result = CacheItem.CacheItemStatus.NONE;
        if (cache != null) {
            result = cache.getStatus(from);
        }
        return result;
    }

    public final void setCompleted(String from, boolean complete) {
        if (cache != null) {
            cache.setCompleted(from, complete);
        }
    }

    public final String getFilePath(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(from);
        }
        return result;
    }

    public final String getDisplayName(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getDisplayName(from);
        }
        return result;
    }

    /**
     * -1 is the value returned when there is no map at all.
     */
    @Override
    public final int getProgress(String from) {
        int result = -1;
        if (cache != null) {
            result = cache.getProgress(from);
        }
        return result;
    }

    public final void setProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final void setProgressWithStatus(String from, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressWithStatus(from, progress, status);
        }
    }

    public final void setStatus(String from, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    /**
     * Returns true once the preconditions hold, before any deletion has finished, because the
     * outcome arrives later as a DELETED or ERROR broadcast. Returns false with no map, an empty
     * URI, unavailable storage or an entry that is not ready.
     */
    public final boolean deleteCache(final String from) {
        boolean result = false;
        if (cache != null) {
            if (from != null && from.length() > 0 && StorageChecker.isAvailable() && cache.isReady(from)) {
                final String path = cache.getFilePath(from);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is held here, because onDestroy clears cache before the task
                        // may end.
                        final AudioCacheMap map = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // After a successful delete the entry is kept, marked
                                    // incomplete and READY, so it can be downloaded again.
                                    map.setCompleted(from, false);
                                    map.setStatus(from, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(from, path);
                                }
                                else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else {
                        // A file that is already gone is handled at once: the entry is reset the
                        // same way, but no broadcast is sent.
                        cache.setCompleted(from, false);
                        cache.setStatus(from, CacheItem.CacheItemStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    final boolean isPending(String from) {
        // Null-safe: a null URI or an empty tracking set both count as not pending.
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    public final boolean downloadFile(String from, boolean autoplay) {
        // A plain request: no overwrite and no autoplay intent, even when autoplay is true.
        return startDownload(from, false, autoplay, null);
    }

    /**
     * Only QUEUED and DOWNLOADING entries are cancelled. The status is not changed here; the
     * downloader's CANCELLED broadcast does that through the downloader receiver.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(from);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev341420.app419900.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(downloadIntent);
            }
        }
    }

    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight reports success without starting a second download or raising
        // the count again.
        if (isPending(from)) {
            return true;
        }

        boolean ok = false;
        if (cache != null && from != null && from.length() > 0) {
            // Unless overwrite is set, a ready entry whose file still exists is reported as
            // already in cache. A ready entry whose file is missing falls through and is
            // downloaded again.
            if (!overwrite && cache.isReady(from)) {
                final String path = cache.getFilePath(from);
                if (new File(path).exists()) {
                    cache.setStatus(from, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            ok = true;
            if (!StorageChecker.isAvailable()) {
                ok = false;
            }
            if (ok) {
                // The service enters the foreground before the download intent is sent, and this
                // raises the count once for this download.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(from, CacheItem.CacheItemStatus.QUEUED);
                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                File dir = new File(cache.getCacheDir());
                dir.mkdirs();
                // The new path is stored in the entry and read back through getFilePath, so the
                // downloader writes to the same path the map records.
                String path = cache.createPath(from);
                cache.setPath(from, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, from);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tagging the download with the current name lets the receivers work out
                // isCurrent. If another file is selected before it finishes, the result goes to
                // the updater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracking follows startService, so this URI's DOWNLOADING broadcast finds it
                // pending and does not count it again.
                trackDownload(from);
            }
        }
        return ok;
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null name is ignored; a null map removes the entry for that name instead of
        // storing null.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        // Returns null for an empty name, before anything is registered, or when the name has no
        // map.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Attached to every map this service selects, so a file deleted through a map becomes a
     * DELETED broadcast, or an ERROR with a message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String from, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheItemStatus status) {
            // Every status change, including those caused by downloads, stamps the change time, so
            // the map counts as dirty until a save that started at or after this moment succeeds.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, file);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // The status broadcast goes out before the optional direct listener is called.
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    final void loadFile(String filename) {
        // Loading is asynchronous; loadingFile is set before the loader starts, so a second
        // request for the same name is ignored until a broadcast or onDestroy clears it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loadIntent);
            // A load started here satisfies any deferred request for the same name, so the saver
            // receiver will not start it twice.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Flags are kept as "notfound_" plus the file name in the private "AudioCacheService"
            // preferences and written with apply, which returns before the write reaches disk.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A name with no flag counts as found, so only files marked by markNotFound are
                // skipped.
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return notFound;
    }

    public final void loadAndMerge(String filename) {
        // Skips the current file and files already marked not found; the loader receiver's merge
        // mode handles the result.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    /**
     * Four cases: with no map the file is switched to without keeping entries; the same name does
     * nothing; with no current name the in-memory entries move to the new name; otherwise the
     * current map is saved under its old name before an empty or registered map takes over.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache == null) {
                switchCache(filename, false);
            } else if (filename.equals(currentFile)) {
            } else {
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                } else {
                    // Saving first registers the old map under its old name, so it can still be
                    // found through getCacheMap after the switch drops it.
                    saveCurrentCache();
                    switchCache(filename, false);
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Only one save name is held at a time. A save under another name replaces savingFile,
        // after which broadcasts for the earlier name no longer match, and that save's SAVED never
        // updates lastSaveTime.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // The start time, not the finish time, becomes lastSaveTime on success, so changes
            // made while the save runs keep the map dirty.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
}
