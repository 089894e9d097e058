package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The podcast list as a user opens it: the feed's episodes, kept for a day, refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    private static final String BROADCAST = "com.gartefen.Watts.Podcast20788.PlaylistManager.broadcast.";
    private static final List<String> TITLES = Arrays.asList("Episode 3: Pauses", "Episode 2: Rests", "Episode 1: Silence");

    private Device device;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        device = new Device();
    }

    @Test
    public void theListShowsTheFeedsEpisodesWithDateAndCacheState() {
        Podcast20788 screen = open().get();

        assertEquals(TITLES, titles(screen));
        View first = list(screen).getChildAt(0);
        assertEquals("Jan 3, 2024", text(first, R.id.podcast_row_date));
        assertEquals(CacheItem.CacheState.NONE.getLabel(screen), text(first, R.id.podcast_row_state));
        assertEquals(PlaylistStatus.SAVED, Podcast20788_PlaylistManager.getStatus(screen));
    }

    @Test
    public void reopenedWithinADayTheSavedListIsLoaded() {
        leave(open());
        LocalServer.stop();
        int before = events().size();

        Podcast20788 again = open().get();

        assertEquals(TITLES, titles(again));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
    }

    @Test
    public void aListOlderThanADayIsStaleAndExpandedAgain() {
        leave(open());
        File saved = device.app.getFileStreamPath("Podcast20788_playlist.json");
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        int before = events().size();

        open();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Podcast20788 screen = open().get();
        int before = events().size();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitForManager(before);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events().subList(before, events().size()));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void anUnreachableFeedEndsInErrorExpanding() {
        LocalServer.stop();

        Podcast20788 screen = open().get();

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast20788_PlaylistManager.getStatus(screen));
        assertEquals(0, titles(screen).size());
    }

    @Test
    public void tappingAnEpisodeOpensIt() {
        Podcast20788 screen = open().get();

        list(screen).getChildAt(1).performClick();

        Intent next = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Podcast20788_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
    }

    /** Opens the list and lets the playlist manager work until it has saved it or failed. */
    private ActivityController<Podcast20788> open() {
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

    private void waitForManager(int before) {
        assertTrue(device.pumpUntil(() -> {
            List<String> now = events().subList(before, events().size());
            return now.contains("PLAYLIST_SAVED") || now.contains("ERROR ERROR_EXPANDING");
        }));
    }

    /** The manager's broadcasts so far, each as its action's last word and its STATUS extra. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // A copy, as the manager's worker thread adds to the list.
        for (Intent intent : new ArrayList<>(shadowOf(device.app).getBroadcastIntents())) {
            if (intent.getAction() != null && intent.getAction().startsWith(BROADCAST)) {
                String status = intent.getStringExtra("com.gartefen.Watts.PlaylistManager.extra.STATUS");
                events.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }
        return events;
    }

    private static RecyclerView list(Podcast20788 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> titles(Podcast20788 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.podcast_row_title));
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
