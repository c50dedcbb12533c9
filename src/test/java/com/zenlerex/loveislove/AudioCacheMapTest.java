/*
 * Checks AudioCacheMap under Robolectric: least-recently-used eviction with file deletion and its
 * listener report, which entry wins in merge, and createFileName's uniqueness and extension. Each
 * test builds its own maps, so no state passes between tests.
 */
package com.zenlerex.loveislove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void addingPastMaxSizeDeletesTheLeastRecentlyUsedFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean result) {
                deleted.add(key + " " + path + " " + result);
            }
        });
        // Real files let the test see that eviction removed b.mp3 and left a.mp3 in place.
        new File(map.getCacheDir()).mkdirs();
        File fileA = new File(map.getCacheDir(), "a.mp3");
        File fileB = new File(map.getCacheDir(), "b.mp3");
        assertTrue(fileA.createNewFile() && fileB.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setFileName("b", "b.mp3");
        // Reading a makes it the most recently used, so b becomes the eldest; without this call a
        // would be evicted instead.
        map.getItem("a");
        // A third item exceeds maxSize 2, so removeEldestEntry drops b and deletes b.mp3.
        map.setFileName("c", "c.mp3");

        // Exactly one report: the key, the full path under getCacheDir and true, as b.mp3 was
        // deleted.
        assertEquals(Arrays.asList("b " + fileB.getPath() + " true"), deleted);
        assertFalse(fileB.exists());
        assertFalse(map.isCached("b"));
        assertTrue(fileA.exists() && map.isCached("a") && map.isCached("c"));
    }

    @Test
    public void mergeKeepsTheEntriesThatWereInMemory() {
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.setFileName("old", "old.mp3");
        loaded.setFileName("both", "stale.mp3");
        AudioCacheMap memory = new AudioCacheMap(8, null);
        memory.setFileName("both", "fresh.mp3");
        memory.setDownloaded("both", true);

        // loaded is the receiver and memory the argument, so memory's "both" wins while "old",
        // held only by loaded, stays.
        loaded.merge(memory);

        assertEquals("old.mp3", loaded.getItem("old").fileName);
        assertEquals("fresh.mp3", loaded.getItem("both").fileName);
        assertTrue(loaded.isDownloaded("both"));
    }

    @Test
    public void createFileNameNeverRepeatsAndKeepsTheExtension() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The query string does not hide the extension: both names end in .mp3 yet differ by their
        // random part.
        String first = map.createFileName("http://example.test/song.mp3?x=1");
        String second = map.createFileName("http://example.test/song.mp3?x=1");
        assertNotEquals(first, second);
        assertTrue(first, first.endsWith(".mp3") && second.endsWith(".mp3"));
    }
}
