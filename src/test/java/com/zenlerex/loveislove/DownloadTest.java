/*
 * Downloading through text commands is tested here: the reply lines for each step, the bytes
 * written, the progress notification, cache hits, overwrite, autoplay, failures and deletion.
 * Files come from AudioServer, where a .mp3 path answers body(path), a .html path answers an HTML
 * page and any other path answers 404, so both kinds of failure can be reached. The download
 * helper sends a request and returns the cache path the service then gives for that URL.
 */
package com.zenlerex.loveislove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final AudioServer server = new AudioServer();
    private final AudioCacheServiceExample.Host host = new AudioCacheServiceExample.Host();

    /**
     * The cache path is read after the request has run, so it is the path of the finished
     * download.
     */
    private String download(String url) {
        host.request("DOWNLOAD FROM_URI=" + url);
        return host.service.getCachePath(url);
    }

    @Test
    public void downloadWritesTheFileAndReportsEachStep() throws IOException {
        final String url = server.url("/a.mp3");
        final List<String> shown = new ArrayList<>();
        // A receiver for PROGRESS broadcasts records the notification text at each step, which
        // lets the test check what the notification showed during the download.
        IntentFilter progress = new IntentFilter("com.zenlerex.loveislove.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                shown.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progress);
        // The receiver is registered before the download starts, so it sees every progress
        // broadcast.
        String path = download(url);

        // The status lines and the replies interleave in this fixed order: QUEUED, then
        // DOWNLOADING, then the DOWNLOADING reply, then DOWNLOADED, then the DOWNLOADED reply.
        assertEquals(Arrays.asList(
                "STATUS_CHANGE FILE=" + url + " STATUS=QUEUED",
                "STATUS_CHANGE FILE=" + url + " STATUS=DOWNLOADING",
                "DOWNLOADING FROM_URI=" + url + " TO_PATH=" + path,
                "STATUS_CHANGE FILE=" + url + " STATUS=DOWNLOADED",
                "DOWNLOADED FROM_URI=" + url + " TO_PATH=" + path), host.lines);
        // The body is the path repeated 4000 times, so "/a.mp3" gives 6 × 4000 = 24000 bytes, and
        // the file must match them exactly.
        assertArrayEquals(AudioServer.body("/a.mp3"), Files.readAllBytes(new File(path).toPath()));
        // The last progress update shows the downloaded file's name.
        assertEquals(new File(path).getName(), shown.get(shown.size() - 1));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        String other = download(server.url("/b.mp3"));
        // A different URL gets a different cache path.
        assertNotEquals(path, other);
        assertTrue(new File(other).exists());

        host.lines.clear();
        // An empty FROM_URI gives no reply lines at all.
        host.request("DOWNLOAD FROM_URI=");
        assertTrue(host.lines.isEmpty());
    }

    @Test
    public void theSameUrlIsInTheCacheUnlessOverwriteIsAllowed() {
        String url = server.url("/a.mp3");
        String path = download(url);
        // A repeated download of the same URL replies ALREADY_IN_CACHE with the first path and
        // still leaves the foreground.
        host.request("DOWNLOAD FROM_URI=" + url);
        assertTrue(host.lines.contains("ALREADY_IN_CACHE FROM_URI=" + url + " TO_PATH=" + path));
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // With OVERWRITE the URL is downloaded again to a new path, so the cache path changes.
        host.request("DOWNLOAD FROM_URI=" + url + " OVERWRITE=true");
        String newPath = host.service.getCachePath(url);
        assertNotEquals(path, newPath);
        assertTrue(host.lines.contains("DOWNLOADED FROM_URI=" + url + " TO_PATH=" + newPath));
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() {
        host.request("DOWNLOAD FROM_URI=" + server.url("/a.mp3") + " AUTOPLAY=true");
        // Autoplay is announced exactly once, after the download.
        assertEquals(1, host.lines.stream().filter("AUTOPLAY"::equals).count());
    }

    @Test
    public void aFailedRequestReportsAnErrorAndKeepsNoFile() {
        // "/missing.ogg" does not end in .mp3, so the server answers 404; "/page.html" answers 200
        // with text/html. Neither failure leaves a cache file or a temp file behind.
        for (String name : new String[]{"/missing.ogg", "/page.html"}) {
            String url = server.url(name);
            host.request("DOWNLOAD FROM_URI=" + url);
            assertTrue(host.lines.contains("STATUS_CHANGE FILE=" + url + " STATUS=ERROR"));
            assertFalse(new File(host.service.getCachePath(url)).exists());
            assertFalse(new File(host.service.getTempPath(url)).exists());
        }
        // The reply lines are passed as the assertion message, so a failure prints them.
        assertTrue(host.lines.toString(), host.lines.contains("ERROR ERROR_MESSAGE=java.io.IOException: HTTP 404 Not Found"));
        assertTrue(host.lines.contains("ERROR ERROR_MESSAGE=java.io.IOException: Unacceptable content type text/html"));
    }

    @Test
    public void deleteRemovesTheFileOfACachedUrlOnly() {
        String url = server.url("/a.mp3");
        String path = download(url);
        host.lines.clear();
        // Deleting a URL that was never downloaded gives no reply.
        host.request("DELETE FROM_URI=" + server.url("/other.mp3"));
        assertTrue(host.lines.isEmpty());

        host.request("DELETE FROM_URI=" + url);
        assertFalse(new File(path).exists());
        assertTrue(host.lines.contains("DELETED FROM_URI=" + url + " TO_PATH=" + path));
        // The item stays known with status READY, but it no longer counts as downloaded.
        assertEquals(CacheItem.Status.READY, host.service.getCacheItem(url).status);
        assertFalse(host.service.isDownloaded(url));
    }

    @Test
    public void theDownloaderLeavesAnExistingTargetWithoutOverwrite() throws IOException {
        String url = server.url("/a.mp3");
        File target = new File(host.service.getCacheDirPath(), "kept.mp3");
        target.getParentFile().mkdirs();
        // The target already exists and holds three bytes before the downloader is started.
        Files.write(target.toPath(), new byte[]{1, 2, 3});

        // The target is tied to no cache file and OVERWRITE is not given, so the downloader must
        // leave the existing file alone.
        host.request("FileDownloader FROM_URI=" + url + " TO_PATH=" + target + " AUDIO_CACHE_FILENAME=");

        // The only reply is a CANCELLED status, and the old bytes are left untouched.
        assertEquals(Arrays.asList("STATUS_CHANGE FILE=" + url + " STATUS=CANCELLED"), host.lines);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}
