package net.mivorio.dev24266.app223441;

import android.content.Context;

/** The app's name as analytics and share messages give it. */
public class AnalyticsIds {

  public static int getId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context context, int id) {
    return context.getString(id);
  }
}
