/*
 * Tests Playlist and AudioItem directly, without services. A fixed three-track playlist built from
 * parallel arrays checks how advance and previous move the cursor under each repeat and shuffle
 * mode. The same list checks how playlists and items are compared and looked up. An RSS file from
 * the stubs folder checks feed parsing. A feed that cannot be fetched, or an unknown track type,
 * checks that build returns null.
 */
package com.mivorio.dev341420.app419900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Only one description is given for three tracks, so only the first track gets one; the
     * lower-case "local_file" still yields a local file.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Audio112282/playlist_9", "Songs").expand(
                new String[] {"intro.mp3", "/sdcard/Music/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"a"},
                new String[] {"ASSET", "local_file", "REMOTE_FILE"}).build();
    }

    @Test
    public void plainEntriesStepWithRepeatAndShuffleModes() {
        Playlist list = threeTracks();
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(1).isLocalFile());
        assertTrue(list.getItem(2).isRemote());
        assertEquals("a", list.getItem(0).description);
        assertEquals("Audio112282/playlist_9", list.folder);

        // OFF: no track is current at first; the ends stop the cursor.
        assertEquals(-1, list.getCurrentIndex());
        // Starting from -1, three steps reach index 2; with repeat OFF, MANUAL and AUTOMATIC steps
        // move alike.
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // At the last track with repeat OFF, advance returns false and the cursor stays at 2.
        assertFalse(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(list.isCurrentIndex(2));
        assertTrue(list.previous());
        assertTrue(list.previous());
        // previous stops at index 0 the same way.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        // ALL_TRACKS goes round both ways; ONE_TRACK repeats a track that ended, but the user moves on.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index 2, and advance from 2 wraps
        // back to 0.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an AUTOMATIC advance stays at 0 while a MANUAL one moves on to 1.
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // SHUFFLE plays every other track once, starting after the current one, then stops (OFF).
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffle() the loop checks that each index comes up only once; the count of 3 shows
        // every track is visited before advance returns false.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertTrue(list.previous());
        assertTrue(list.isValidIndex(list.getCurrentIndex()));
        assertFalse(list.isValidIndex(3));
        // Indexes out of range give null instead of an exception.
        assertNull(list.getItem(-1));
    }

    @Test
    public void sameListsItemsAndIndexes() {
        Playlist list = threeTracks();
        Playlist reloaded = threeTracks();
        // Two lists built apart with the same folder key count as the same playlist, yet are not
        // equal objects.
        assertTrue(list.isSamePlaylist(reloaded));
        assertFalse(list.equals(reloaded));
        // A different folder key makes another playlist; null titles and descriptions are
        // accepted.
        assertFalse(list.isSamePlaylist(new Playlist.PlaylistExpander("Podcast21921/podcast_playlist_12", null)
                .expand(new String[0], null, null, new String[0]).build()));

        AudioItem playing = reloaded.getItem(2);
        // indexOf finds an item of another list by its content, so after a title change it no
        // longer matches, while indexOfUri still finds it by URL.
        assertEquals(2, list.indexOf(playing));
        assertTrue(AudioItem.areSame(list.getItem(2), playing));
        playing.title = "C (remastered)";
        assertEquals(-1, list.indexOf(playing));
        assertEquals(2, list.indexOfUri(playing.url));
        assertEquals(-1, list.indexOfUri("http://localhost/other.mp3"));
        // Two nulls count as the same, and a real item differs from AudioItem.empty().
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(list.getItem(0), AudioItem.empty()));
    }

    @Test
    public void readsARealRssFeedAndFailsOnBadEntries() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast21922/podcast_playlist_13", null);
        // The path is relative to the directory the tests run from.
        InputStream in = new FileInputStream("stubs/server/feeds/podcast21922.xml");
        expander.readFeed(in);
        in.close();
        // Episodes come newest first, each with the channel title as album.
        Playlist feed = expander.build();
        assertEquals("Slow Science", feed.name);
        assertEquals("Lena Ortiz", feed.author);
        assertEquals("http://localhost:48219/images/podcast21922.png", feed.imageUrl);
        assertEquals("http://localhost:48219/shows/podcast21922", feed.link);
        assertEquals(3, feed.size());
        for (int i = 0; i < 3; i++) {
            AudioItem episode = feed.getItem(i);
            assertEquals("Episode " + (3 - i), episode.title);
            assertEquals(2, episode.duration);
            assertEquals("Slow Science", episode.album);
            assertTrue(episode.isRemote());
        }
        assertEquals("Episode 3 of Slow Science: tea & toast.", feed.getItem(0).description);
        // An episode with its own author uses it; one without takes the channel author.
        assertEquals("Guest: Sam Lee", feed.getItem(1).artist);
        assertEquals("Lena Ortiz", feed.getItem(2).artist);
        // The date string is kept exactly as the feed gives it.
        assertEquals("Mon, 30 Nov 2026 06:00:00 +0000", feed.getItem(1).date);
        assertEquals("http://localhost:48219/audio/tone_c.wav", feed.getItem(2).url);

        // A feed that cannot be had, or an unknown track type, gives no playlist (ERROR_EXPANDING).
        FeedServer.start();
        try {
            assertNull(new Playlist.PlaylistExpander("x", null).expand(new String[] {FeedServer.baseUrl() + "/feeds/gone.xml"},
                    null, null, new String[] {"PODCAST_FEED"}).build());
        } finally {
            FeedServer.stop();
        }
        // An unknown type name also makes build return null, without any network use.
        assertNull(new Playlist.PlaylistExpander("x", null).expand(new String[] {"a.mp3"}, null, null,
                new String[] {"VINYL"}).build());
    }
}
