/*
 * The service's worker handles one request at a time: onHandleIntent calls the static load, which
 * AudioCacheUpdater also uses, and turns the outcome into the broadcast action's suffix.
 */
package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app's private file named by extra.FILENAME, registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Builds an empty map of the default size with no delete callback and adds the file's entries to
   * it; a missing file throws FileNotFoundException from openFileInput.
   */
  static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
    try {
      map.read(in);
    } finally {
      in.close();
    }
    return map;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // Stays ERROR unless registration succeeds; the other exceptions only print a stack trace.
    String result = "ERROR";
    try {
      AudioCacheService.registerCache(fileName, load(this, fileName));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      // This branch must come before the IOException one, since FileNotFoundException is its
      // subclass.
      result = "FILE_NOT_FOUND";
    } catch (IOException | ClassNotFoundException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
