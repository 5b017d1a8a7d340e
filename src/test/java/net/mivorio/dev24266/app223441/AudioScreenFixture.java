package net.mivorio.dev24266.app223441;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the audio screens' tests share: a loopback server for the hosts the resources name, the
 * decoder's stand-in, the services' host, and the screen opened with them.
 */
abstract class AudioScreenFixture {

  final Application app = RuntimeEnvironment.getApplication();
  HttpServer server;
  ServiceHost host;
  ActivityController<? extends Activity> controller;
  Activity screen;

  /** The body the server gives for a path, null for none (404). */
  abstract String page(String path);

  @Before
  public void setUpHost() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String page = page(path);
      byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
      exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The resources name hosts; the JVM's proxy setting points them at this machine's server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    AudioCacheService.registerCache("audio_cache.dat", null);
    // Background work runs at once, so each step's results are there when the main looper idles.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    host = new ServiceHost(app);
  }

  @After
  public void tearDownHost() {
    controller.pause().stop().destroy();
    host.destroy();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  void open(Class<? extends Activity> type, Intent intent) throws Exception {
    controller = Robolectric.buildActivity(type, intent).setup();
    screen = controller.get();
    host.run();
  }

  RecyclerView list() {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);
    return recycler;
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Long-presses a row: the context menu its adapter and the screen build, by item title. */
  Map<String, MenuItem> menu(int index) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
    Map<String, MenuItem> items = new LinkedHashMap<>();
    for (int i = 0; i < menu.size(); i++) {
      items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
    }
    return items;
  }

  /** Picks a row's context menu item by its title. */
  void select(int index, int titleId) throws Exception {
    screen.onContextItemSelected(menu(index).get(screen.getString(titleId)));
    host.run();
  }
}
