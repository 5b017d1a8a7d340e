package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Where the Audio22211 and Audio26182 screens take their own paths: their names, track-info failures and share text. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
  private static final String FEED = "<rss><channel><title>Show</title><item><title>Episode 1</title>"
      + "<enclosure url=\"http://files.example.com/audio/ep1.mp3\"/></item></channel></rss>";

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private ServiceHost host;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  @Before
  public void setUp() throws Exception {
    // Every stream's status page is missing; the feed and the files are served.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = (path.endsWith(".xml") ? FEED : "audio").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(path.endsWith("7.html") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The resources name hosts; the proxy setting points them at this machine's server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    AudioCacheService.registerCache("audio_cache.dat", null);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host = new ServiceHost(app);
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  private void open(Class<? extends Activity> type, Intent intent) throws Exception {
    controller = Robolectric.buildActivity(type, intent).setup();
    screen = controller.get();
    host.run();
  }

  private RecyclerView list() {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);
    return recycler;
  }

  private String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Long-presses a row and picks "Track info" from the menu its adapter and screen build. */
  private void trackInfo(int index) throws Exception {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
        screen.onContextItemSelected(item);
      }
    }
    host.run();
  }

  /** Makes the first track, with tags, the current one of the list the screen and its service share, and shares it. */
  private String share() throws Exception {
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
    assertEquals("3:20", text(screen.getWindow().getDecorView(), R.id.time_total));
    screen.findViewById(R.id.next).performClick();
    host.run();
    assertEquals("Night radio", service.getCurrentItem().title);
  }

  @Test
  public void audio22211ToastsAnErrorWhenAStreamsStatusPageFails() throws Exception {
    open(Audio22211.class, null);
    trackInfo(1);
    assertEquals(screen.getString(R.string.error_getting_track_information), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void audio22211SharesTitleAlbumArtistYear() throws Exception {
    open(Audio22211.class, null);
    assertEquals("Listening to Tone (Live, Band, 2001)", share());
  }

  @Test
  public void audio26182PlaysTheTrackItsStartAsksForOnceTheFeedIsExpanded() throws Exception {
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
    trackInfo(2);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Jazz radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
    assertEquals("The jazz station's live stream", text(dialog.getWindow().getDecorView(), R.id.description_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void audio26182SharesTitleArtistAlbumYear() throws Exception {
    open(Audio26182.class, null);
    assertEquals("Listening to Chime (Band, Live, 2001)", share());
  }
}
