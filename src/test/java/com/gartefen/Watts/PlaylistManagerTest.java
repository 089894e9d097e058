/*
 * Exercises the playlist storage and loading rules under Robolectric: writing a Playlist to a
 * .json file in app storage and reading it back, how missing, malformed and cancelled files are
 * reported, and how the Audio174786 and Podcast20788 manager services answer LOAD, EXPAND and
 * CANCEL intents with broadcasts. The manager tests start a service intent, pump the Device until
 * a new broadcast appears, and read the answer from the application's Robolectric shadow. Feed
 * expansion and date parsing are checked against a local HTTP server and fixed strings.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the playlist managers: the saved file, its age and failures, feeds, dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The Robolectric application whose file storage holds every file these tests write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Two items cover both kinds a store must keep: a remote song with a date and a 61 s duration,
     * and a local asset with no description.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("Audio174786/list", "List");
        playlist.author = "Ann";
        AudioItem song = new AudioItem("http://127.0.0.1:8089/song.mp3", "Song", "About", AudioItem.Source.REMOTE);
        song.pubDate = "Mon, 01 Jan 2024 09:00:00 GMT";
        song.durationSeconds = 61;
        playlist.items.add(song);
        playlist.items.add(new AudioItem("intro.mp3", "Intro", null, AudioItem.Source.ASSET));
        return playlist;
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsItemsFields() throws Exception {
        // Writing and reading use separate store objects, so nothing carries over in memory.
        new Playlist.PlaylistStore(sample()).write(app, "list.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "list.json");
        Playlist read = store.readPlaylist(app);

        assertEquals("Ann", read.author);
        assertEquals(2, read.size());
        assertEquals("Mon, 01 Jan 2024 09:00:00 GMT", read.getItem(0).pubDate);
        assertEquals(61, read.getItem(0).durationSeconds);
        // Source survives the round trip: the remote item reads back as downloadable, the asset as
        // an asset.
        assertTrue(read.getItem(0).isDownloadable());
        assertTrue(read.getItem(1).isAsset());
    }

    @Test
    public void missingBrokenAndCancelledFilesGiveNoPlaylist() throws Exception {
        // A missing file fails at open() with FileNotFoundException.
        try {
            new Playlist.PlaylistStore().open(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // A truncated body does not throw at open(); the failure is reported by hasFailed()
        // instead.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"items\": [".getBytes());
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        broken.open(app, "bad.json");
        assertTrue(broken.hasFailed());

        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(sample());
        // CANCEL mode makes write throw IOException and leave no file at the target name.
        writer.mode = Playlist.PlaylistStore.Mode.CANCEL;
        try {
            writer.write(app, "list.json");
            fail();
        } catch (IOException expected) {
        }
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void theManagerLoadsAnyAgeWithoutALimitAndCallsAFileFromTheFutureStale() throws Exception {
        Device device = new Device();
        new Playlist.PlaylistStore(sample()).write(app, "Audio174786_playlist.json");
        File file = app.getFileStreamPath("Audio174786_playlist.json");

        // 3 * 86400000 ms is three days before now.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3 * 86400000L));
        // A max age of 0 sets no limit, so the three-day-old file still loads and the status is
        // FRESH.
        assertEquals("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_LOADED", load(device, 0L));
        assertEquals(PlaylistStatus.FRESH, Audio174786_PlaylistManager.getStatus(app));
        assertEquals("Ann", Audio174786_PlaylistManager.getCurrentPlaylist().author);

        // One hour ahead of now: with a one-day limit of 86400000 ms the future timestamp is not
        // loaded, and the status becomes STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000L));
        assertEquals("com.gartefen.Watts.Audio174786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", load(device, 86400000L));
        assertEquals(PlaylistStatus.STALE, Audio174786_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFeedBecomesItsEpisodesAndOtherTypesOneItemEach() throws Exception {
        // Starts the local server that serves podcast.xml under LocalServer.BASE_URL.
        LocalServer.start();
        String[] files = {LocalServer.BASE_URL + "podcast.xml", "intro.mp3"};
        String[] texts = {"Feed", "Intro"};
        String[] types = {"podcast", "asset"};

        // The same array is passed as both titles and descriptions.
        Playlist playlist = new Playlist.PlaylistBuilder("Podcast20788/list", "Podcast").addTracks(files, texts, texts, types).build();

        // The feed entry expands into its episodes at indices 0 to 2 and the asset adds index 3,
        // making 4.
        assertEquals(4, playlist.size());
        // Episode durations come from the feed; the item at index 1 lasts 2 seconds.
        assertEquals(2, playlist.getItem(1).durationSeconds);
        assertTrue(playlist.getItem(3).isAsset());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Podcast20788/list", "Podcast");
        // Cancelling before addTracks makes build() return null.
        cancelled.cancel();
        assertNull(cancelled.addTracks(files, texts, texts, types).build());
    }

    @Test
    public void eachCancelOfAHeldFeedFetchEndsItAndALoadAfterThemLoads() throws Exception {
        Device device = new Device();
        new Playlist.PlaylistStore(sample()).write(app, "Podcast20788_playlist.json");
        // A distinct empty playlist, so assertSame can later show that a cancelled expand left the
        // current playlist as it was.
        Playlist empty = new Playlist("Podcast20788/list", null);
        Podcast20788_PlaylistManager.setCurrentPlaylist(empty);
        // The EXPAND intent names the four resource arrays the manager builds its tracks from.
        Intent expand = new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.EXPAND", null, app, Podcast20788_PlaylistManager.class);
        expand.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20788_track_files);
        expand.putExtra("com.gartefen.Watts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20788_track_titles);
        expand.putExtra("com.gartefen.Watts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20788_track_descriptions);
        expand.putExtra("com.gartefen.Watts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20788_track_types);

        // Twenty rounds, each holding the feed request open and cancelling while it is held.
        for (int i = 0; i < 20; i++) {
            CountDownLatch asked = new CountDownLatch(1);
            CountDownLatch answer = new CountDownLatch(1);
            // A fresh held server each round, stopped in finally with no delay.
            HttpServer server = Device.hold("podcast.xml", asked, answer, answer);
            try {
                app.startService(expand);
                device.pump();
                // The cancel is sent only after asked has been counted down, waiting up to 10
                // seconds.
                assertTrue(asked.await(10, TimeUnit.SECONDS));
                // Counted once the fetch has started, so the next broadcast checked is the answer
                // to the cancel.
                int before = shadowOf(app).getBroadcastIntents().size();

                app.startService(new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.CANCEL", null, app, Podcast20788_PlaylistManager.class));
                assertTrue(device.pumpUntil(() -> shadowOf(app).getBroadcastIntents().size() > before));

                Intent sent = shadowOf(app).getBroadcastIntents().get(before);
                assertEquals("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.ERROR", sent.getAction());
                assertEquals("CANCELLED_EXPANDING", sent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS"));
                // The current playlist is still the empty object set before the loop.
                assertSame(empty, Podcast20788_PlaylistManager.getCurrentPlaylist());
            } finally {
                // Released even when an assertion fails, so the held request ends before the
                // server stops.
                answer.countDown();
                server.stop(0);
            }
        }

        // After all twenty cancels, a LOAD of the saved file still succeeds.
        Intent load = new Intent("com.gartefen.Watts.Podcast20788.PlaylistManager.action.LOAD", null, app, Podcast20788_PlaylistManager.class);
        load.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", "Podcast20788_playlist.json");
        assertEquals("com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.PLAYLIST_LOADED", send(device, load));
        assertEquals("Ann", Podcast20788_PlaylistManager.getCurrentPlaylist().author);
    }

    @Test
    public void feedDatesParseInTheirCommonForms() {
        // Every form below denotes 2024-01-02 09:00 UTC.
        long expected = Instant.parse("2024-01-02T09:00:00Z").toEpochMilli();
        assertEquals(expected, DateParser.parse("Tue, 02 Jan 2024 09:00:00 GMT").getTime());
        // The two-digit year 24 reads as 2024, and the weekday name here does not match the date
        // yet the result still does.
        assertEquals(expected, DateParser.parse("Mon, 2 Jan 24 09:00:00 +0000").getTime());
        // 04:00 EST is five hours behind UTC, giving 09:00 UTC.
        assertEquals(expected, DateParser.parse("02 Jan 2024 04:00 EST").getTime());
        // 10:00 at +01:00 is 09:00 UTC.
        assertEquals(expected, DateParser.parse("2024-01-02T10:00:00+01:00").getTime());
        // A bare year parses; Date.getYear counts from 1900.
        assertEquals(2024, DateParser.parse("2024").getYear() + 1900);
        // Text in no known form gives null.
        assertNull(DateParser.parse("yesterday"));
    }

    /** Asks the audio list's manager to load its file and gives the broadcast that answers. */
    private String load(Device device, long maxAge) {
        Intent intent = new Intent("com.gartefen.Watts.Audio174786.PlaylistManager.action.LOAD", null, app, Audio174786_PlaylistManager.class);
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.FILENAME", "Audio174786_playlist.json");
        // The age limit in ms; 0 means none, as the first load in the test above shows.
        intent.putExtra("com.gartefen.Watts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return send(device, intent);
    }

    /** Starts the intent and gives the last broadcast that answers it. */
    private String send(Device device, Intent intent) {
        // Counted before starting, so only broadcasts that come after this intent end the wait.
        int before = shadowOf(app).getBroadcastIntents().size();
        app.startService(intent);
        // pumpUntil reports whether a new broadcast came; false fails the test.
        assertTrue(device.pumpUntil(() -> shadowOf(app).getBroadcastIntents().size() > before));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast, not the first new one, is returned, so a manager that sends several
        // answers is judged by its final one.
        return sent.get(sent.size() - 1).getAction();
    }
}
