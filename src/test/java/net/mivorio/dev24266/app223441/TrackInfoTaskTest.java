/*
 * Checks the AsyncTask lookups for track details: RemoteInfoTask reading a stream server's
 * comma-separated status page, and AssetInfoTask and LocalInfoTask reading tags through
 * MediaMetadataRetriever. Background work runs on one thread owned by the test. settle() waits for
 * that work and then runs the main-thread callbacks, so each listener call lands in heard in
 * submission order. A loopback HTTP server supplies the status pages, with latches to see the
 * request arrive and to hold its answer. Metadata comes from Robolectric's metadata retriever
 * shadow, keyed by data source.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

  /**
   * With a single thread, tasks run one at a time in the order they were executed, which settle()
   * relies on.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Collects error strings, TrackInfo and TrackMetadata objects alike, in arrival order.
   */
  private final List<Object> heard = new ArrayList<>();
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * This latch is counted down before each test, so a server given it answers at once.
   */
  private final CountDownLatch answer = new CountDownLatch(1);
  private HttpServer server;

  private final RemoteInfoTask.TrackInfoListener remoteListener = new RemoteInfoTask.TrackInfoListener() {
    @Override
    public void onError(String url, int code) {
      // An error is recorded as the URL, a space and the code, such as the missing page's URL
      // followed by " 404".
      heard.add(url + " " + code);
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
      heard.add(info);
    }
  };

  private final MetadataListener metadataListener = new MetadataListener() {
    @Override
    public void onMetadata(TrackMetadata metadata) {
      heard.add(metadata);
    }
  };

  @Before
  public void runTasksOnOneThread() {
    // Replaces the executor that AsyncTask uses under Robolectric with the single thread above.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    answer.countDown();
  }

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
    executor.shutdownNow();
  }

  /** Serves page at /7.html on loopback; returns the URL of a stream on that server. */
  private String serve(final int code, final String page, final CountDownLatch answer) throws IOException {
    // Port 0 picks a free port; each call overwrites the server field, so stop() stops only the
    // last server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The returned URL names /live, yet the task is expected to fetch /7.html from the same
    // server.
    server.createContext("/7.html", exchange -> {
      requested.countDown();
      try {
        answer.await(10, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
        throw new IOException(e);
      }
      byte[] body = page.getBytes("UTF-8");
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
  }

  /** Waits for the background work queued so far, then runs what it posted to the main thread. */
  private void settle() throws Exception {
    // An empty task queued behind the others finishes only after they have, since the executor has
    // one thread.
    executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A tenth of a second of 8 kHz 8-bit mono tone. */
  private static File tone() throws IOException {
    // The 844 bytes are a 44-byte WAV header plus 800 one-byte samples; 836 is the RIFF size,
    // which is the total less its first 8 bytes.
    ByteBuffer wav = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(800);
    for (int i = 0; i < 800; i++) {
      // The samples center on 128, because 8-bit PCM is unsigned, and swing by 100 either way.
      wav.put((byte) (128 + 100 * Math.sin(i / 4.0)));
    }
    File file = File.createTempFile("tone", ".wav");
    Files.write(file.toPath(), wav.array());
    return file;
  }

  @Test
  public void readsALiveStreamsStatusPage() throws Exception {
    // The page wraps the seven comma-separated fields in HTML, and the expected info holds only
    // the fields from the body.
    new RemoteInfoTask(remoteListener).execute(serve(200,
        "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Band - Song</body></html>", answer));
    settle();
    assertEquals(1, heard.size());
    TrackInfo info = (TrackInfo) heard.get(0);
    assertEquals("12 1 40 100 9 128 Band - Song", info.currentListeners + " " + info.status + " "
        + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
        + " " + info.getStreamTitle());
  }

  @Test
  public void aBadStatusPageGivesTheErrorCodeAndNoInfo() throws Exception {
    // Binding and then closing a socket gives a loopback port with nothing listening on it.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
    closed.close();
    new RemoteInfoTask(remoteListener).execute(unreachable);
    settle();
    String malformed = serve(200, "<html><body>Server is down</body></html>", answer);
    new RemoteInfoTask(remoteListener).execute(malformed);
    settle();
    // The server is stopped first because serve() replaces the server field, and stop() reaches
    // only the last one.
    server.stop(0);
    String missing = serve(404, "Not found", answer);
    new RemoteInfoTask(remoteListener).execute(missing);
    settle();
    // Each failure yields two callbacks, the error and then TrackInfo.empty(), which gives six
    // entries with the errors at even indexes.
    assertEquals(6, heard.size());
    assertEquals(unreachable + " -1", heard.get(0));
    assertEquals(malformed + " -3", heard.get(2));
    assertEquals(missing + " 404", heard.get(4));
    for (int i = 1; i < 6; i += 2) {
      // assertSame shows that every failure hands over the one shared empty instance.
      assertSame(TrackInfo.empty(), heard.get(i));
    }
  }

  @Test
  public void readsAnAssetsAndALocalFilesTags() throws Exception {
    File file = tone();
    AssetFileDescriptor afd = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    // The shadow keys metadata by data source, so the asset is registered by its file descriptor,
    // offset and length, and the local file by its path.
    DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    // Registering an exception for missing.wav makes that lookup fail, and the listener is
    // expected to get null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("missing.wav"), new IllegalArgumentException());
    new AssetInfoTask(metadataListener).execute(afd);
    new LocalInfoTask(metadataListener).execute(file.getPath());
    new LocalInfoTask(metadataListener).execute("missing.wav");
    settle();
    assertEquals(3, heard.size());
    assertEquals("Band", ((TrackMetadata) heard.get(0)).artist);
    TrackMetadata local = (TrackMetadata) heard.get(1);
    assertEquals("Tones 2016", local.album + " " + local.year);
    assertNull(heard.get(2));
  }

  @Test
  public void aCancelledLookupDeliversNothing() throws Exception {
    CountDownLatch answerLater = new CountDownLatch(1);
    RemoteInfoTask task = new RemoteInfoTask(remoteListener);
    task.execute(serve(200, "1,1,1,1,1,64,Song", answerLater));
    // Waiting until the server has the request makes the cancel land while the task is blocked on
    // the reply.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    task.cancel(true);
    answerLater.countDown();
    settle();
    // A cancelled lookup reports neither info nor an error.
    assertTrue(heard.isEmpty());
  }

  @Test
  public void parsesTheStatusLine() {
    // The title is everything after the sixth comma, commas included, so here it is "Talk, news,
    // weather".
    TrackInfo info = RemoteInfoTask.parse("3,0,7,50,2,96,Talk, news, weather");
    assertEquals(0, info.status);
    assertEquals("Talk, news, weather", info.getStreamTitle());
    // Body tags are stripped, and an empty seventh field gives an empty title.
    assertEquals("", RemoteInfoTask.parse("<body>0,1,0,32,0,128,</body>").getStreamTitle());
    // Six fields, or a count that isn't a number, give null.
    assertNull(RemoteInfoTask.parse("3,1,7,50,2,96"));
    assertNull(RemoteInfoTask.parse("3,1,seven,50,2,96,Song"));
  }
}
