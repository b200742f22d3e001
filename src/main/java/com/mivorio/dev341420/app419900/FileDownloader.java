/*
 * Downloads a file from a URI to a path on a background worker and reports each stage as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), each carrying the starting
 * intent's extras. Download intents queue and run one at a time in onHandleIntent, which hands the
 * transfer to HttpDownloader through a DownloadProgressListener while holding a Wi-Fi lock. Cancel
 * intents are handled at once in onStartCommand. A cancel naming the running URI, or naming none,
 * sets the flags the listener reports. A cancel naming another URI waits in queuedCancels until
 * that URI's download comes up. Timestamps on both kinds of intent decide whether a cancel is
 * older than the request it would stop.
 */
package com.mivorio.dev341420.app419900;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
  /**
   * State of the download in progress: written by the worker in onHandleIntent and read by
   * onStartCommand on the main thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile String fromUri;
  private volatile long timestamp;
  /**
   * Cancels of queued downloads: the URI and the cancel's timestamp. They are applied when the
   * download comes up, if it was requested before the cancel.
   */
  private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
  /**
   * Set in onCreate; every send method needs it, so nothing may broadcast before onCreate runs.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each download, so a cancel only reaches the transfer running at that moment.
   */
  volatile DownloadProgressListener progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override protected void onHandleIntent(Intent intent) {
    // Cancel intents were handled in onStartCommand.
    if ("com.mivorio.dev341420.app419900.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    // A cancel applies to the download it was meant for only.
    cancelled = false;
    fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.TIMESTAMP", 0);
    // The entry is removed whether or not it applies, so a queued cancel is used up by the first
    // matching download.
    Long cancelTimestamp = fromUri != null ? queuedCancels.remove(fromUri) : null;
    // With a cancel stamped 1000, a request stamped 900 is dropped (900 <= 1000), while one
    // stamped 1100 was made after the cancel and runs. A zero on either side counts as a match.
    if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || timestamp <= cancelTimestamp)) {
      sendCancelled(fromUri, intent);
      return;
    }
    String toPath = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra("com.mivorio.dev341420.app419900.extra.UNACCEPTABLE_MIME_TYPES");
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev341420.app419900.extra.OVERWRITE", true);
    if (fromUri == null || toPath == null) {
      sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File destination = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Checked after the transfer returns, so a cancel that arrives mid-download sends CANCELLED
    // rather than DOWNLOADED.
    if (cancelled) {
      sendCancelled(fromUri, intent);
      return;
    }
    if (destination != null) {
      sendDownloaded(fromUri, destination.getAbsolutePath(), intent);
    }
  }

  private File downloadFile(String fromUri, String toPath, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, boolean overwrite,
                            Intent originalIntent) {
    if (fromUri == null || toPath == null) {
      return null;
    }
    File destination = new File(toPath);
    if (destination.isDirectory()) {
      // With no content disposition or MIME type given, the name is derived from the URL alone.
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      destination = new File(destination, filename);
    }
    // An existing file is returned without fetching, and onHandleIntent then reports it as
    // DOWNLOADED.
    if (!overwrite && destination.exists()) {
      return destination;
    }
    WifiLock wifiLock = null;
    try {
      wifiLock = ((WifiManager) getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE))
          .createWifiLock(WifiManager.WIFI_MODE_FULL,
              "Mivorio-FileDownloader");
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees the lock however often it
        // was acquired.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      sendDownloading(fromUri, destination.getAbsolutePath(), originalIntent);
      // The listener gets its own copy of the intent, so PROGRESS broadcasts carry the caller's
      // extras.
      progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
      HttpDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
      return destination;
    } catch (IOException e) {
      e.printStackTrace();
      // The exception message becomes the ERROR text; null is then returned, so no DOWNLOADED
      // follows.
      sendError(fromUri, e.getMessage(), originalIntent);
    } finally {
      if (wifiLock != null) {
        if (wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // Sets both flags, so a download still running when the service is destroyed is reported as
    // cancelled.
    cancelled = true;
    if (progressListener != null) progressListener.cancelled = true;
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev341420.app419900.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("com.mivorio.dev341420.app419900.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.mivorio.dev341420.app419900.extra.TIMESTAMP", 0);
        // a cancel request older than the current download does not apply to it
        boolean timestampCheckPassed = true;
        // A cancel stamped 500 against a running download stamped 600 fails the check. It then
        // falls through to the queued branch and is stored with 500.
        if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
          timestampCheckPassed = false;
        }
        // A null URI cancels whatever is running. An empty URI matches neither branch and is
        // ignored.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(
            this.fromUri) && timestampCheckPassed)) {
          cancelled = true;
          if (progressListener != null) progressListener.cancelled = true;
          // Reports the running download's URI, which may be null if nothing has started yet.
          sendCancelled(this.fromUri, intent);
          stopSelf();
        } else if (fromUri.length() > 0) {
          // Not the running download: it may still be queued.
          queuedCancels.put(fromUri, timestamp);
        }
      }
    }
    // Cancel intents are passed on too and later reach onHandleIntent, which skips them.
    return super.onStartCommand(intent, flags, startId);
  }

  private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The caller's extras are copied first, so the FROM_URI and TO_PATH put afterwards override
    // any values of the same name.
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev341420.app419900.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev341420.app419900.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev341420.app419900.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  final class DownloadProgressListener implements HttpDownloader.ProgressListener {
    /**
     * Volatile because onStartCommand and onDestroy set it on the main thread while the worker
     * thread polls it.
     */
    volatile boolean cancelled;
    private String fromUri;
    private long totalBytes;
    private Intent originalIntent;
    DownloadProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }
    @Override public int getBufferSize() {
      // The buffer is 5% of the total with a 2 MiB floor: for 100,000,000 bytes it is 5,000,000;
      // with the total unknown or 0, it is 2,097,152.
      return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
    }

    @Override public void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override public boolean reportProgress(long downloadedBytes) {
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app419900.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev341420.app419900.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev341420.app419900.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("com.mivorio.dev341420.app419900.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
      }
      // Hands the cancel flag back to HttpDownloader; once the flag is set, no further PROGRESS
      // broadcasts are sent.
      return cancelled;
    }
  }
}
