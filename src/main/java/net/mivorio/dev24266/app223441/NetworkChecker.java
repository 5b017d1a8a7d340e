package net.mivorio.dev24266.app223441;

import android.os.Environment;

/** Whether the external storage that holds the download cache can be read, and written. */
public class NetworkChecker {

  /** Cached files can be read: with the cache unreadable no cached file counts as existing. */
  public static boolean isCacheEnabled() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /** Files can be downloaded into the cache or deleted from it. */
  public static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
