package net.mivorio.dev24266.app223441;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's server, and reads it into a
 * TrackInfo.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

  /** Hears the outcome of one lookup on the main thread. */
  interface TrackInfoListener {

    /**
     * The stream at url gave no info: code is -1 when its server could not be reached or gave no
     * HTTP answer, -3 when the page did not read as a status line, else the HTTP response code.
     * onTrackInfo(TrackInfo.empty()) follows.
     */
    void onError(String url, int code);

    void onTrackInfo(TrackInfo info);
  }

  private final TrackInfoListener listener;
  private String url;
  private int error;

  RemoteInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    url = urls[0];
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // The status page is served to browsers; other clients get the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        error = connection.getResponseCode();
        return TrackInfo.empty();
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder page = new StringBuilder();
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        page.append(line);
      }
      reader.close();
      TrackInfo info = parse(page.toString());
      if (info == null) {
        error = -3;
        return TrackInfo.empty();
      }
      return info;
    }
    catch (IOException e) {
      error = -1;
      return TrackInfo.empty();
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    if (error != 0) {
      listener.onError(url, error);
    }
    listener.onTrackInfo(info);
  }

  /**
   * Reads a status page, its tags dropped: current listeners, status, peak, max and unique
   * listeners, bitrate and the song title, which may hold commas. Null when it is not such a line.
   */
  static TrackInfo parse(String page) {
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        numbers[i] = Integer.parseInt(fields[i]);
      }
    }
    catch (NumberFormatException e) {
      return null;
    }
    return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
  }
}
