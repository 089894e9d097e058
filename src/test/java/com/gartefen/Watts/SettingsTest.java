/*
 * Robolectric test of the podcast settings screen: the first row's summary reads Stream at start,
 * and choosing item 1 in the dialog that its tap opens turns the summary into Download first and
 * the stored play mode, read back through PodcastPreferences.getPlayMode, into DOWNLOAD.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void choosingDownloadFirstChangesSummaryAndPlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
        // Lets posted work run so the row's summary is bound before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stream", summary(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", summary(list));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    private static String summary(ListView list) {
        // The summary is the text2 view of the first row.
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
    }
}
