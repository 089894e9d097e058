/*
 * Robolectric test of the launcher: the dashboard list has three entries, the first two titled
 * Audio and Podcast, and tapping the first starts Audio174786, which, built from that same intent,
 * shows Audio as its action bar title.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsItsEntriesAndOpensTheTappedOne() throws Exception {
        Activity dashboard = new Device().launch();
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Audio", list.getAdapter().getItem(0));
        assertEquals("Podcast", list.getAdapter().getItem(1));

        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio174786.class.getName(), started.getComponent().getClassName());
        // Built with the intent the tap produced, as the system would start it.
        Audio174786 audio = Robolectric.buildActivity(Audio174786.class, started).setup().get();
        assertEquals("Audio", audio.getActionBar().getTitle());
    }
}
