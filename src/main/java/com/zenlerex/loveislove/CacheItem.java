package com.zenlerex.loveislove;

/**
 * What an AudioCacheMap keeps for one item URL: the name of its file in the cache folder, whether
 * that file is completely downloaded, the download progress and the item's status.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty, never null: isCached and getPath test its length.
     */
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item with no file, as answered for a URL that no map holds.
     */
    public static CacheItem empty() {
        // A new object on each call, so a caller may change it without affecting anyone else.
        return new CacheItem();
    }
}
