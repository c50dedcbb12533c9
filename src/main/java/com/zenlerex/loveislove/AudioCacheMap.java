package com.zenlerex.loveislove;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps item URLs to the audio files in the cache folder. It holds at most maxSize items: adding one
 * more deletes the file of the least recently used item and reports that through deleteListener.
 */
public class AudioCacheMap {
    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a real map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A download is written under its final path plus this suffix until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Told after an evicted item's file is deleted; result is true also when the file was already
     * gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    CacheStatusListener.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order keeps the least recently used item first.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Evicts only once size exceeds maxSize: with maxSize 2 the third key drops the
                // least recently used item. EMPTY, with 0, drops every item as soon as it is
                // added.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                // An item with no file name yet leaves without touching the disk or the listener.
                if (fileName.length() > 0) {
                    File file = new File(getCacheDir(), fileName);
                    // Counts as deleted when the file was never there too.
                    boolean result = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates the item on first use. get and put both count as access here, so this moves the key
     * to the most recent end and can evict another item.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Brings the entries of other into this map; where both hold a URL, other's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = item(entry.getKey());
                // Progress and status are copied too, though save keeps neither.
                to.fileName = from.fileName;
                to.downloaded = from.downloaded;
                to.progress = from.progress;
                to.status = from.status;
            }
        }
    }

    public synchronized boolean isCached(String key) {
        // In an access-ordered map even this read marks the item as recently used.
        CacheItem item = items.get(key);
        // Cached means a file name is set, whether or not the download has finished.
        return item != null && item.fileName.length() > 0;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The listener runs outside the lock and only on a real change; setting the same status twice
     * notifies once.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            CacheItem item = item(key);
            oldStatus = item.status;
            item.status = status;
        }
        if (oldStatus != status && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The live item for a known URL. For an unknown one, a new empty item that is not added,
        // so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A new, unique file name on every call, with the extension of the URL.
     */
    public String createFileName(String key) {
        // Empty when no extension can be read from the URL; the query string is not taken for one,
        // so ".../song.mp3?x=1" gives mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * The path of the item's file, or an empty string when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.fileName).getPath();
    }

    public String getTempPath(String key) {
        String path = getPath(key);
        // Empty when the item has no file, so callers test the length rather than null.
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getCacheDir() {
        // Built from external storage, not from a context: every map shares this folder.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * Writes each item's URL, file name and downloaded flag, least recently used first, to the
     * app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try (DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The count comes first so load knows how many records follow.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                data.writeUTF(entry.getKey());
                data.writeUTF(entry.getValue().fileName);
                data.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    /**
     * Adds the items that save wrote to that file; a missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream data = new DataInputStream(context.openFileInput(filename))) {
            // Records go through item(), so more than maxSize of them evicts the earliest and
            // deletes their files. A file cut short throws EOFException after the records before
            // it were added.
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = item(data.readUTF());
                item.fileName = data.readUTF();
                item.downloaded = data.readBoolean();
            }
        }
    }
}
