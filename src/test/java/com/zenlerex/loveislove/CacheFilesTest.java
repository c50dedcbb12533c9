/*
 * Saving, loading and merging cache files are tested through a host that takes text commands and
 * gathers the service's reply lines in host.lines. Each test drives the host with request, or with
 * send followed by runUntilIdle, and then checks three things: the reply lines, the files in app
 * storage, and the service's current file name and cache lookups. host.lines is cleared between
 * steps so that each assertion sees only the replies to the steps after the clear.
 */
package com.zenlerex.loveislove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * The rule starts a fresh server on a free port before each test and stops it after, so a URL
     * from server.url is valid only within one test.
     */
    @Rule
    public final AudioServer server = new AudioServer();
    private final AudioCacheServiceExample.Host host = new AudioCacheServiceExample.Host();

    @Test
    public void saveWritesTheCacheFileOnceChanged() {
        host.request("DOWNLOAD FROM_URI=" + server.url("/a.mp3"));
        // Clearing here drops the download's status lines, so the assertion sees only the reply to
        // the save.
        host.lines.clear();
        host.request("SAVE_CACHE FILENAME=saved.cache");
        assertEquals(Collections.singletonList("SAVED FILENAME=saved.cache"), host.lines);
        assertTrue(host.application.getFileStreamPath("saved.cache").exists());

        // Nothing has changed since the save, so this request and the bare SAVE_CACHE below add no
        // reply, and the count stays at one.
        host.request("SAVE_CACHE FILENAME=saved.cache ONLY_IF_CHANGED=true");
        host.request("SAVE_CACHE");
        assertEquals(1, host.lines.size());
    }

    @Test
    public void loadMakesTheFileCurrent() {
        String a = server.url("/a.mp3");
        host.request("DOWNLOAD FROM_URI=" + a);
        host.request("SAVE_CACHE FILENAME=songs.cache");
        host.lines.clear();
        host.request("LOAD_CACHE FILENAME=songs.cache");
        assertEquals(Collections.singletonList("LOADED FILENAME=songs.cache"), host.lines);
        // A successful load makes the loaded file the service's current file.
        assertEquals("songs.cache", host.service.currentFileName);

        // Once a file is current, a finished download is saved into it, so the last reply is SAVED
        // for that file.
        host.request("DOWNLOAD FROM_URI=" + server.url("/b.mp3"));
        assertEquals("SAVED FILENAME=songs.cache", host.lines.get(host.lines.size() - 1));
        host.request("DOWNLOAD FROM_URI=" + a);
        // a was recorded before the save, so the load restores it and a second download is a cache
        // hit at its cache path.
        assertTrue(host.lines.contains("ALREADY_IN_CACHE FROM_URI=" + a + " TO_PATH=" + host.service.getCachePath(a)));

        host.lines.clear();
        host.request("LOAD_CACHE FILENAME=missing.cache");
        // A file that was never saved gives a single ERROR line that names no file.
        assertEquals(Collections.singletonList("ERROR FILE="), host.lines);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() {
        host.request("SAVE_CACHE FILENAME=old.cache");
        host.request("SAVE_CACHE FILENAME=new.cache");
        host.request("LOAD_CACHE FILENAME=new.cache");
        String url = server.url("/a.mp3");
        // The downloader is started directly below, so the test chooses the target inside the
        // cache directory and creates its parent folders itself.
        String path = new File(host.service.getCacheDirPath(), "a.mp3").getPath();
        new File(path).getParentFile().mkdirs();
        host.lines.clear();

        // AUDIO_CACHE_FILENAME names old.cache while new.cache is current.
        host.request("FileDownloader FROM_URI=" + url + " TO_PATH=" + path + " AUDIO_CACHE_FILENAME=old.cache");
        assertEquals(Collections.singletonList("DOWNLOADED FROM_URI=" + url + " TO_PATH=" + path), host.lines);
        // The current map does not gain the URL, because the result belongs to the other file.
        assertFalse(host.service.isCached(url));

        host.request("LOAD_CACHE FILENAME=old.cache");
        // Loading old.cache shows that the download was recorded there, together with its file.
        assertTrue(host.service.isCached(url));
        assertTrue(host.service.isDownloaded(url));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileIntoTheCurrentMap() throws IOException {
        // The map is built and saved straight to storage, without the service, and holds one URL
        // entry.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFileName("http://example.test/old.mp3", "old.mp3");
        old.save(host.application, "merged.cache");

        // A merge joins the file's entries into the current map, deletes the file, and still
        // replies LOADED.
        host.request("AudioCacheLoader FILENAME=merged.cache MERGE_AND_DELETE=true");

        assertEquals(Collections.singletonList("LOADED FILENAME=merged.cache"), host.lines);
        assertTrue(host.service.isCached("http://example.test/old.mp3"));
        assertFalse(host.application.getFileStreamPath("merged.cache").exists());
    }

    @Test
    public void aLoadAskedForDuringASaveStartsAfterSaved() {
        host.send("SAVE_CACHE FILENAME=busy.cache");
        host.send("LOAD_CACHE FILENAME=busy.cache");
        // Only one service start is recorded because the load is held back while the save is
        // pending.
        assertEquals(1, shadowOf(host.application).getAllStartedServices().size());

        // Running the main looper finishes the save, and only then does the held load run, so the
        // replies come in this order.
        host.runUntilIdle();
        assertEquals(Arrays.asList("SAVED FILENAME=busy.cache", "LOADED FILENAME=busy.cache"), host.lines);
        assertEquals("busy.cache", host.service.currentFileName);
    }

    @Test
    public void aResultForAFileThatIsNoLongerLoadingIsIgnored() {
        // A map is registered and a LOADED result is broadcast without any LOAD_CACHE having asked
        // for it, so the service ignores it: there is no reply and no file becomes current.
        AudioCacheService.registerCacheMap("stale.cache", new AudioCacheMap(8, null));
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(
                new Intent("com.zenlerex.loveislove.AudioCacheLoader.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, "stale.cache"));
        // Broadcasts are delivered by posting to the main looper, so they arrive only when it
        // runs.
        host.runUntilIdle();
        assertTrue(host.lines.isEmpty());
        assertEquals("", host.service.currentFileName);
    }

    @Test
    public void mergeAndDeleteOfAMissingFileReportsNoError() {
        // Unlike a plain LOAD_CACHE of a missing file, a merge of a missing file gives no reply at
        // all.
        host.request("AudioCacheLoader FILENAME=gone.cache MERGE_AND_DELETE=true");
        assertTrue(host.lines.isEmpty());
    }
}
