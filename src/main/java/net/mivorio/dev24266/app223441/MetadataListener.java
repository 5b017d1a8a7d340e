package net.mivorio.dev24266.app223441;

/** Hears, on the main thread, the tags an AssetInfoTask or LocalInfoTask read. */
interface MetadataListener {

  /** metadata is null when the file could not be read. */
  void onMetadata(TrackMetadata metadata);
}
