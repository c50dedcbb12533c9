package com.zenlerex.loveislove;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that cache file.
 * Broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends BroadcastingIntentService {
    public AudioCacheSaver() {
        // true: onStartCommand puts this service in the foreground with the audio_cache
        // notification.
        super(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // No registered map means nothing to write; the file keeps its last content.
        if (cacheMap == null) {
            send(result(intent, "CANCELLED"));
            return;
        }
        try {
            cacheMap.save(this, filename);
            send(result(intent, "SAVED"));
        } catch (IOException e) {
            send(result(intent, "ERROR"));
        }
    }
}
