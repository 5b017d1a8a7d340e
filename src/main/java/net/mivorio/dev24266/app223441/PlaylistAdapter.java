/*
 * Binds each row to the AudioItem at its position in the shared Playlist, looking up the
 * download-cache entry by the item's cache key in the map AudioCacheService returns for
 * "audio_cache.dat". Clicks and context-menu requests read the row's adapter position when they
 * happen, so the index handed to the screen's listeners follows later inserts and removals.
 * setPlaylist swaps the list and redraws all rows, and a null playlist shows none.
 */
package net.mivorio.dev24266.app223441;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, description and state. A row's context menu offers
 * the download actions its cache state allows, then the screen adds its own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemClickListener {
    void onItemClick(int index);
  }

  public interface ItemContextListener {
    void onCreateContextMenu(ContextMenu contextMenu, int index);
  }

  static final class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final TextView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      state = (TextView) row.findViewById(R.id.row_state);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ItemContextListener contextListener;
  private final int rowLayoutId;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                         Playlist playlist, int rowLayoutId) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The track at index, null when there is none. */
  public Object getItem(int index) {
    // Returns Object, so callers cast it, as the context-menu listener does; a null playlist or an
    // out-of-range index gives null.
    return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist the list is empty, so rows are only bound while a playlist is set.
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // The screen's sync task keeps the played track's state in the cache too.
    holder.state.setText(context.getResources().getStringArray(R.array.cache_state_labels)[getCacheItem(position).state.ordinal()]);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The position is read when the menu opens, not when the row was bound, so it names the
        // row's current track.
        int index = holder.getAdapterPosition();
        AudioItem item = (AudioItem) getItem(index);
        // Live streams and tracks that can't be downloaded get no cache actions, but the screen's
        // listener below is still called for them.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
          addCacheActions(menu, index);
        }
        contextListener.onCreateContextMenu(menu, index);
      }
    });
  }

  /** The track's entry in the download cache, empty when it has none. */
  private CacheItem getCacheItem(int index) {
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    // Without a loaded cache map every row shows the empty entry's state and offers the
    // not-downloaded actions.
    return cache == null ? CacheItem.empty() : cache.getItem(playlist.getCacheKey(index));
  }

  /**
   * Groups as the screens handle them: 11 download and play, 12 download, 13 cancel the download,
   * 14 and 15 play, 16 pause, 17 stop, 18 play from the start, 19 delete the download.
   */
  private void addCacheActions(ContextMenu menu, int index) {
    boolean downloaded = getCacheItem(index).available;
    CacheItem.CacheState state = getCacheItem(index).state;
    // The first group depends only on playback state. For example, a downloaded PAUSED track gets
    // 15 and 17 here, then 18 and 19 below.
    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
      menu.add(16, index, 0, R.string.pause);
      menu.add(17, index, 0, R.string.stop);
    }
    else if (state == CacheItem.CacheState.PAUSED) {
      menu.add(15, index, 0, R.string.play);
      menu.add(17, index, 0, R.string.stop);
    }
    else if (downloaded) {
      menu.add(14, index, 0, R.string.play);
    }
    // This group is chosen independently of the one above. A track that is not downloaded but is
    // QUEUED or DOWNLOADING gets only 13, and otherwise gets 11 and 12.
    if (downloaded) {
      menu.add(18, index, 0, R.string.play_from_start);
      menu.add(19, index, 0, R.string.delete_download);
    }
    else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
      menu.add(13, index, 0, R.string.cancel_download);
    }
    else {
      menu.add(11, index, 0, R.string.download_and_play);
      menu.add(12, index, 0, R.string.download);
    }
  }
}
