/*
 * Robolectric tests of the audio list's Track info dialog and Share menu item, plus
 * StreamMetadata.parse. Tags come from ShadowMediaMetadataRetriever entries keyed by a DataSource:
 * for an asset it is built from the asset's descriptor and offset, and for a remote track from its
 * LocalServer url. For a live stream, the dialog's station lines come from a status page that
 * LocalServer serves. Each test builds the list with open, finds a row with track and chooses a
 * menu entry with pick, which RingtoneTest also uses; tearDown stops LocalServer after every test.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line dialog texts are compared as lines joined with the platform separator.
     */
    private static final String NL = System.lineSeparator();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The lookups run at once on the calling thread; their results still arrive through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stopping after each test keeps a test that started the server from leaving it running
        // for the next.
        LocalServer.stop();
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyRows() throws Exception {
        int position = track("asset");
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor afd = app.getAssets().openFd(app.getResources().getStringArray(R.array.Audio174786_track_files)[position])) {
            // The key only matches if the app sets its retriever's source from this asset's
            // descriptor, offset and length; the metadata below is then returned for it.
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(open(), position);

        assertEquals(title(position), text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // An asset has no station data, so both shoutcast rows are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOnTwoTracksInARowShowsEachItsOwnTags() {
        int remote = track("remote");
        // Tags for the remote track are keyed by its url on LocalServer; the asset track gets none
        // in this test.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(LocalServer.BASE_URL + "song.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        Audio174786 activity = open();

        Dialog first = trackInfo(activity, track("asset"));
        ((AlertDialog) first).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog second = trackInfo(activity, remote);

        assertEquals(title(remote), text(second, R.id.title_text));
        assertEquals("Remote Artist", text(second, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsStationLinesFromStatusPage() throws Exception {
        // The server is started before the dialog so the status page can be fetched.
        LocalServer.start();
        int position = track("stream");
        Audio174786 activity = open();

        Dialog dialog = trackInfo(activity, position);

        // stubs/www/7.html: 1 listener of 3 unique, online, peak 5, max 32, 128 kbps, "Song Title".
        assertEquals(title(position) + NL + NL + "Song Title", text(dialog, R.id.title_text));
        // The station text is five lines: status, listeners with the unique count, peak, max and
        // bitrate.
        assertEquals(String.join(NL, activity.getString(R.string.metadata_status_online),
                "Listeners: 1 (3 unique)",
                activity.getString(R.string.metadata_peak_listeners, 5),
                activity.getString(R.string.metadata_max_listeners, 32),
                activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
        // With no artist tag added, that row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedStatusPageShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        // With the server down, fetching the status page fails.
        LocalServer.stop();
        int position = track("stream");
        Audio174786 activity = open();

        Dialog dialog = trackInfo(activity, position);
        assertTitleOnly(dialog, position);

        // With the page served now, the url that failed is still not asked again.
        LocalServer.start();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTitleOnly(trackInfo(activity, position), position);
    }

    /**
     * Checks that the title row holds only the track title and that the station row is hidden.
     */
    private static void assertTitleOnly(Dialog dialog, int position) {
        assertEquals(title(position), text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareFromTheLongPressMenuSendsTheTrack() {
        Activity activity = open();
        int position = track("remote");

        pick(activity, position, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to", the title and the track's url, separated by single
        // spaces.
        assertEquals("Listening to " + title(position) + " " + LocalServer.BASE_URL + "song.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStatusPageTitleKeepsItsCommasAndAnyOtherBodyGivesNothing() {
        // The title is the text after the status numbers and keeps its own commas; a body without
        // those numbers, or a bare ICY status line, parses to null.
        assertEquals("Artist - Song, Live", StreamMetadata.parse("<html><body>7,1,9,50,4,64,Artist - Song, Live</body></html>").songTitle());
        assertNull(StreamMetadata.parse("<html><body>no station here</body></html>"));
        assertNull(StreamMetadata.parse("ICY 200 OK"));
    }

    /** Starts the audio list with its services bound, as on a device. */
    static Audio174786 open() {
        // The instance is dropped; only what its constructor sets up is needed.
        new Device();
        return Robolectric.buildActivity(Audio174786.class).setup().get();
    }

    /** The position of the first track of the type in the audio list's arrays. */
    static int track(String type) {
        // indexOf gives -1 when no track has that type.
        return Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.Audio174786_track_types)).indexOf(type);
    }

    private static String title(int position) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio174786_track_titles)[position];
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the track's row and picks "Track info"; returns the dialog that shows. */
    private static Dialog trackInfo(Activity activity, int position) {
        pick(activity, position, R.string.audio_context_menu_track_info);
        // After pick, the latest dialog is the one that the Track info choice opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the track's row and picks the context menu entry with that title. */
    static void pick(Activity activity, int position, int titleId) {
        ListView rows = activity.findViewById(R.id.recycler);
        // getChildAt counts from the first visible row, so the position is shifted by it; the row
        // must be on screen.
        rows.getChildAt(position - rows.getFirstVisiblePosition()).performLongClick();
        // Lets the long press show its context menu dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their shown title; there is no break, so every entry with that
        // title is clicked, and none if no entry matches.
        for (int i = 0; i < menu.getCount(); i++) {
            if (activity.getString(titleId).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // Runs what the chosen entry posted to the main looper before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
