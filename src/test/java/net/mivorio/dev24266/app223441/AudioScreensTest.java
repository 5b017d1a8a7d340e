/*
 * Opens the Audio22211 and Audio26182 screens through the shared fixture and checks where their
 * behaviour differs. Each test calls open(), which also runs the service host, and then drives a
 * row, the context menu or the share menu item. It then reads the screen's views, the AudioService
 * taken from the host, the latest toast or dialog, or the started share intent. page() decides
 * what the loopback server returns for each path. share() sets tags on the first track before
 * sharing, so the two screens' share formats can be compared on the same values.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Where the Audio22211 and Audio26182 screens take their own paths: their names, track-info failures and share text. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest extends AudioScreenFixture {
  /**
   * An RSS feed with one item whose enclosure is an mp3 URL; it is served for .xml paths, so a
   * feed row can be expanded into a track.
   */
  private static final String FEED = "<rss><channel><title>Show</title><item><title>Episode 1</title>"
      + "<enclosure url=\"http://files.example.com/audio/ep1.mp3\"/></item></channel></rss>";

  // Every stream's status page is missing; the feed and the files are served.
  @Override
  String page(String path) {
    // Paths ending in .xml get the feed, and paths ending in 7.html get null, which the fixture
    // turns into a 404. Anything else gets the body "audio".
    return path.endsWith(".xml") ? FEED : path.endsWith("7.html") ? null : "audio";
  }

  /** Makes the first track, with tags, the current one of the list the screen and its service share, and shares it. */
  private String share() throws Exception {
    // The tags are set on the adapter's item object, and the service's playlist is then pointed at
    // index 0. The share action therefore builds its text from these values, and that text is read
    // back from the started activity's EXTRA_TEXT.
    AudioItem item = (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0);
    item.album = "Live";
    item.artist = "Band";
    item.year = "2001";
    host.get(AudioService.class).getPlaylist().setCurrentIndex(0);
    shadowOf(screen).clickMenuItem(R.id.share);
    return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void audio22211ListsItsTracksAndPlaysATappedOneThenTheNext() throws Exception {
    open(Audio22211.class, null);
    assertEquals(2, list().getAdapter().getItemCount());
    list().findViewHolderForAdapterPosition(0).itemView.performClick();
    host.run();
    AudioService service = host.get(AudioService.class);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    // The fixture's media info gives every source 200000 ms, which is 200 s and so shows as 3:20.
    assertEquals("3:20", text(screen.getWindow().getDecorView(), R.id.time_total));
    screen.findViewById(R.id.next).performClick();
    host.run();
    assertEquals("Night radio", service.getCurrentItem().title);
  }

  @Test
  public void audio22211ToastsAnErrorWhenAStreamsStatusPageFails() throws Exception {
    open(Audio22211.class, null);
    // Row 1's track-info request reaches a status page that returns 404, which leads to the error
    // toast.
    select(1, R.string.audio_context_menu_track_info);
    assertEquals(screen.getString(R.string.error_getting_track_information), ShadowToast.getTextOfLatestToast());
    // The wait dialog is the only one: no info dialog follows the error.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void audio22211SharesTitleAlbumArtistYear() throws Exception {
    open(Audio22211.class, null);
    assertEquals("Listening to Tone (Live, Band, 2001)", share());
  }

  @Test
  public void audio26182PlaysTheTrackItsStartAsksForOnceTheFeedIsExpanded() throws Exception {
    // AutoPlayTrack 3 asks for the fourth row. That row exists only once the feed's one item has
    // been added, which brings the count to 4 and makes Episode 1 the playing track.
    open(Audio26182.class, new Intent(app, Audio26182.class).putExtra("AutoPlayTrack", 3));
    assertEquals(4, list().getAdapter().getItemCount());
    AudioService service = host.get(AudioService.class);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Episode 1", service.getCurrentItem().title);
    assertEquals("Episode 1", text(screen.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void audio26182ShowsAStreamsOwnTitleAndDescriptionWhenItsStatusPageFails() throws Exception {
    open(Audio26182.class, null);
    // Unlike Audio22211, this screen answers the failed status page with an info dialog filled
    // from the row's own title and description, and it hides the shoutcast line.
    select(2, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Jazz radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
    assertEquals("The jazz station's live stream", text(dialog.getWindow().getDecorView(), R.id.description_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void audio26182SharesTitleArtistAlbumYear() throws Exception {
    open(Audio26182.class, null);
    // The tags are the same as in the Audio22211 case, but this screen puts the artist before the
    // album, and its first track is Chime.
    assertEquals("Listening to Chime (Band, Live, 2001)", share());
  }
}
