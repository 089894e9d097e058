/*
 * Opens the about screen from the dashboard's toolbar menu, then checks its title and version line
 * and that the Up button finishes it.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutOpensFromTheOptionsMenuAndUpClosesIt() {
        Dashboard000 dashboard = Robolectric.buildActivity(Dashboard000.class).setup().get();
        // Runs the work queued on the main thread before the toolbar is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.about, 0));

        // The menu action only records the intent, so the about screen is built from that intent
        // the way the system would start it.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("About Watts", about.getActionBar().getTitle());
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        // Home is the Up button.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
