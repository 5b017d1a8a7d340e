package net.mivorio.dev24266.app223441;

import java.io.Serializable;

/** One track of the download cache, keyed by its URL in an AudioCacheMap. */
public class CacheItem implements Serializable {

  public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED }

  private static final CacheItem EMPTY = new CacheItem();

  /** The downloaded file's name in the cache folder. */
  public String fileName = "";
  /** The file is downloaded. */
  public boolean available;
  public CacheState state = CacheState.NONE;
  /** The saved play position. */
  public int progress;
  /** When the item last changed, so that a merge keeps the newer of two items. */
  public long lastModified;

  public static CacheItem empty() {
    return EMPTY;
  }
}
