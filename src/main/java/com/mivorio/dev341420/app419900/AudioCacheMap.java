/*
 * Per-file record of cached audio downloads, kept under a size bound through
 * LinkedHashMap.removeEldestEntry. Setters create an entry on first use through obtain and call
 * changed only when a value really differs. writeTo and readFrom serialise a version int and a
 * count, then for each entry its key, path, status name, completed flag and progress. mergeFrom
 * combines two maps and gives completed downloads precedence.
 */
package com.mivorio.dev341420.app419900;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by URI, in least-recently-used order. Once more than size
 * entries are held, the eldest is dropped and its downloaded file deleted; deleteListener hears of
 * that deletion. statusListener hears of every change to an entry (status, completion, path or
 * playback position), so the owner knows the map needs saving. All methods are synchronized: the
 * saver and the updater read the map on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Called after the background delete of an evicted entry's file finishes: from is the entry's
     * key, path the file, and deleted tells whether removal succeeded.
     */
    public interface FileDeleteListener {
        void onDelete(String from, String path, boolean deleted);
    }

    /**
     * Shared placeholder of size 0; removeEldestEntry evicts any entry it is given at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * writeTo writes this first and readFrom rejects any other value, so a change to the layout
     * needs a new number here.
     */
    private static final int FORMAT_VERSION = 1;

    FileDeleteListener deleteListener;
    CacheStatusListener statusListener;
    /**
     * Access-ordered, so get and put move an entry to the end and the first entry is always the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put of a new key. With size 2, adding a third key makes size()
                // 3, which is greater than 2, so the eldest entry is removed and its file deleted.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String from, CacheItem item) {
        final String path = item.path;
        // Only completed downloads whose file still exists are deleted; partial files and empty
        // paths are left alone, and no listener call is made for them.
        if (item.completed && path != null && path.length() > 0 && new File(path).exists()) {
            // The delete is handed to FileDeleteTask, and deleteListener is read when its result
            // comes back, so the listener set at that moment is the one that hears it.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(from, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates and stores an empty entry for an unknown key; that put can evict the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the key and the status are passed, even when progress, path or completion is what
     * changed.
     */
    private void changed(CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(item.fileName, item.status);
        }
    }

    public synchronized boolean containsEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Ready means the entry's file has been downloaded completely.
     */
    public synchronized boolean isReady(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.completed;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (key != null) {
            CacheItem item = obtain(key);
            // An equal status is a no-op with no report, but obtain has still created the entry if
            // it was missing.
            if (item.status != status) {
                item.status = status;
                changed(item);
            }
        }
    }

    public synchronized void setCompleted(String key, boolean completed) {
        if (key != null) {
            CacheItem item = obtain(key);
            if (item.completed != completed) {
                item.completed = completed;
                changed(item);
            }
        }
    }

    /**
     * The path of the entry's file, or "" when the entry has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized String getDisplayName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            CacheItem item = obtain(key);
            if (item.progress != progress) {
                item.progress = progress;
                changed(item);
            }
        }
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (key != null) {
            CacheItem item = obtain(key);
            if (item.progress != progress || item.status != status) {
                item.progress = progress;
                item.status = status;
                changed(item);
            }
        }
    }

    /**
     * A file in the cache directory for the URI. The name is the URI's own file name, prefixed with
     * the URI's hash so that equal names from different URIs do not collide.
     */
    public String createPath(String key) {
        // For a key ending in /song.mp3 the name is the key's hashCode in hex, an underscore, then
        // the name guessFileName derives from the key. A null key throws NullPointerException
        // here, unlike the setters, and nothing is created on disk.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            CacheItem item = obtain(key);
            // path must not be null, because equals is called on it.
            if (!path.equals(item.path)) {
                item.path = path;
                changed(item);
            }
        }
    }

    /**
     * The app's cache folder on the shared storage, the storage StorageChecker reports on.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * Adds the other map's entries. Where both hold a URI, the other map's entry wins unless only
     * this map's entry has a completed download, which is never forgotten by a merge.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // other's entries are copied under other's lock and merged under this map's lock, so the
        // two locks are never held at the same time.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.fileName);
                // If mine is completed and the other's is not, mine stays. In every other case the
                // other map's CacheItem object itself is stored, so both maps then share it, and a
                // put of a new key may evict this map's eldest entry.
                if (mine == null || item.completed || !mine.completed) {
                    items.put(item.fileName, item);
                }
            }
        }
    }

    /**
     * A null path is written as "", so after readFrom it comes back as "" rather than null.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path != null ? item.path : "");
            out.writeUTF(item.status.name());
            out.writeBoolean(item.completed);
            out.writeInt(item.progress);
        }
    }

    /**
     * Entries are added to the existing contents and overwrite equal keys. An unknown version or
     * status name becomes an IOException, and entries read before it stay in the map.
     */
    synchronized void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            try {
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status in cache file", e);
            }
            item.completed = in.readBoolean();
            item.progress = in.readInt();
            // No statusListener call is made while reading, and each put can evict earlier entries
            // once the count passes the map's size.
            items.put(item.fileName, item);
        }
    }
}
