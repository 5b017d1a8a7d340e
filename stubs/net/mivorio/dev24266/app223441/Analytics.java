// Stand-in for the analytics service: it writes each event to the log.
package net.mivorio.dev24266.app223441;

import android.util.Log;

public class Analytics {

  public static void logEvent(String category, String action, String label) {
    Log.i("Analytics", category + "/" + action + "/" + label);
  }
}
