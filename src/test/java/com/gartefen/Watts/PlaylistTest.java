/*
 * Checks Playlist and AudioItem rules directly, without screens or services: how advance and
 * previous move the current index under each repeat mode, that shuffling keeps the current track
 * and that getCurrentIndex gives a listed position in either order, how playlists and tracks are
 * matched, and how TimeFormat writes a time of an hour or more.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the player rests on: moving on, matching playlists, and time texts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each url also serves as its title, so the tracks differ in both.
     */
    private static Playlist playlist(String id, String... urls) {
        Playlist playlist = new Playlist(id, null);
        for (String url : urls) {
            playlist.items.add(new AudioItem(url, url, null, AudioItem.Source.REMOTE));
        }
        return playlist;
    }

    @Test
    public void theEndOfTheLastTrackMovesOnByRepeatMode() {
        Playlist playlist = playlist("a", "1", "2", "3");
        // Index 2 is the last of three items.
        playlist.setCurrentIndex(2);

        // With the default repeat mode, completing the last track returns false.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual advance wraps to 0 even with one-track repeat.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // Under all-track repeat, previous from index 0 wraps back to the last index.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndBothOrdersPlayTheItemsAsListed() {
        Playlist playlist = playlist("a", "1", "2", "3", "4", "5", "6");
        // -1 means no current track.
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        assertEquals("1", playlist.getCurrentItem().url);
        int shuffledIndex = playlist.getCurrentIndex();

        playlist.order = Playlist.PlaylistOrder.SEQUENTIAL;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // The sequential move goes to the next listed position; a shuffled index of 5, for
        // example, wraps to 0.
        assertEquals((shuffledIndex + 1) % 6, playlist.getCurrentIndex());
    }

    @Test
    public void playlistsMatchByIdAndTracksByUrlAndTitle() {
        Playlist shown = playlist("Audio174786/list", "1", "2");
        Playlist loaded = playlist("Audio174786/list", "2", "1");

        // The same id is enough for isSamePlaylist; sameAs also compares the items, which differ
        // in order here.
        assertTrue(shown.isSamePlaylist(loaded));
        assertFalse(shown.sameAs(loaded));
        assertFalse(shown.isSamePlaylist(null));
        assertFalse(shown.isSamePlaylist(playlist("Podcast20788/list")));

        Parcel parcel = Parcel.obtain();
        shown.getItem(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcelled copy is a new object, so finding it at index 1 shows indexOf matches by
        // url and title.
        AudioItem sent = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(1, loaded.indexOf(sent));
        assertEquals(-1, loaded.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, sent));
        assertNull(loaded.getItem(-1));
    }

    @Test
    public void anHourOrMoreShowsItsHours() {
        // 3723000 ms is 3723 s: 1 h, 2 min, 3 s.
        assertEquals("1:02:03", TimeFormat.formatTime(3723000));
    }
}
