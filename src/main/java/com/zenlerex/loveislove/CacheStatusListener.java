package com.zenlerex.loveislove;

/**
 * Lets a bound client follow the status of the cached items.
 */
public interface CacheStatusListener {
    interface StatusListener {
        /**
         * Called on the thread that changed the status, after the map's lock is released.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the listener that gets every status change, or removes it when null.
     */
    void setStatusListener(StatusListener listener);
}
