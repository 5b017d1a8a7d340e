/*
 * doInBackground reads the tags with a MediaMetadataRetriever, and onPostExecute hands them to the
 * listener; any runtime failure while reading becomes a null result.
 */
package net.mivorio.dev24266.app223441;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file given by its path or its http(s) URL. */
final class LocalInfoTask extends TrackInfoTask<String, TrackMetadata> {

  private final MetadataListener listener;

  LocalInfoTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return new TrackMetadata(retriever);
    }
    catch (RuntimeException e) {
      return null;
    }
    finally {
      // Released in every case, whether reading succeeded or threw.
      try {
        retriever.release();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    listener.onMetadata(metadata);
  }
}
