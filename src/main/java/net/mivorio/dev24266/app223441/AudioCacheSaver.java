package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered with AudioCacheService under extra.FILENAME to the app's private
 * file of that name, then broadcasts SAVED or ERROR with the request's extras. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the services that write a cache file, on AudioCacheService's channel. */
  static Notification savingNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_saving_downloads))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build();
  }

  static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(
        new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
    try {
      map.write(out);
    } finally {
      out.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_notification, savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result = "ERROR";
    try {
      save(this, fileName, AudioCacheService.getCache(fileName));
      result = "SAVED";
    } catch (IOException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
