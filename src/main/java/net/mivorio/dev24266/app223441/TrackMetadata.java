package net.mivorio.dev24266.app223441;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; each is null when the file has none. */
final class TrackMetadata {

  final String artist;
  final String album;
  final String year;

  /** Reads the tags of the source set on the retriever. */
  TrackMetadata(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
