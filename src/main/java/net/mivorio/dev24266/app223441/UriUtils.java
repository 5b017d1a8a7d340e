package net.mivorio.dev24266.app223441;

import android.net.Uri;

/** Tells the kinds of link the web screens handle apart, and words them for messages. */
public class UriUtils {

  /** The app's own links, which open one of its screens. */
  public static boolean isInternalUri(Uri uri) {
    return "mivorio".equals(uri.getScheme());
  }

  /** Addresses the WebView loads itself. */
  public static boolean isHttpUri(Uri uri) {
    return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
  }

  public static String getDisplayString(Uri uri) {
    return uri.toString();
  }

  public static String formatForDisplay(String url) {
    return Uri.decode(url);
  }

  /** A tel: link as the dialler takes it, the number without the link's query or fragment. */
  public static Uri toDialUri(Uri uri) {
    return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
  }
}
