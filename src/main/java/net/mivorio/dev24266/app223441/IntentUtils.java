package net.mivorio.dev24266.app223441;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the web view: the app's own screens and other apps. */
public class IntentUtils {

  /**
   * Opens the screen a link such as mivorio://Website690984/page.html names: its host is the
   * screen's class, its path the page handed on as the NAVIGATION_PAGE extra.
   */
  public static boolean openInternalUri(Activity activity, Uri uri) {
    Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
    intent.putExtra("net.mivorio.dev24266.app223441.NAVIGATION_PAGE", uri.getPath());
    try {
      activity.startActivity(intent);
      return true;
    }
    catch (ActivityNotFoundException e) {
      return false;
    }
  }

  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /** The intent that hands an sms: or smsto: link to a messaging app. */
  public static Intent createIntent(Uri uri, String scheme) {
    return new Intent(Intent.ACTION_SENDTO, uri);
  }
}
