/*
 * Builds playlists of plain file tracks and checks how next() and previous() move the current
 * index at the list's ends under each repeat mode. It also checks that shuffled play visits every
 * item once.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The play order rules that next() and previous() follow. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
    String[] files = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++) {
      // Each URL is unique, and the same array serves as titles and descriptions.
      files[i] = "http://media.example.com/" + i + ".mp3";
      types[i] = "FILE";
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
    expander.repeatMode = repeatMode;
    return expander.expand(files, files, files, types).build();
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
    Playlist off = tracks(3, Playlist.RepeatMode.OFF);
    off.setCurrentIndex(2);
    // With repeat OFF, next from the last track returns false and leaves the index unchanged;
    // previous from the first track stays at 0.
    assertFalse(off.next(Playlist.AddReason.COMPLETED));
    assertEquals(2, off.getCurrentIndex());
    off.setCurrentIndex(0);
    off.previous();
    assertEquals(0, off.getCurrentIndex());

    Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
    one.setCurrentIndex(2);
    // ONE_TRACK repeats the current track when it completed, but refuses a manual next at the end.
    assertTrue(one.next(Playlist.AddReason.COMPLETED));
    assertEquals(2, one.getCurrentIndex());
    assertFalse(one.next(Playlist.AddReason.MANUAL));
    one.setCurrentIndex(0);
    one.previous();
    assertEquals(0, one.getCurrentIndex());

    Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
    all.setCurrentIndex(2);
    // ALL_TRACKS wraps: index 2 goes to 0 on next, and back to 2 on previous.
    assertTrue(all.next(Playlist.AddReason.COMPLETED));
    assertEquals(0, all.getCurrentIndex());
    all.previous();
    assertEquals(2, all.getCurrentIndex());
  }

  @Test
  public void shuffledPlayKeepsEveryItemOnce() {
    Playlist playlist = tracks(20, Playlist.RepeatMode.OFF);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    // Each successful next adds its index; Set.add returns false for a repeat, which fails the
    // test, and twenty adds show all 20 items were reached.
    while (playlist.next(Playlist.AddReason.COMPLETED)) {
      assertTrue(played.add(playlist.getCurrentIndex()));
    }
    assertEquals(20, played.size());
    assertEquals(20, playlist.size());
  }
}
