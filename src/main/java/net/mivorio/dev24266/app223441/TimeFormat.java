package net.mivorio.dev24266.app223441;

import java.util.Locale;

/** Formats a playback time in milliseconds as m:ss, or h:mm:ss from an hour on. */
public class TimeFormat {

  public static String format(int millis) {
    int seconds = millis / 1000;
    if (seconds >= 3600) {
      return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
