package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies the sound to the external
 * storage folder of that kind, adds it to the MediaStore as that kind and makes it the default.
 * Answers RINGTONE_SET or ERROR through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "net.mivorio.dev24266.app223441.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = PREFIX + "ERROR";
    try {
      String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
              : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      String name = Uri.parse(item.uri).getLastPathSegment();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      Uri uri;
      OutputStream out;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // With scoped storage the MediaStore makes the file in the kind's folder.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        out = getContentResolver().openOutputStream(uri);
      }
      else {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        file.getParentFile().mkdirs();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        out = new FileOutputStream(file);
      }
      // Asset paths are prefixed with the playlist folder; other tracks are read from their URL.
      InputStream in = item.isAsset()
              ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
              : new URL(item.uri).openStream();
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
      out.close();
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = PREFIX + "RINGTONE_SET";
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
  }
}
