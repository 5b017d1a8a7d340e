/*
 * Runs AudioCacheService against an HTTP server on a free loopback port and plays the system's
 * part by hand. The IntentServices the cache service starts, such as FileDownloader and
 * AudioCacheSaver, are built and have onHandleIntent called on the test thread; when a test must
 * cancel a FileDownloader mid-stream, it drives that downloader through its own controller
 * instead. A LocalBroadcastManager receiver keeps every broadcast in order and catches the
 * progress notification as each PROGRESS arrives. Checks that depend on work ending elsewhere poll
 * with short sleeps while idling the main looper.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache service's jobs, with FileDownloader fetching from this test's loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefix of FileDownloader's own actions; PROGRESS, CANCELLED and ERROR are appended to it.
   */
  private static final String DOWNLOADER_BROADCAST = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast the receiver got, in arrival order; a test clears it when an earlier match
   * would hide a new one.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Holds back the last 1000 bytes of each /big response until a test counts it down, and that one
   * count frees every waiting response.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * The progress notification as it stood at the latest PROGRESS broadcast, taken then because it
   * may be gone once the download ends.
   */
  private Notification progressNotification;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
      if (intent.getAction().equals(DOWNLOADER_BROADCAST + "PROGRESS")) {
        progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
      }
    }
  };
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.start();
    // Only created here; each test sends its own commands with its own start ids.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST + "PROGRESS");
    filter.addAction(DOWNLOADER_BROADCAST + "CANCELLED");
    for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED,
        AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_STATUS_CHANGE}) {
      filter.addAction(action);
    }
    // The intents this test sends itself carry CATEGORY_DEFAULT, and an intent filter matches only
    // when it has all of an intent's categories.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /** The broadcast manager outlives the test, so the receivers leave with it. */
  @After
  public void tearDown() {
    server.stop(0);
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** 1000 bytes of audio; a .html page; /big…: 3 MiB whose last 1000 bytes wait for release. */
  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // 3 << 20 is 3 145 728 bytes; in the 1000-byte case the first write is empty and the whole
    // body goes out without waiting.
    int size = path.startsWith("/big") ? 3 << 20 : 1000;
    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
    // The fixed length is what a downloader can take as the total: 1000 for a track, which matches
    // the notification's maximum checked below.
    exchange.sendResponseHeaders(200, size);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(new byte[size - 1000]);
      out.flush();
      if (size > 1000) {
        // After 10 s without a release the tail is sent anyway, so a test that never counts down
        // still ends.
        release.await(10, TimeUnit.SECONDS);
      }
      out.write(new byte[1000]);
    } catch (InterruptedException e) {
      // The handler may only throw IOException, so an interrupt is wrapped in one.
      throw new IOException(e);
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Runs each service started so far, as the system would, the IntentServices' work on this thread. */
  private void runServices() throws Exception {
    // Idles first so that starts posted to the main thread have happened before the queue is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Each start is taken off the queue, and a service started while another runs is picked up by
    // the same loop.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // The cache service is already the controller's instance, so its starts of itself are
      // dropped rather than built again.
      if (type == AudioCacheService.class) {
        continue;
      }
      Service started = Robolectric.buildService(type, intent).create().get();
      // onHandleIntent must be declared on the started class itself, because getDeclaredMethod
      // does not look at superclasses.
      Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
      work.setAccessible(true);
      work.invoke(started, intent);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The next intent started for FileDownloader, past the cache service's starts of itself. */
  private Intent nextDownloaderIntent() {
    Intent intent;
    // The empty body only discards other starts; null comes back when no FileDownloader start is
    // left.
    while ((intent = shadowOf(app).getNextStartedService()) != null && !intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
    }
    return intent;
  }

  private void await(BooleanSupplier condition) throws InterruptedException {
    // Runs up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so that
    // broadcasts posted from other threads are delivered; the final assert fails the test on
    // time-out.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Returns the first matching broadcast, so a repeated action yields its earliest instance.
   */
  private Intent received(String action) {
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(action)) {
        return intent;
      }
    }
    return null;
  }

  private Intent await(String action) throws InterruptedException {
    await(() -> received(action) != null);
    return received(action);
  }

  /** Downloads through the DOWNLOAD action, as an unbound screen asks, and returns the file's path. */
  private String download(String url) throws Exception {
    // The DOWNLOAD action arrives as a start command with flags 0 and start id 1, and the
    // downloader it starts is then run by runServices.
    controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
    runServices();
    return await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
  }

  @Test
  public void downloadsWithProgressThenAnswersAlreadyInCache() throws Exception {
    String url = url("/track.mp3");
    String path = download(url);

    assertEquals(service.getFilePath(url), path);
    assertEquals(1000, new File(path).length());
    assertTrue(service.isDownloaded(url));
    // The notification shows the file's name with both progress and maximum at 1000, the whole
    // response length.
    assertEquals(new File(path).getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(1000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(1000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
    assertTrue(shadowOf(service).isForegroundStopped());

    // A second request for a cached URL still returns true but starts no service; it answers with
    // ALREADY_IN_CACHE and the same path.
    assertTrue(service.requestDownload(url, false, false, null));
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadsThenPlays() throws Exception {
    String url = url("/track.mp3");
    PendingIntent play = PendingIntent.getActivity(app, IdGenerator.next(), new Intent(app, HomeActivity.class), 0);

    // With the third argument true and a PendingIntent, the intent's activity is started once the
    // download has ended.
    assertTrue(service.requestDownload(url, false, true, play));
    runServices();

    await(AudioCacheService.BROADCAST_DOWNLOADED);
    assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(new File(service.getFilePath(url)).exists());
  }

  @Test
  public void cancelsARunningDownloadAndRunsTheQueuedOne() throws Exception {
    String url = url("/big.mp3");
    String queued = url("/track.mp3");
    // The /big response stops 1000 bytes short, so this download is still running when the next
    // requests arrive.
    service.requestDownload(url, false, false, null);
    Intent request = nextDownloaderIntent();
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
    downloader.startCommand(0, 1);
    await(DOWNLOADER_BROADCAST + "PROGRESS");
    service.requestDownload(queued, false, false, null);
    // The queued request reaches the same downloader as start id 2 and the cancel as start id 3,
    // in the order the service started them.
    downloader.withIntent(nextDownloaderIntent()).startCommand(0, 2);

    service.cancelDownload(url);
    downloader.withIntent(nextDownloaderIntent()).startCommand(0, 3);
    // The system ends a service that stops itself, and its queue with it.
    if (shadowOf(downloader.get()).isStoppedBySelf()) {
      downloader.destroy();
    }
    // Frees the held tail so the big response's connection can end before the queued download is
    // waited for.
    release.countDown();
    await(AudioCacheService.BROADCAST_DOWNLOADED);

    // Exactly one CANCELLED broadcast, for the big download; its partial file is gone and the
    // queued track has finished.
    assertEquals(1, broadcasts.stream().filter(broadcast -> broadcast.getAction().equals(DOWNLOADER_BROADCAST + "CANCELLED")).count());
    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
    assertFalse(service.isDownloaded(url));
    assertFalse(new File(service.getFilePath(url)).exists());
    assertTrue(service.isDownloaded(queued));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  /** A cancel with no extras stops whatever download runs. */
  @Test
  public void aCancelWithoutExtrasStopsTheRunningDownload() throws Exception {
    String url = url("/big.mp3");
    service.requestDownload(url, false, false, null);
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextDownloaderIntent()).create();
    downloader.startCommand(0, 1);
    await(DOWNLOADER_BROADCAST + "PROGRESS");

    // A bare CANCEL intent with no URL, sent to the running downloader as start id 2.
    downloader.withIntent(new Intent("net.mivorio.dev24266.app223441.FileDownloader.action.CANCEL")).startCommand(0, 2);
    release.countDown();
    await(DOWNLOADER_BROADCAST + "CANCELLED");
    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
  }

  @Test
  public void deletesACachedFile() throws Exception {
    String url = url("/track.mp3");
    String path = download(url);

    // The delete is handled inside the cache service's own start command, so no runServices call
    // is needed before the wait.
    controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
        .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);

    assertEquals(path, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(url));
  }

  @Test
  public void endsAnUnreachableOrRefusedDownloadInError() throws Exception {
    String page = url("/page.html");
    service.requestDownload(page, false, false, null);
    runServices();
    Intent error = await(AudioCacheService.BROADCAST_ERROR);
    // The page is refused for its text/html type: the error names that type and carries the URL
    // under EXTRA_FILE, and no file is left behind.
    assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
    assertFalse(new File(service.getFilePath(page)).exists());

    // Cleared so the next await sees the new error rather than the page's; with the server
    // stopped, the connection itself fails.
    broadcasts.clear();
    server.stop(0);
    String track = url("/track.mp3");
    service.requestDownload(track, false, false, null);
    runServices();
    assertTrue(await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(track).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void keepsTheCacheAcrossRuns() throws Exception {
    AudioCacheService.registerCache("audio_cache.dat", null);
    String oldUrl = url("/old.mp3");
    // An older cache with one downloaded entry, written under the name that is merged in and then
    // deleted below.
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    old.setState(oldUrl, CacheItem.CacheState.DOWNLOADED);
    AudioCacheSaver.save(app, "Audio22206_cache.dat", old);

    service.selectFile("audio_cache.dat");
    service.requestMergeAndDelete("Audio22206_cache.dat");
    runServices();
    assertTrue(service.containsItem(oldUrl));
    // The deletion of the merged file is waited for rather than taken as done once runServices
    // returns.
    await(() -> !app.getFileStreamPath("Audio22206_cache.dat").exists());
    String url = url("/track.mp3");
    download(url);
    // The download leads to a save of the selected cache, which is awaited before the switch.
    await(AudioCacheService.BROADCAST_SAVED);

    // Switching to another file first saves the current one: the next started service is
    // AudioCacheSaver for audio_cache.dat, read with peek so that runServices still runs it.
    service.selectFile("other.dat");
    Intent save = shadowOf(app).peekNextStartedService();
    assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    assertEquals("audio_cache.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    runServices();

    // A fresh service reselects the same file and asks to merge the already deleted old file
    // again; both entries coming back shows they were saved.
    controller.destroy();
    AudioCacheService.registerCache("audio_cache.dat", null);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService next = controller.get();
    next.selectFile("audio_cache.dat");
    next.requestMergeAndDelete("Audio22206_cache.dat");
    runServices();
    assertTrue(next.isDownloaded(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, next.getCacheItem(oldUrl).state);
  }

  /** A change made while a save runs may miss that save, so it still counts as unsaved. */
  @Test
  public void aChangeDuringASaveIsWrittenByTheNext() throws Exception {
    String url = url("/track.mp3");
    controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
        .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat")).startCommand(0, 1);
    Intent save = shadowOf(app).getNextStartedService();
    Method work = AudioCacheSaver.class.getDeclaredMethod("onHandleIntent", Intent.class);
    work.setAccessible(true);
    // The saver writes the map; its SAVED is delivered after the change below.
    work.invoke(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
    // Lets the clock move on past the save's write before the change is made.
    Thread.sleep(5);
    service.setItemState(url, CacheItem.CacheState.QUEUED);
    await(AudioCacheService.BROADCAST_SAVED);

    // ONLY_IF_CHANGED still writes because the change counted as unsaved, so the reloaded file
    // holds the URL.
    controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat")
        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
    runServices();
    assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").contains(url));
  }

  /** The first cache selected takes the entries made before it. */
  @Test
  public void theFirstSelectedCacheKeepsTheEntriesMadeBefore() throws Exception {
    String url = url("/track.mp3");
    AudioCacheService.registerCache("first.dat", null);
    service.setItemState(url, CacheItem.CacheState.QUEUED);
    service.selectFile("first.dat");
    runServices();
    assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
  }

  @Test
  public void recordsADownloadEndingAfterASwitchInItsOwnCache() throws Exception {
    AudioCacheService.registerCache("first.dat", null);
    service.selectFile("first.dat");
    runServices();
    String url = url("/track.mp3");
    // Requested while first.dat is selected; its downloader runs only in the runServices call
    // after the switch to second.dat.
    service.requestDownload(url, false, false, null);

    service.selectFile("second.dat");
    runServices();

    assertEquals(url, await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // The result lands in first.dat's file, where it was requested, and not in the map that is now
    // selected.
    assertTrue(AudioCacheLoader.load(app, "first.dat").isDownloaded(url));
    assertFalse(service.containsItem(url));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void countsPendingDownloadsUntilEachEnds() throws Exception {
    String first = url("/1.mp3");
    String second = url("/2.mp3");
    assertTrue(service.requestDownload(first, false, false, null));
    assertTrue(service.requestDownload(second, false, false, null));
    // A repeat request for a pending URL starts no second downloader: three requests give two
    // FileDownloader starts.
    assertTrue(service.requestDownload(first, false, false, null));
    assertEquals(2, shadowOf(app).getAllStartedServices().stream().filter(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName())).count());
    assertTrue(service.isPending(first) && service.isPending(second));

    // Fakes FileDownloader's ERROR for the first URL, which ends its pending state; foreground
    // stays on while the second URL is still pending.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DOWNLOADER_BROADCAST + "ERROR")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, first));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(service.isPending(first));
    assertFalse(shadowOf(service).isForegroundStopped());

    // The CANCELLED for the second URL leaves nothing pending, and only then is foreground
    // stopped.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DOWNLOADER_BROADCAST + "CANCELLED")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, second));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(service.isPending(second));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
