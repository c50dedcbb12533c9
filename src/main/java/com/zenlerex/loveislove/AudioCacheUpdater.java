package com.zenlerex.loveislove;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: EXTRA_KEY is downloaded
 * at EXTRA_PATH in the cache EXTRA_AUDIO_CACHE_FILENAME, taken from its registered map or else from
 * its file, and that file is written again. Broadcasts SAVED, CANCELLED when there is no such cache,
 * or ERROR, each with the request's extras.
 */
public class AudioCacheUpdater extends BroadcastingIntentService {
    public AudioCacheUpdater() {
        super(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // Not registered: the file is read into a map of its own, changed and written
                // back, and that map is never registered.
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try {
                    cacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file means that cache was never saved, so nothing is recorded.
                    send(result(intent, "CANCELLED"));
                    return;
                }
            }
            // Only the file's name is kept; the map rebuilds the path from its own cache folder.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // Written even when the map is registered, so the file matches the map.
            cacheMap.save(this, filename);
            send(result(intent, "SAVED"));
        } catch (IOException e) {
            send(result(intent, "ERROR"));
        }
    }
}
