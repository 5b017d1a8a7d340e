package net.mivorio.dev24266.app223441;

/** The cache service as the screens hold it, with the listener of its items' cache states. */
public interface TrackInfoLoader {

  interface CacheStatusListener {
    void onStatusChanged(String cacheKey, CacheItem.CacheState state);
  }
}
