package com.zenlerex.loveislove;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME into a new map and registers it with AudioCacheService under
 * that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras.
 */
public class AudioCacheLoader extends BroadcastingIntentService {
    /**
     * false: this service never goes into the foreground when started.
     */
    public AudioCacheLoader() {
        super(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A fresh map, not the registered one, so a failed or partial load registers nothing.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            cacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            send(result(intent, "FILE_NOT_FOUND"));
            return;
        } catch (IOException e) {
            send(result(intent, "ERROR"));
            return;
        }
        // Reached only after a complete load; a map read in part is dropped with its error.
        AudioCacheService.registerCacheMap(filename, cacheMap);
        send(result(intent, "LOADED"));
    }
}
