/*
 * Exercises the cache service and its index directly on a Device: a start for a file that is
 * already cached, a delete that outlives the service, a parcel round trip of the index, and
 * switching between index files. The sent helper reduces each cache broadcast to its action's last
 * word and its target, so that tests can assert on what the service announced. The cacheFile
 * helper sets up a cached entry without any download.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The download cache's own rules, below what the podcast list shows of them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String URL = LocalServer.BASE_URL + "episode1.mp3";

    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        device = new Device();
        cache = device.service(AudioCacheService.class);
    }

    @Test
    public void aFileAlreadyCachedIsReportedAndNotDownloadedAgain() throws Exception {
        cacheFile();

        Intent download = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class);
        download.putExtra("com.gartefen.Watts.extra.FROM_URI", URL);
        device.app.startService(download);
        device.pump();

        assertTrue(sent().contains("ALREADY_IN_CACHE " + URL));
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(URL));
        // No downloader service was started, because Device creates a service only when an intent
        // starts it.
        assertFalse(device.services.containsKey(FileDownloader.class));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillEnds() throws Exception {
        File file = cacheFile();

        assertTrue(cache.deleteItem(URL));
        // The service is destroyed while the delete may still be running, and pumpUntil then waits
        // about ten seconds at most for the file to go.
        device.release();

        assertTrue(device.pumpUntil(() -> !file.exists()));
    }

    @Test
    public void theIndexCrossesAParcelWhole() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatusAt("u", 1500, CacheItem.CacheState.PLAYING);
        map.setItemDownloaded("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isCached("u"));
        assertEquals(1500, copy.getProgress("u"));
        assertEquals(CacheItem.CacheState.PLAYING, copy.getItemStatus("u"));
    }

    @Test
    public void switchCacheSavesTheOldIndexAndLoadsTheNew() {
        cache.switchCache("Podcast20788_cache.dat");
        // Loading runs in the background, so the test waits for the LOADED broadcast.
        assertTrue(device.pumpUntil(() -> sent().contains("LOADED Podcast20788_cache.dat")));
        cache.setItemDownloaded(URL, true);
        cache.setProgress(URL, 4200);

        cache.switchCache("Audio174786_cache.dat");
        assertTrue(device.pumpUntil(() -> sent().contains("LOADED Audio174786_cache.dat")));
        assertTrue(sent().contains("SAVED Podcast20788_cache.dat"));
        // The other index has no entry for URL.
        assertFalse(cache.hasItem(URL));

        cache.switchCache("Podcast20788_cache.dat");
        // The first LOADED broadcast for this file is still in the list, so only a second one
        // shows that the reload has ended.
        assertTrue(device.pumpUntil(() -> Collections.frequency(sent(), "LOADED Podcast20788_cache.dat") == 2));
        assertTrue(cache.isCached(URL));
        assertEquals(4200, cache.getProgress(URL));
    }

    /** Puts a one byte file for URL in the cache folder and marks it downloaded. */
    private File cacheFile() throws Exception {
        File file = new File(cache.createFilePath(URL));
        // Files.write does not create missing folders, so the folder is made first.
        new File(cache.getCacheFolder()).mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        cache.setItemPath(URL, file.getPath());
        cache.setItemDownloaded(URL, true);
        return file;
    }

    /** The cache's broadcasts so far, each as its action's last word and its FILENAME or FROM_URI. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(device.app).getBroadcastIntents())) {
            String action = intent.getAction();
            if (action != null && action.startsWith("com.gartefen.Watts.AudioCache.broadcast.")) {
                String name = intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                // For example, an action ending in .broadcast.LOADED with FILENAME
                // Audio174786_cache.dat becomes "LOADED Audio174786_cache.dat"; when there is no
                // FILENAME, FROM_URI is used instead.
                sent.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + (name != null ? name : intent.getStringExtra("com.gartefen.Watts.extra.FROM_URI")));
            }
        }
        return sent;
    }
}
