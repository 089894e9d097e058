/*
 * Opens the Podcast20788 list screen under Robolectric on a device prepared with the podcast feed,
 * and checks the playlist manager's load, stale and refresh paths, the download cache, and the
 * long-press and options menus. Actions go through helpers that end by pumping the device, and
 * results are awaited with device.pumpUntil on broadcasts, cache state or playback state. events()
 * reduces the manager's broadcasts to short words such as 'PLAYLIST_SAVED' or 'ERROR
 * ERROR_EXPANDING', and open() and leave() wait until an ending word appears after the events
 * already seen. The audio and cache services are fetched from the device on each use.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast list as a user opens it: the feed's episodes, kept for a day, refreshed; its
 * long-press and options menus, and the download cache behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    /**
     * Prefix of every playlist manager broadcast action; events() strips it.
     */
    private static final String BROADCAST = "com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.";
    /**
     * The feed's episodes in the order the rows show them, episode 3 first.
     */
    private static final List<String> TITLES = Arrays.asList("Episode 3: Pauses", "Episode 2: Rests", "Episode 1: Silence");
    private static final String EPISODE3 = LocalServer.BASE_URL + "episode3.mp3";

    private Device device;

    @Before
    public void setUp() throws Exception {
        // A fresh device per test, prepared with the podcast feed.
        device = Device.withPodcast();
    }

    @Test
    public void theListShowsTheFeedsEpisodesWithDateAndCacheState() {
        Podcast20788 screen = open().get();

        assertEquals(TITLES, titles(screen));
        View first = list(screen).getChildAt(0);
        // Row dates are written as a month abbreviation, the day and the year.
        assertEquals("Jan 3, 2024", text(first, R.id.podcast_row_date));
        assertEquals(CacheItem.CacheState.NONE.getLabel(screen), text(first, R.id.podcast_row_state));
        assertEquals(PlaylistStatus.SAVED, Podcast20788_PlaylistManager.getStatus(screen));
    }

    @Test
    public void reopenedWithinADayTheSavedListIsLoaded() {
        leave(open());
        // Stopped after the list was saved, so the reopen can only succeed from the saved file.
        LocalServer.stop();
        int before = events().size();

        Podcast20788 again = open().get();

        assertEquals(TITLES, titles(again));
        // Loaded from the file, then saved again, with no expand in between.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
    }

    @Test
    public void aListOlderThanADayIsStaleAndExpandedAgain() {
        leave(open());
        File saved = device.app.getFileStreamPath("Podcast20788_playlist.json");
        // 25 hours, 90000000 ms, is past the one-day limit.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        int before = events().size();

        open();

        // Stale: the manager reports it, expands the feed afresh and saves the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Podcast20788 screen = open().get();
        int before = events().size();

        menu(screen, R.id.refresh);
        waitForManager(before);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void anUnreachableFeedEndsInErrorExpanding() {
        // Stopped before the first open, so there is neither a saved list nor a feed.
        LocalServer.stop();

        Podcast20788 screen = open().get();

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast20788_PlaylistManager.getStatus(screen));
        assertEquals(0, titles(screen).size());
    }

    @Test
    public void downloadStoresTheServedFileInTheCacheFolderAndDeleteRemovesIt() throws Exception {
        Podcast20788 screen = open().get();

        pick(screen, 0, R.string.audio_context_menu_download);
        // The test pumps until the cache reports the file as cached.
        assertTrue(device.pumpUntil(() -> cache().isCached(EPISODE3)));

        // The cache's status broadcasts for this URL arrived in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EPISODE3));
        assertEquals("Downloaded", state(screen, 0));
        File file = new File(cache().getFilePath(EPISODE3));
        assertEquals(cache().getCacheFolder(), file.getParent());
        // The path is relative to the working directory; the stored bytes must equal the served
        // file's.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/episode3.mp3")), Files.readAllBytes(file.toPath()));

        pick(screen, 0, R.string.audio_context_menu_delete);
        assertTrue(device.pumpUntil(() -> !cache().isCached(EPISODE3)));

        assertFalse(file.exists());
        // After delete, the row goes back to 'Ready'.
        assertEquals("Ready", state(screen, 0));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        Podcast20788 screen = open().get();

        pick(screen, 1, R.string.audio_context_menu_download_and_play);
        // Playback starts once the download is done; isStreaming false shows it plays the cached
        // file.
        assertTrue(device.pumpUntil(() -> audio().isPlaying()));

        assertEquals(1, audio().trackIndex);
        assertFalse(audio().isStreaming());
        assertTrue(cache().isCached(LocalServer.BASE_URL + "episode2.mp3"));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        Podcast20788 screen = open().get();
        String url = LocalServer.BASE_URL + "episode2.mp3";
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        // A server held under the two latches; it is stopped in finally.
        HttpServer server = Device.holdEpisode(answer, rest);
        try {
            pick(screen, 1, R.string.audio_context_menu_download);
            // Waits until the download is under way before releasing the first latch and
            // cancelling.
            assertTrue(device.pumpUntil(() -> cache().getItemStatus(url) == CacheItem.CacheState.DOWNLOADING));
            answer.countDown();
            pick(screen, 1, R.string.audio_context_menu_cancel_download);
            // The second latch is released only after the cancel is picked.
            rest.countDown();
            assertTrue(device.pumpUntil(() -> cache().getItemStatus(url) == CacheItem.CacheState.CANCELLED));

            assertEquals("Cancelled", state(screen, 1));
            assertFalse(new File(cache().getFilePath(url)).exists());
            // Neither the finished file nor the '.part' file at the same path is left.
            assertFalse(new File(cache().getFilePath(url) + ".part").exists());
        } finally {
            // countDown on a latch already at zero does nothing, so these only matter when an
            // assertion failed early.
            answer.countDown();
            rest.countDown();
            server.stop(0);
        }
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithoutAFile() {
        Podcast20788 screen = open().get();
        String url = LocalServer.BASE_URL + "7.html";
        // Points the first item of the shared current playlist at an HTML page on the local
        // server.
        Podcast20788_PlaylistManager.getCurrentPlaylist().getItem(0).url = url;

        pick(screen, 0, R.string.audio_context_menu_download);
        assertTrue(device.pumpUntil(() -> cache().getItemStatus(url) == CacheItem.CacheState.ERROR));

        assertEquals("Error", state(screen, 0));
        // No cached file is left for the HTML answer.
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void theCacheIndexIsSavedOnLeavingAndLoadedOnReturn() {
        ActivityController<Podcast20788> first = open();
        pick(first.get(), 0, R.string.audio_context_menu_download);
        assertTrue(device.pumpUntil(() -> cache().isCached(EPISODE3)));
        // As the episode screen records it while playing.
        cache().setProgress(EPISODE3, 30000);

        leave(first);
        device.release();
        // After release, the test waits for the cache saver's SAVED broadcast and then checks that
        // the index file exists.
        assertTrue(device.pumpUntil(() -> !sent("com.gartefen.Watts.AudioCacheSaver.broadcast.SAVED").isEmpty()));
        assertTrue(device.app.getFileStreamPath("Podcast20788_cache.dat").exists());
        Podcast20788 again = open().get();
        assertTrue(device.pumpUntil(() -> cache().isCached(EPISODE3)));

        assertEquals("Downloaded", state(again, 0));
        pick(again, 0, R.string.audio_context_menu_play);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
        // Playback resumes at the stored 30000 ms; integer division accepts any position from
        // 30000 to 30999.
        assertEquals(30, audio().getPosition() / 1000);
    }

    @Test
    public void theLongPressMenuStreamsPausesRewindsAndStops() {
        Podcast20788 screen = open().get();

        // Row 1 streams episode 2.
        pick(screen, 1, R.string.audio_context_menu_stream);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals(1, audio().trackIndex);
        assertEquals("Streaming", state(screen, 1));
        List<String> offered = offered(screen, 1);
        assertTrue(offered.containsAll(Arrays.asList("Pause", "Stop")));
        // Once streaming, the menu offers pause and stop but no longer the entries that start
        // playback.
        assertFalse(offered.contains("Download and play") || offered.contains("Stream"));
        // Advances the main looper clock 3000 ms so time passes before pause and rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        pick(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio().isPaused());
        assertEquals("Paused", state(screen, 1));
        pick(screen, 1, R.string.audio_context_menu_rewind);
        // Rewind puts the position back to 0.
        assertEquals(0, audio().getPosition());
        pick(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio().isStopped());
        assertEquals("Stopped", state(screen, 1));
    }

    @Test
    public void shareFromTheLongPressMenuSendsTheEpisode() {
        Podcast20788 screen = open().get();

        pick(screen, 1, R.string.audio_context_menu_share);

        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 2: Rests " + LocalServer.BASE_URL + "episode2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuRepeatsGoesToTheCurrentTrackStopsAndOpensPreferences() {
        Podcast20788 screen = open().get();
        pick(screen, 1, R.string.audio_context_menu_stream);

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        menu(screen, R.id.goto_current_track);
        Intent episode = shadowOf(device.app).getNextStartedActivity();
        // The episode screen is started with the playing track's index.
        assertEquals(Podcast20788_Episode.class.getName(), episode.getComponent().getClassName());
        // -1 is the default if the extra is missing.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        menu(screen, R.id.stop);
        assertTrue(audio().isStopped());
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the list and lets the playlist manager work until it has saved it or failed. */
    private ActivityController<Podcast20788> open() {
        // Events already present are skipped, so only this open's broadcasts end the wait.
        int before = events().size();
        ActivityController<Podcast20788> screen = Robolectric.buildActivity(Podcast20788.class).setup();
        waitForManager(before);
        return screen;
    }

    /** Leaves the list, which saves it once more. */
    private void leave(ActivityController<Podcast20788> screen) {
        int before = events().size();
        screen.pause().stop().destroy();
        waitForManager(before);
    }

    /**
     * Passes once a save or an expand error appears among the events after index before; pumpUntil
     * returning false fails the test.
     */
    private void waitForManager(int before) {
        assertTrue(device.pumpUntil(() -> {
            List<String> now = events().subList(before, events().size());
            return now.contains("PLAYLIST_SAVED") || now.contains("ERROR ERROR_EXPANDING");
        }));
    }

    /** The manager's broadcasts so far, each as its action's last word and its STATUS extra. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : sent(BROADCAST)) {
            String status = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS");
            // For example, action BROADCAST + 'PLAYLIST_NOT_LOADED' with STATUS 'STALE' becomes
            // 'PLAYLIST_NOT_LOADED STALE'; with no STATUS the word stands alone.
            events.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
        return events;
    }

    /** The broadcasts sent so far whose action starts with the prefix. */
    private List<Intent> sent(String prefix) {
        List<Intent> sent = new ArrayList<>();
        // A copy, as worker threads add to the list.
        for (Intent intent : new ArrayList<>(shadowOf(device.app).getBroadcastIntents())) {
            // Broadcasts without an action are skipped.
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /**
     * Fetched anew on each call rather than kept in a field.
     */
    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return device.service(AudioService.class);
    }

    /** The states the cache reported for the url, in order. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("com.gartefen.Watts.AudioCache.broadcast.STATUS_CHANGE")) {
            // The FILE extra holds the URL; broadcasts for other files are left out.
            if (url.equals(intent.getStringExtra("com.gartefen.Watts.extra.FILE"))) {
                states.add(intent.getStringExtra("com.gartefen.Watts.extra.STATUS"));
            }
        }
        return states;
    }

    /** Taps an item of the options menu, which is the toolbar's menu. */
    private void menu(Podcast20788 screen, int id) {
        // Runs pending main-looper work first; performIdentifierAction must return true, meaning
        // the item was found and handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        device.pump();
    }

    /** Long-presses the row and picks the entry with that title from the context menu shown. */
    private void pick(Podcast20788 screen, int row, int titleId) {
        // Lays the list out so the row exists before the long press.
        list(screen);
        TrackInfoTest.pick(screen, row, titleId);
        device.pump();
    }

    /** The entries of the row's long-press menu; the menu is closed again. */
    private static List<String> offered(Podcast20788 screen, int row) {
        list(screen).getChildAt(row).performLongClick();
        // Lets the dialog show before it is read from ShadowDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getItemAtPosition(i).toString());
        }
        // Dismissed so the next long press shows a fresh menu.
        menu.dismiss();
        return entries;
    }

    private static String state(Podcast20788 screen, int row) {
        // The row index counts among the laid-out children.
        return text(list(screen).getChildAt(row), R.id.podcast_row_state);
    }

    private static RecyclerView list(Podcast20788 screen) {
        // Laying out before the lookup gives the RecyclerView its child rows.
        Device.layOut(screen);
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> titles(Podcast20788 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.podcast_row_title));
        }
        return titles;
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
