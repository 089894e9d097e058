/*
 * Drives the Audio174786 list screen under Robolectric and checks each tap against the
 * AudioService it plays through and the views it redraws. Every MediaPlayer the code creates is
 * recorded through a shadow create listener, and every track reports a 3000 ms length, so timing
 * checks can move the main looper clock by set amounts and know where playback stands. Tests act
 * only through the private helpers near the end, each of which acts on a view or menu and then
 * calls device.pump() before the assertions read state. The shuffle and repeat modes are also
 * checked across a full teardown and reopen of both the activity and the service.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio list, played through the AudioService as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Built afresh for each test; it hands out the service and is pumped after each interaction.
     */
    private Device device;
    /**
     * Fetched from the device in setUp and fetched again after device.release() in the restart
     * test.
     */
    private AudioService service;
    /**
     * Kept so a test can drive the activity through pause, stop and destroy; open() replaces it
     * along with activity.
     */
    private ActivityController<Audio174786> screen;
    private Audio174786 activity;
    /**
     * One shadow per MediaPlayer created, in creation order: index 0 belongs to the first track
     * played, and the size counts how many players a test caused.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track decodes as a 3 second sound that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each new player's shadow is appended to players, which the data source and player-count
        // checks read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        device = new Device();
        service = device.service(AudioService.class);
        open();
    }

    @Test
    public void theListShowsEveryTrackAndTappingTheSecondPlaysIt() {
        // rowTitles() reads only the laid-out child rows, so every title in the array has to be
        // laid out for this to match.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio174786_track_titles)), rowTitles());

        tapRow(1);
        // With a 3000 ms track, 1000 ms of idle time puts the clock at 0:01 of a 0:03 total, as
        // the checks below expect.
        idleFor(1000);

        assertTrue(service.isPlaying());
        // players.get(0) is the first MediaPlayer created, so its data source is the URL of the
        // row tapped.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/song.mp3"), players.get(0).getDataSource());
        assertEquals("Remote Song", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_current));
        assertEquals("0:03", shown(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Row 1's own state text shows the list marks the playing row, not only the controls.
        assertEquals("Playing", text(list().getChildAt(1), R.id.row_state));
    }

    @Test
    public void pausePlayNextAndPreviousActOnTheServiceAndTheTimeBlinksWhilePaused() {
        // Play on a list where no track has been chosen plays the first.
        click(R.id.play);
        assertEquals("Intro", shown(R.id.track_title));
        View time = activity.findViewById(R.id.time_current);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current-time view toggles its visibility every 500 ms: hidden after the
        // first 500, shown again after the next.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Next from track 0 lands on index 1 and prev brings it back to 0, with the shown title
        // following each move.
        click(R.id.next);
        assertEquals(1, service.trackIndex);
        assertEquals("Remote Song", shown(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, service.trackIndex);
        assertEquals("Intro", shown(R.id.track_title));
    }

    @Test
    public void theEndOfATrackMovesOnAndOneTrackRepeatsIt() {
        tapRow(0);
        // 3000 ms is the whole track, so it completes and playback moves on to index 1 while still
        // playing.
        idleFor(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);

        // One click on the repeat indicator turns on one-track repeat; the toast test shows its
        // first step is 'Repeating current song'.
        click(R.id.indicator_repeat);
        idleFor(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        // Three players: one for track 0, one for track 1, and one more when track 1 repeated, so
        // each start creates a new MediaPlayer.
        assertEquals(3, players.size());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        click(R.id.pause);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Laid out first, since touch() places its event by the bar's width and height.
        Device.layOut(activity);

        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);

        // The middle of a 3000 ms bar is near 1500, and the check accepts any value strictly
        // between 1000 and 2000 rather than an exact one.
        assertTrue(bar.getProgress() > 1000 && bar.getProgress() < 2000);
        // The seek reaches the service: its position equals the bar's progress, and the time text
        // is that progress formatted.
        assertEquals(bar.getProgress(), service.getPosition());
        assertEquals(TimeFormat.formatTime(bar.getProgress()), shown(R.id.time_current));
    }

    /**
     * Shuffle toggles on each click; repeat steps through off, current song and all songs, and the
     * click after all songs turns it off again.
     */
    @Test
    public void theIndicatorsCycleWithTheirToastsAndSurviveARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // A full teardown: the activity is destroyed, the device released and the service fetched
        // anew before reopening, so the modes checked next must come back from what the code
        // stored.
        screen.pause().stop().destroy();
        device.release();
        service = device.service(AudioService.class);
        open();

        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowsShownAreTheOrderThatTapsAndNextPlayAfterShuffleOnAndOff() {
        // Any rotation of the listed order is a contiguous run within the list written twice,
        // which indexOfSubList finds.
        List<String> listedTwice = rowTitles();
        listedTwice.addAll(rowTitles());
        click(R.id.indicator_shuffle);
        // Shuffled again while the rows show the listed order or a rotation of it, which a walk
        // in the listed order would follow too.
        for (int i = 0; i < 50 && Collections.indexOfSubList(listedTwice, rowTitles()) >= 0; i++) {
            // At most 50 reshuffles through the menu item; the loop stops as soon as the shown
            // rows are no rotation of the listed order.
            menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        }
        List<String> shuffled = rowTitles();
        // Tapping each of the first two shown rows plays the title in that row, so taps follow the
        // shuffled display.
        for (int row = 0; row < 2; row++) {
            tapRow(row);
            assertEquals(shuffled.get(row), shown(R.id.track_title));
        }

        // With shuffle off, next after row 0 plays whatever row 1 shows.
        click(R.id.indicator_shuffle);
        tapRow(0);
        click(R.id.next);
        assertEquals(rowTitles().get(1), shown(R.id.track_title));
    }

    @Test
    public void theIndicatorsColourTellsOnFromOff() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Filters read before any click stand for the off states.
        ColorFilter sequential = shuffle.getColorFilter();
        ColorFilter repeatOff = repeat.getColorFilter();

        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);

        assertNotEquals(sequential, shuffle.getColorFilter());
        assertNotEquals(repeatOff, repeat.getColorFilter());
    }

    @Test
    public void theOptionsMenuSharesSetsModesFindsNoCurrentTrackAndStops() {
        tapRow(1);
        Menu menu = menu();
        // The audio list's options menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));

        menu.performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text is 'Listening to', the title and the URL, joined by spaces.
        assertEquals("Listening to Remote Song http://127.0.0.1:8089/song.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.stop, 0);
        device.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Builds the activity through its lifecycle up to visible and then pumps; the restart test
     * calls it again after a teardown.
     */
    private void open() {
        screen = Robolectric.buildActivity(Audio174786.class).setup();
        activity = screen.get();
        device.pump();
    }

    /**
     * The options menu is the framework Toolbar's menu, so menu tests call its items directly
     * without opening it.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Lays the activity out first so the RecyclerView has child rows to read or tap.
     */
    private RecyclerView list() {
        Device.layOut(activity);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Titles of the laid-out rows in display order, in a new list each call, so callers may add to
     * it.
     */
    private List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /** Touches the seek bar at the middle of its track. */
    private void touch(SeekBar bar, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the same time and the bar's centre point, given in the bar's own
        // coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(event);
        // The event came from the pool, so it is recycled once dispatched and not used after.
        event.recycle();
        device.pump();
    }

    /**
     * Position indexes the laid-out children, not the adapter.
     */
    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        device.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.pump();
    }

    /**
     * Moves the main looper's clock forward by ms, running what falls due, then pumps the device.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.pump();
    }

    /**
     * Looks the id up from the window's root view, so it finds views anywhere on screen.
     */
    private String shown(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if it is
     * absent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
