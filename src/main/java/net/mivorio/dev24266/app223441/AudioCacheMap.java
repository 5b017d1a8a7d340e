package net.mivorio.dev24266.app223441;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's items by URL, oldest first. Past maxEntries the oldest item goes, and its
 * file with it. Every change is told to statusListener, so the service knows the map needs saving.
 * Synchronized, since the saver and updater services read and write it on their worker threads.
 */
public class AudioCacheMap {

  public interface FileDeleteCallback {
    void onFileDeleted(String cacheKey, String deletedFile, boolean successful);
  }

  static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

  public TrackInfoLoader.CacheStatusListener statusListener;
  public FileDeleteCallback deleteCallback;
  private final int maxEntries;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int maxEntries, FileDeleteCallback deleteCallback) {
    this.maxEntries = maxEntries;
    this.deleteCallback = deleteCallback;
  }

  /** The item of the key, added if new, stamped as changed now. */
  private CacheItem edit(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
      trim();
    }
    item.lastModified = System.currentTimeMillis();
    return item;
  }

  private void trim() {
    while (items.size() > maxEntries) {
      Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
      items.remove(eldest.getKey());
      if (eldest.getValue().available) {
        String path = getFolder() + "/" + eldest.getValue().fileName;
        boolean deleted = new File(path).delete();
        if (deleteCallback != null) {
          deleteCallback.onFileDeleted(eldest.getKey(), path, deleted);
        }
      }
    }
  }

  private void changed(String key, CacheItem item) {
    if (statusListener != null) {
      statusListener.onStatusChanged(key, item.state);
    }
  }

  public synchronized void setState(String key, CacheItem.CacheState state) {
    CacheItem item = edit(key);
    item.state = state;
    changed(key, item);
  }

  public synchronized void setDownloaded(String key, boolean downloaded) {
    CacheItem item = edit(key);
    item.available = downloaded;
    changed(key, item);
  }

  public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
    CacheItem item = edit(key);
    item.progress = progress;
    item.state = state;
    changed(key, item);
  }

  public synchronized void setProgress(String key, int progress) {
    CacheItem item = edit(key);
    item.progress = progress;
    changed(key, item);
  }

  public synchronized void setFileName(String key, String fileName) {
    CacheItem item = edit(key);
    item.fileName = fileName;
    changed(key, item);
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isDownloaded(String key) {
    return getItem(key).available;
  }

  public synchronized CacheItem.CacheState getState(String key) {
    return getItem(key).state;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized String getFileName(String key) {
    return getItem(key).fileName;
  }

  /** The path of a key's file; the screens also pass an item's file name instead of its key. */
  public synchronized String getFilePath(String keyOrFileName) {
    CacheItem item = items.get(keyOrFileName);
    return getFolder() + "/" + (item != null ? item.fileName : keyOrFileName);
  }

  /** The app's cache folder on external storage, where getExternalCacheDir puts it. */
  public String getFolder() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/net.mivorio.dev24266.app223441/cache/audio").getPath();
  }

  /** The same name for the same URL, without an extension. */
  public String generateFileName(String url) {
    return UUID.nameUUIDFromBytes(url.getBytes()).toString();
  }

  /** Takes the other map's items where this map has none, or an older one. */
  public synchronized void mergeFrom(AudioCacheMap other) {
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        CacheItem item = items.get(entry.getKey());
        if (item == null || item.lastModified < entry.getValue().lastModified) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
    trim();
  }

  synchronized void write(ObjectOutputStream out) throws IOException {
    out.writeObject(items);
  }

  @SuppressWarnings("unchecked")
  synchronized void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    items.putAll((Map<String, CacheItem>) in.readObject());
  }
}
