/*
 * Drives the Audio playlist manager services through their LOAD, EXPAND, SAVE and CANCEL intents,
 * and reads the results from local broadcasts and the managers' shared playlist slot. A loopback
 * HTTP server, reached through the JVM's http proxy settings, answers every feed request with a
 * two-item RSS feed. Two latches let a test see that request arrive and hold the reply back. A
 * receiver collects broadcasts into a list, and next() idles the main looper until one arrives, so
 * each step asserts on broadcasts in the order they came. Saved files are rewritten with a chosen
 * timestamp to test the max-age rule.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The managers' jobs, started by the intents the screens send; feeds come from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; this
   * prefix belongs to the Audio22206 manager.
   */
  private static final String PREFIX = "net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.";
  /**
   * Extra keys carry no screen name, so the last test uses the same keys for every manager.
   */
  private static final String EXTRA = "net.mivorio.dev24266.app223441.PlaylistManager.extra.";
  private static final String FILE = "Audio22206_playlist.json";
  /**
   * Two items: the first has a description and the second has none; both have mp3 enclosures on a
   * host that the proxy setting sends to this server.
   */
  private static final String FEED = "<rss><channel><title>Show</title>"
      + "<item><title>One</title><description>First</description><enclosure url=\"http://podcast.example.com/1.mp3\"/></item>"
      + "<item><title>Two</title><enclosure url=\"http://podcast.example.com/2.mp3\"/></item>"
      + "</channel></rss>";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private HttpServer server;
  /**
   * Every feed request counts this down, so a test can wait until the manager has asked for the
   * feed.
   */
  private CountDownLatch feedAsked = new CountDownLatch(1);
  /**
   * A count of zero lets the server reply at once; the cancel test swaps in a latch of one to hold
   * the reply until it is counted down.
   */
  private CountDownLatch feedRelease = new CountDownLatch(0);

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One handler on "/" serves the feed for any path, and waits at most 10 seconds on feedRelease
    // before it replies.
    server.createContext("/", exchange -> {
      feedAsked.countDown();
      try {
        feedRelease.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // The content length is the UTF-8 byte count, not the string length.
      byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The resources name hosts; the JVM's proxy setting points them at this machine's server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // An intent matches a filter only if each of its categories is in the filter, so adding
    // CATEGORY_DEFAULT lets broadcasts that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    // Clearing the proxy properties keeps later tests in the same JVM from routing HTTP to a
    // stopped server.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  private static Audio22206_PlaylistManager start(Intent intent) {
    // Creates a new service instance and delivers the intent with start id 1; the instance is
    // returned so a test can send it more commands.
    return Robolectric.buildService(Audio22206_PlaylistManager.class, intent).create().startCommand(0, 1).get();
  }

  private Intent load(String filename, long maxAge) {
    Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio22206_PlaylistManager.class);
    // The max age is in milliseconds; the tests use 0 to turn the age check off.
    return intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /** The EXPAND a screen sends, after putting its shell in the manager's slot. */
  private Intent expand() {
    Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
    shell.name = "Audio22206/playlist_3";
    // The manager expands the playlist it finds in this slot, so the slot is set before the intent
    // is started.
    Audio22206_PlaylistManager.setSharedPlaylist(shell.build());
    return new Intent(PREFIX + "action.EXPAND", null, app, Audio22206_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio22206_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio22206_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio22206_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio22206_track_types)
        .putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent save(String filename) {
    return new Intent(PREFIX + "action.SAVE", null, app, Audio22206_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
  }

  /** Waits, idling the main looper that delivers local broadcasts, for the next one. */
  private Intent next() throws InterruptedException {
    // Polls for up to 10 seconds, sleeping 5 ms between rounds so that work running off the main
    // thread can progress.
    long end = System.currentTimeMillis() + 10000;
    while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    // Fails with "no broadcast" once the deadline passes; otherwise broadcasts are taken oldest
    // first.
    assertFalse("no broadcast", broadcasts.isEmpty());
    return broadcasts.remove(0);
  }

  private void assertBroadcast(String name, String status) throws InterruptedException {
    Intent intent = next();
    assertEquals(PREFIX + "broadcast." + name, intent.getAction());
    // A null status checks that the broadcast carries no STATUS extra.
    assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
  }

  /** Saves a playlist as the given manager's loader does, then sets its save time. */
  private void saveWithTime(Playlist playlist, long timestamp) throws Exception {
    // The loader writes the JSON file, which is then read back and rewritten with only its
    // timestamp key replaced.
    new Playlist.PlaylistLoader(playlist).save(app, FILE);
    File file = app.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private static Playlist twoTracks() {
    // One asset track and one live stream, under the same id that the expanded playlist uses.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio22206/playlist_3", "Tracks");
    return expander.expand(new String[] {"a.mp3", "http://radio.example.com/live"}, new String[] {"A", "Live"},
        new String[] {"", ""}, new String[] {"ASSET", "STREAM"}).build();
  }

  @Test
  public void notFoundThenExpandSaveAndLoadGiveBackTheSamePlaylist() throws Exception {
    // With no saved file yet, even a day-long max age gives NOT_FOUND.
    start(load(FILE, 86400000L));
    assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

    start(expand());
    Intent expanded = next();
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
    assertEquals("Audio22206/playlist_3", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    // Saving after expanding sends a second broadcast, whose FILENAME extra names the saved file.
    assertEquals(FILE, next().getStringExtra(EXTRA + "FILENAME"));
    Playlist playlist = Audio22206_PlaylistManager.getSharedPlaylist();
    // The expansion gives four items; the checks below find a live stream at index 1 and the
    // feed's two entries at 2 and 3.
    assertEquals(4, playlist.size());
    // Repeat mode, current index and shuffle order are changed after expanding, so the save and
    // reload below must carry each of them.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals("http://podcast.example.com/2.mp3", playlist.getItem(3).uri);
    assertEquals("First", playlist.getItem(2).description);
    assertTrue(playlist.getItem(1).type.isLiveStream());
    playlist.setCurrentIndex(2);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    start(save(FILE));
    assertBroadcast("PLAYLIST_SAVED", null);

    // Emptying the slot means the loaded playlist can only come from the file.
    Audio22206_PlaylistManager.setSharedPlaylist(null);
    start(load(FILE, 86400000L));
    Intent loaded = next();
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
    assertEquals("Audio22206/playlist_3", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, Audio22206_PlaylistManager.readStatus(app));
    Playlist back = Audio22206_PlaylistManager.getSharedPlaylist();
    assertTrue(back.isSameAs(playlist) && back.hasSameOrder(playlist));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
    assertEquals(2, back.getCurrentIndex());
    assertEquals(playlist.size(), back.size());
    for (int i = 0; i < back.size(); i++) {
      AudioItem item = back.getItem(i);
      assertTrue(item.isSameAs(playlist.getItem(i)));
      assertEquals(playlist.getItem(i).title, item.title);
      assertEquals(playlist.getItem(i).album, item.album);
    }
    // This compares identity, not equality: the manager hands the very playlist it loaded to
    // AudioService.
    assertTrue(AudioService.loadedPlaylist == back);
  }

  @Test
  public void loadTakesAFileOnlyWhileItsAgeIsWithinTheMaxAge() throws Exception {
    long hour = 3600000L;
    // The file was saved an hour ago: a two-hour max age accepts it, and a max age of 3,540,000 ms
    // (an hour less a minute) rejects it as STALE.
    saveWithTime(twoTracks(), System.currentTimeMillis() - hour);
    start(load(FILE, 2 * hour));
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", next().getAction());
    start(load(FILE, hour - 60000));
    assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    // A save time after now is stale too, unless a max age of 0 turns the check off.
    saveWithTime(twoTracks(), System.currentTimeMillis() + hour);
    start(load(FILE, 24 * hour));
    assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    start(load(FILE, 0));
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", next().getAction());
    // An empty file name fails as ERROR_LOADING, not NOT_FOUND.
    start(load("", 0));
    assertBroadcast("ERROR", "ERROR_LOADING");
  }

  @Test
  public void saveAndExpandNeedAPlaylistAndSaveAName() throws Exception {
    // With no shared playlist, both SAVE and an EXPAND without extras report errors; a SAVE with
    // an empty name fails too, and no file is written at FILE.
    Audio22206_PlaylistManager.setSharedPlaylist(null);
    start(save(FILE));
    assertBroadcast("ERROR", "ERROR_SAVING");
    start(new Intent(PREFIX + "action.EXPAND", null, app, Audio22206_PlaylistManager.class));
    assertBroadcast("ERROR", "ERROR_EXPANDING");
    Audio22206_PlaylistManager.setSharedPlaylist(twoTracks());
    start(save(""));
    assertBroadcast("ERROR", "ERROR_SAVING");
    assertFalse(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void cancelStopsAnExpansionAndLaterLoads() throws Exception {
    // Holding the feed reply keeps the expansion running while its state is checked and CANCEL is
    // sent.
    feedRelease = new CountDownLatch(1);
    Audio22206_PlaylistManager manager = start(expand());
    assertTrue(feedAsked.await(10, TimeUnit.SECONDS));
    assertTrue(Audio22206_PlaylistManager.isExpanding(app));
    assertTrue(Audio22206_PlaylistManager.isLoadingOrExpanding(app));
    assertTrue(Audio22206_PlaylistManager.isSavingOrExpanding(app));
    // CANCEL goes to the same instance, with the next start id, while the expansion waits on the
    // server.
    manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio22206_PlaylistManager.class), 0, 2);
    // The reply is released only after the cancel, so the expansion finishes into the cancelled
    // path.
    feedRelease.countDown();
    assertBroadcast("ERROR", "CANCELLED_EXPANDING");
    assertFalse(Audio22206_PlaylistManager.isLoadingOrExpanding(app));
    assertFalse(Audio22206_PlaylistManager.isSavingOrExpanding(app));
    // The cancelled expansion leaves the shared playlist with no items.
    assertEquals(0, Audio22206_PlaylistManager.getSharedPlaylist().size());

    saveWithTime(twoTracks(), System.currentTimeMillis());
    // The test expects this same instance to cancel a later LOAD as well, even with the age check
    // off.
    manager.onStartCommand(load(FILE, 0), 0, 3);
    assertBroadcast("ERROR", "CANCELLED_LOADING");
  }

  /** The expanding managers hand the screen's shuffle mode on, so a refreshed list plays in the order the screen shows. */
  @Test
  public void anExpansionKeepsTheShellsShuffleMode() throws Exception {
    Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander("Audio22206/playlist_3", null);
    shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // expand() puts its own shell in the slot, so the shuffled shell is set after it, just before
    // the start.
    Intent expand = expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
    Audio22206_PlaylistManager.setSharedPlaylist(shell.build());
    start(expand);
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", next().getAction());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio22206_PlaylistManager.getSharedPlaylist().shuffleMode);

    IntentFilter filter = new IntentFilter(Audio26182_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    Audio26182_PlaylistManager.setSharedPlaylist(shell.build());
    // A copy of the same intent, given the other manager's action and class, reuses the shared
    // extra keys.
    Robolectric.buildService(Audio26182_PlaylistManager.class,
        new Intent(expand).setAction(Audio26182_PlaylistManager.ACTION_EXPAND).setClass(app, Audio26182_PlaylistManager.class)).create().startCommand(0, 1);
    assertEquals(Audio26182_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, next().getAction());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio26182_PlaylistManager.getSharedPlaylist().shuffleMode);
  }

  @Test
  public void anUnreachableFeedAddsNoItems() {
    // With the server stopped, the proxy setting points at a closed port and the feed fails, so
    // only the FILE entry remains.
    server.stop(0);
    Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
        new String[] {"http://podcast.example.com/feed.xml", "http://media.example.com/a.mp3"}, new String[] {"Feed", "A"},
        new String[] {"", ""}, new String[] {"PODCAST", "FILE"}).build();
    assertEquals(1, playlist.size());
    assertTrue(playlist.getItem(0).isDownloadable());
  }

  /**
   * Each manager loads a saved playlist, hands the list it expands from it to the audio service,
   * and tells a file it can't read as an error, not as still loading.
   */
  @Test
  public void everyManagerLoadsAndExpandsASavedPlaylist() throws Exception {
    // Each screen's manager uses its own action prefix, so a filter for its three broadcasts is
    // added on each pass.
    for (String screen : new String[] {"22204", "22206", "22209", "22210", "22211", "22212", "26182", "26183"}) {
      String prefix = "net.mivorio.dev24266.app223441.Audio" + screen + ".PlaylistManager.";
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
      // Resetting this lets the not-null check below prove that this manager handed its playlist
      // to AudioService.
      AudioService.loadedPlaylist = null;
      saveWithTime(twoTracks(), System.currentTimeMillis());
      Class<?> manager = Class.forName("net.mivorio.dev24266.app223441.Audio" + screen + "_PlaylistManager");
      Intent intent = new Intent(prefix + "action.LOAD", null, app, manager)
          .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
      // asSubclass turns the loaded class into a Service type that buildService accepts.
      Robolectric.buildService(manager.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
      Intent loaded = next();
      assertEquals(screen, prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
      assertEquals("Audio22206/playlist_3", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertNotNull(AudioService.loadedPlaylist);
      broadcasts.clear();

      Robolectric.buildService(manager.asSubclass(android.app.Service.class),
          new Intent(expand()).setAction(prefix + "action.EXPAND").setClass(app, manager)
              .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)).create().startCommand(0, 1);
      assertEquals(screen, prefix + "broadcast.PLAYLIST_EXPANDED", next().getAction());
      // Four items reaching AudioService show that the expanded playlist, not the two-track file,
      // was handed over.
      assertEquals(screen, 4, AudioService.loadedPlaylist.size());
      broadcasts.clear();

      // An empty JSON object replaces the saved file; the test expects NOT_LOADED with
      // ERROR_LOADING.
      try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
        out.write("{}".getBytes(StandardCharsets.UTF_8));
      }
      Robolectric.buildService(manager.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
      Intent notLoaded = next();
      assertEquals(screen, prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
      assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
      broadcasts.clear();
    }
  }
}
