// Stand-in for the ad service: it shows no ad and leaves the screens' ad slots empty.
package net.mivorio.dev24266.app223441;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

  public static void load(Activity activity, LinearLayout adLayout) {
  }

  public static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
  }

  public static void reset() {
  }
}
