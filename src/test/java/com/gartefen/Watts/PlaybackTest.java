package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio list played through the AudioService, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private AudioService service;
    private Audio174786 activity;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track decodes as a 3 second sound that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartefen.Watts.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        activity = Robolectric.buildActivity(Audio174786.class).setup().get();
        deliver();
    }

    @Test
    public void tappingTheSecondTrackPlaysIt() {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(service.getPlaylist().getItem(1).title, service.getTrackTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) list().getChildAt(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void pauseNextAndPreviousDriveTheService() {
        tapRow(0);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);

        click(R.id.prev);
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void theEndOfATrackMovesOnAndOneTrackRepeatsIt() {
        tapRow(0);
        idleFor(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);

        click(R.id.indicator_repeat);
        idleFor(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(3, players.size());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    /** Hands the intents the app sent to the AudioService over to it, as the system would. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
