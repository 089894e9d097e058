/*
 * Drives the episode screen as a user would, on a Device with the stub podcast server. The open
 * helper loads the podcast list once, waits for its playlist to be saved, taps a row and builds
 * the screen from the intent that tap started. Each tap or toolbar menu item is followed by a
 * pump, so the audio and cache services receive what the screen started. Each test then checks the
 * screen's text, which cache actions the menu shows, and the services' state. Downloads run in the
 * background and are awaited with pumpUntil.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The episode screen, opened from the podcast list as a user taps the second episode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Cache states are looked up by this address, the one the second row's episode is served from.
     */
    private static final String URL = "http://127.0.0.1:8089/episode2.mp3";

    private Device device;
    private ActivityController<Podcast20788> list;
    private ActivityController<Podcast20788_Episode> screen;
    private Podcast20788_Episode episode;

    @Before
    public void setUp() throws Exception {
        device = Device.withPodcast();
    }

    @Test
    public void theSecondEpisodeShowsItsTitlePositionDateAndDescription() {
        open(1);

        assertEquals("Episode 2: Rests", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Jan 2, 2024", text(R.id.date_text));
        assertEquals("A second, slightly longer silence.", text(R.id.description_text));
        // Nothing has been played, so there is no current track to go to.
        assertFalse(toolbarMenu().findItem(R.id.goto_current_track).isVisible());
    }

    @Test
    public void playStreamsPausePausesAndTheStatusLineFollowsThePlayer() {
        open(1);

        episode.findViewById(R.id.play).performClick();
        // The line shows what Play asked for before the service answers.
        assertEquals("Streaming", text(R.id.status_text));
        // The pump hands Play's start intent to the audio service.
        device.pump();
        assertTrue(service().isPlaying());
        assertTrue(service().isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // 2.5 seconds of looper time pass, and the clock shows whole seconds, so 2500 ms reads
        // 0:02.
        idleFor(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertEquals("Streaming", text(R.id.status_text));
        // The screen shows the STOPPED mark as a blank line.
        menu(R.id.stop);
        assertEquals(CacheItem.CacheState.STOPPED, cache().getItemStatus(URL));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void aFailedDownloadShowsTheDownloadersMessage() {
        open(1);
        String missing = LocalServer.BASE_URL + "missing.mp3";
        // Points the second episode at an address whose download ends in ERROR.
        Podcast20788_PlaylistManager.getCurrentPlaylist().getItem(1).url = missing;

        menu(R.id.download);
        assertTrue(device.pumpUntil(() -> cache().getItemStatus(missing) == CacheItem.CacheState.ERROR));

        assertEquals("Error: " + missing, text(R.id.status_text));
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndCancelStopsIt() throws Exception {
        open(1);
        CountDownLatch answer = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        // Replaces the stub server with one that holds its answer until answer is counted down,
        // and stops halfway through the bytes until rest is.
        HttpServer server = Device.holdEpisode(answer, rest);
        try {
            menu(R.id.download);
            assertTrue(device.pumpUntil(() -> cache().getItemStatus(URL) == CacheItem.CacheState.DOWNLOADING));
            // While the server holds its answer, only Cancel is offered.
            assertMenu(false, true, false);
            answer.countDown();
            ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
            assertTrue(device.pumpUntil(() -> bar.getVisibility() == View.VISIBLE));
            assertEquals("Downloading 0 B of 6.2 kB", text(R.id.status_text));

            menu(R.id.cancel_download);
            // Cancel goes in before the rest of the bytes is released, so the download is stopped
            // part way through.
            rest.countDown();
            assertTrue(device.pumpUntil(() -> cache().getItemStatus(URL) == CacheItem.CacheState.CANCELLED));
            assertEquals("Cancelled", text(R.id.status_text));
            assertEquals(View.GONE, bar.getVisibility());
            assertFalse(cache().isCached(URL));
            assertMenu(true, false, false);
        } finally {
            answer.countDown();
            rest.countDown();
            server.stop(0);
        }
    }

    @Test
    public void theMenuDownloadsThenDeletesTheEpisode() {
        open(1);
        assertMenu(true, false, false);

        menu(R.id.download);
        assertTrue(device.pumpUntil(() -> cache().isCached(URL)));
        assertEquals("Downloaded", text(R.id.status_text));
        // A cached episode offers only Delete.
        assertMenu(false, false, true);

        menu(R.id.delete);
        assertTrue(device.pumpUntil(() -> !cache().isCached(URL)));
        assertEquals("Deleted", text(R.id.status_text));
        // The Deleted line is blank again once 4.5 seconds of looper time have passed.
        idleFor(4500);
        assertEquals("", text(R.id.status_text));
        assertMenu(true, false, false);
    }

    @Test
    public void downloadFirstPlaysFromTheCache() {
        // Set before the screen opens so that Play downloads the episode first; commit writes the
        // preference at once.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);

        click(R.id.play);
        // The download runs first in the background, so the test waits until playing begins.
        assertTrue(device.pumpUntil(() -> service().isPlaying()));

        assertTrue(cache().isCached(URL));
        assertFalse(service().isStreaming());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void rewindGoesBackToTheStart() {
        open(1);
        click(R.id.play);
        idleFor(3000);

        menu(R.id.rewind);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, service().getPosition());
    }

    @Test
    public void shareSendsTitleAuthorSubtitleDateAndUrl() {
        open(1);

        // The screen leaves Share out of its menu (showShareOption is false), so the choice is
        // handed to the activity as the menu would hand it.
        shadowOf(episode).clickMenuItem(R.id.share);

        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 2: Rests (Sample Host, Some quiet, Jan 2, 2024) " + URL,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {
        open(1);
        click(R.id.play);
        // Goes back to the list while the second episode plays.
        back();

        open(0);
        assertEquals("Episode 3: Pauses", text(R.id.title_text));
        assertTrue(toolbarMenu().findItem(R.id.goto_current_track).isVisible());
        // Jumps from the third episode's screen to the one being played.
        menu(R.id.goto_current_track);

        assertEquals("Episode 2: Rests", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
    }

    @Test
    public void anEpisodeOpenedWithoutATrackIndexOffersNoCacheAction() {
        open(1);
        back();

        // An intent with no extras gives the screen no track index.
        screen = Robolectric.buildActivity(Podcast20788_Episode.class, new Intent(device.app, Podcast20788_Episode.class)).setup();
        episode = screen.get();
        device.pump();

        // With no track index, none of the three cache actions is shown.
        assertMenu(false, false, false);
    }

    /** Opens the podcast list (once), lets the feed expand, and taps the row, as a user would. */
    private void open(int row) {
        // The list is built once, and later opens restart and resume the same list, as when the
        // user comes back to it.
        if (list == null) {
            list = Robolectric.buildActivity(Podcast20788.class).setup();
            // The feed is read in the background, so the test waits until the playlist is SAVED.
            assertTrue(device.pumpUntil(() -> Podcast20788_PlaylistManager.getStatus(list.get()) == PlaylistStatus.SAVED));
        } else {
            list.restart().resume();
        }
        rows().getChildAt(row).performClick();
        Intent started = shadowOf(device.app).getNextStartedActivity();
        // The list pauses before the episode screen is set up and stops after it, in the order one
        // activity gives way to another.
        list.pause();
        screen = Robolectric.buildActivity(Podcast20788_Episode.class, started).setup();
        episode = screen.get();
        list.stop();
        device.pump();
    }

    /** Back from the episode to the list. */
    private void back() {
        episode.onBackPressed();
        // Takes the finished screen through the rest of its lifecycle.
        screen.pause().stop().destroy();
        device.pump();
    }

    private RecyclerView rows() {
        // Without a measure and layout pass the RecyclerView has no child rows to tap.
        Device.layOut(list.get());
        return (RecyclerView) list.get().findViewById(R.id.recycler);
    }

    private AudioService service() {
        return device.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private void click(int id) {
        episode.findViewById(id).performClick();
        device.pump();
    }

    /** Taps an item of the options menu, which is the toolbar's menu. */
    private void menu(int id) {
        // performIdentifierAction returns false when no item with this id could be run, which
        // fails the test.
        assertTrue(toolbarMenu().performIdentifierAction(id, 0));
        device.pump();
    }

    private void assertMenu(boolean download, boolean cancel, boolean delete) {
        Menu menu = toolbarMenu();
        assertEquals(download, menu.findItem(R.id.download).isVisible());
        assertEquals(cancel, menu.findItem(R.id.cancel_download).isVisible());
        assertEquals(delete, menu.findItem(R.id.delete).isVisible());
    }

    private Menu toolbarMenu() {
        // Runs posted main-thread work first, since that work may change what the menu shows.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
    }

    private void idleFor(long ms) {
        // Advances the looper's clock, running delayed posts, then pumps for any services they
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.pump();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }
}
