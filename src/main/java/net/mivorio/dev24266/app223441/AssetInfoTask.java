/*
 * Reads the tags of one asset with a MediaMetadataRetriever in doInBackground and passes the
 * resulting TrackMetadata, or null when reading fails, to the listener in onPostExecute.
 */
package net.mivorio.dev24266.app223441;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, then closes its descriptor. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

  private final MetadataListener listener;

  AssetInfoTask(MetadataListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only afds[0] is read; the offset and length confine reading to the asset's bytes.
      retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
      return new TrackMetadata(retriever);
    }
    catch (RuntimeException e) {
      return null;
    }
    finally {
      // Runs after success or failure, so the retriever and the descriptor are freed either way.
      try {
        retriever.release();
        afds[0].close();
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
