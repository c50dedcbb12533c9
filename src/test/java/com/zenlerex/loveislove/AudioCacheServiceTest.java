/*
 * Drives AudioCacheService through AudioCacheServiceExample.Host, which creates the service and
 * runs its loopers, background work and started services. One test starts the service and checks
 * the notification channel and a DOWNLOADING line produced from a downloader broadcast; the other
 * binds, changes one URL's status, progress and flag, then checks what the listener heard, the
 * STATUS_CHANGE broadcasts and the item's derived paths.
 */
package com.zenlerex.loveislove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() {
        AudioCacheServiceExample.Host host = new AudioCacheServiceExample.Host();
        host.request("START");

        NotificationManager notificationManager = host.application.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // Built the way result names FileDownloader's broadcasts, addressed to the service's
        // current cache file.
        Intent downloading = new Intent("com.zenlerex.loveislove.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://example.test/a.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/cache/a.mp3")
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, host.service.currentFileName);
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
        // LocalBroadcastManager delivers on the main looper, so nothing arrives until runUntilIdle
        // runs it.
        host.runUntilIdle();
        // The expected line has no AUDIO_CACHE_FILENAME, so a printed copy of the test's own
        // broadcast would not match it.
        assertTrue(host.lines.toString(), host.lines.contains("DOWNLOADING FROM_URI=http://example.test/a.mp3 TO_PATH=/cache/a.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientCallsTheServiceAndHearsEachStatusChange() {
        AudioCacheServiceExample.Host host = new AudioCacheServiceExample.Host();
        // onBind returns a ServiceBinder whose getService gives back the service object a bound
        // client would call.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        service.setStatusListener(new CacheStatusListener.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                heard.add(key + " " + status);
            }
        });
        String url = "http://example.test/a.mp3";

        // An unknown URL reads as READY, CacheItem's default status.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://example.test/unknown.mp3").status);
        service.setStatus(url, CacheItem.Status.QUEUED);
        service.setProgress2(url, 10);
        service.setProgressAndStatus(url, 50, CacheItem.Status.DOWNLOADING);
        // Expected below to read back through isDownloaded.
        service.setFlag(url, true);
        host.runUntilIdle();

        // Two entries, one per status change; setProgress2 and setFlag are expected to add none.
        assertEquals(Arrays.asList(url + " QUEUED", url + " DOWNLOADING"), heard);
        // Each status change is also broadcast with FILE and STATUS extras, and host.lines holds
        // nothing more, so progress and the flag send no broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE FILE=" + url + " STATUS=QUEUED", "STATUS_CHANGE FILE=" + url + " STATUS=DOWNLOADING"), host.lines);
        assertEquals(50, service.getCacheItem(url).progress);
        assertTrue(service.isDownloaded(url));
        // The item is downloaded but has no file name, and isCached is expected to depend on the
        // file name.
        assertFalse(service.isCached(url));
        // Writes the file name straight into the service's cacheMap field.
        service.cacheMap.setFileName(url, "a.mp3");
        assertTrue(service.isCached(url));
        // The cache path is the cache folder plus the file name, and the temp path is that plus
        // TEMP_SUFFIX.
        assertEquals(service.getCacheDirPath() + "/a.mp3", service.getCachePath(url));
        assertEquals(service.getCachePath(url) + AudioCacheMap.TEMP_SUFFIX, service.getTempPath(url));
    }
}
