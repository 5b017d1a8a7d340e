package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the service's current one: the map registered
 * under extra.AUDIO_CACHE_FILENAME, else the one in that file, else a new one. It marks extra.KEY
 * downloaded into extra.PATH, saves the file, then broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.KEY");
    String path = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.PATH");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          map = AudioCacheLoader.load(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      map.setFileName(key, new File(path).getName());
      map.setDownloaded(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.save(this, fileName, map);
      result = "SAVED";
    } catch (IOException | ClassNotFoundException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
