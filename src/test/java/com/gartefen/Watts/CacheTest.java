package com.gartefen.Watts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String FROM_URI = "com.gartefen.Watts.extra.FROM_URI";
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", ex -> answer(ex, "audio/mpeg", AUDIO, false));
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        // Sends half of the file, then waits for the test before the rest.
        server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", AUDIO, true));
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.gartefen.Watts.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("com.gartefen.Watts.extra.FILENAME");
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + (name != null ? name : intent.getStringExtra(FROM_URI)));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadActionStoresServedBytesInCacheFolder() throws Exception {
        String url = url("/ep.mp3");
        Intent download = new Intent("com.gartefen.Watts.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(FROM_URI, url);
        cache.onStartCommand(download, 0, 1);
        runNext(FileDownloader.class);
        waitFor(() -> received.contains("DOWNLOADED " + url));

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(url));
        assertTrue(cache.isCached(url));
        assertTrue(cache.getFilePath(url).startsWith(cache.getCacheFolder() + File.separator));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));

        // Asked again, the service only reports the file it has.
        cache.onStartCommand(download, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("ALREADY_IN_CACHE " + url));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        String url = url("/page.mp3");
        assertTrue(cache.startDownload(url, false, false));
        runNext(FileDownloader.class);
        waitFor(() -> cache.getItemStatus(url) == CacheItem.CacheState.ERROR);

        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartFile() throws Exception {
        String url = url("/slow.mp3");
        cache.startDownload(url, false, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(() -> cache.getItemStatus(url) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        waitFor(() -> cache.getItemStatus(url) == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndMarksItemReady() throws Exception {
        String url = url("/ep.mp3");
        String path = cache.createFilePath(url);
        new File(cache.getCacheFolder()).mkdirs();
        Files.write(new File(path).toPath(), AUDIO);
        cache.setItemPath(url, path);
        cache.setItemDownloaded(url, true);

        assertTrue(cache.deleteItem(url));
        waitFor(() -> received.contains("DELETED " + url));

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(url));
    }

    @Test
    public void indexAddsEntriesReportsStatusAndKeepsPosition() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> changes = new ArrayList<>();
        map.setListener((uri, status) -> changes.add(uri + " " + status));
        assertEquals(-1, map.getProgress("u"));
        assertEquals(CacheItem.CacheState.NONE, map.getItemStatus("u"));
        assertFalse(map.hasItem("u"));

        map.setItemStatus("u", CacheItem.CacheState.QUEUED);
        assertTrue(map.hasItem("u"));
        map.setItemStatusAt("u", 1500, CacheItem.CacheState.PLAYING);
        assertEquals(Arrays.asList("u QUEUED", "u PLAYING"), changes);
        assertTrue(map.createFilePath("u").startsWith(map.getCacheFolder() + File.separator));

        // The index alone says what is cached; a parcel carries it all.
        map.setItemDownloaded("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isCached("u"));
        assertEquals(1500, copy.getProgress("u"));
        assertEquals(CacheItem.CacheState.PLAYING, copy.getItemStatus("u"));
    }

    @Test
    public void switchCacheSavesOldIndexAndLoadsNew() throws Exception {
        String url = url("/ep.mp3");
        cache.switchCache("Podcast20788_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor(() -> received.contains("LOADED Podcast20788_cache.dat"));
        cache.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        cache.setItemDownloaded(url, true);
        cache.setProgress(url, 4200);

        cache.switchCache("Audio174786_cache.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        waitFor(() -> received.contains("LOADED Audio174786_cache.dat"));
        assertFalse(cache.hasItem(url));

        received.clear();
        cache.switchCache("Podcast20788_cache.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        waitFor(() -> received.contains("LOADED Podcast20788_cache.dat"));
        assertTrue(cache.isCached(url));
        assertEquals(4200, cache.getProgress(url));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void answer(HttpExchange ex, String type, byte[] body, boolean pause) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        int sent = 0;
        if (pause) {
            sent = body.length / 2;
            out.write(body, 0, sent);
            out.flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(body, sent, body.length - sent);
        ex.close();
    }

    /** Starts the service the app asked for last, as the system would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while service threads work. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
