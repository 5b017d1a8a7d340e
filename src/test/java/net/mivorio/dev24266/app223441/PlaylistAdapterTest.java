/*
 * Checks which context menu entries a playlist row offers for each mix of track type, cache state
 * and downloaded flag. The helper builds a one-track playlist and registers an audio cache holding
 * that track's state with AudioCacheService. It then binds a PlaylistAdapter to a laid-out
 * RecyclerView and turns the first row's context menu into strings of group id and title. The
 * listener's own entry, group 6, is expected after the adapter's entries.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The download actions a row's context menu offers, by the track's kind and cache state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
  private static final String FILE = "http://media.example.com/audio/a.mp3";

  /**
   * Wrapping the application in the app theme lets the theme attributes used by the row layout
   * resolve.
   */
  private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

  private List<String> menu(String type, CacheItem.CacheState state, boolean downloaded) {
    Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test")
        .expand(new String[] {FILE}, new String[] {"A"}, new String[] {""}, new String[] {type}).build();
    AudioCacheMap cache = new AudioCacheMap(10, null);
    cache.setState(FILE, state);
    cache.setDownloaded(FILE, downloaded);
    // The map registered under this name supplies the track's state and downloaded flag to the
    // adapter.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    final List<String> items = new ArrayList<>();
    PlaylistAdapter adapter = new PlaylistAdapter(context, null, new PlaylistAdapter.ItemContextListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, int index) {
        menu.add(6, index, 0, "Track info");
      }
    }, playlist, R.layout.audio_list_row_audio22206);
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));
    list.setAdapter(adapter);
    // Measuring and laying out at 480 by 800 creates the first row's view holder; without a
    // layout, findViewHolderForAdapterPosition returns null.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    ContextMenuBuilder menu = new ContextMenuBuilder(context);
    list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Each entry becomes its group id and title, such as "6 Track info", which is the form the
      // assertions compare.
      items.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
    }
    return items;
  }

  @Test
  public void eachCacheStateOffersItsActions() {
    assertEquals("[11 Download and play, 12 Download for offline listening, 6 Track info]", menu("FILE", CacheItem.CacheState.NONE, false).toString());
    assertEquals("[13 Cancel download, 6 Track info]", menu("FILE", CacheItem.CacheState.DOWNLOADING, false).toString());
    assertEquals("[14 Play, 18 Play from the start, 19 Delete download, 6 Track info]", menu("FILE", CacheItem.CacheState.DOWNLOADED, true).toString());
    assertEquals("[16 Pause, 17 Stop, 18 Play from the start, 19 Delete download, 6 Track info]", menu("FILE", CacheItem.CacheState.PLAYING, true).toString());
    assertEquals("[15 Play, 17 Stop, 11 Download and play, 12 Download for offline listening, 6 Track info]", menu("FILE", CacheItem.CacheState.PAUSED, false).toString());
    // A stream in the STREAMING state is expected to get only the listener's entry.
    assertEquals("[6 Track info]", menu("STREAM", CacheItem.CacheState.STREAMING, false).toString());
  }
}
