package net.mivorio.dev24266.app223441;

/**
 * A live stream's state as its server's status page tells it. A status of 0 is offline. empty()
 * is the one "no information" instance, which the screens compare by reference.
 */
final class TrackInfo {

  private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String streamTitle;

  /** The fields in the order of the status page. */
  TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }

  static TrackInfo empty() {
    return EMPTY;
  }

  /** The song the stream plays now; "" when the server names none. */
  String getStreamTitle() {
    return streamTitle;
  }
}
