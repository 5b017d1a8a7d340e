package net.mivorio.dev24266.app223441;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Prepares the links the web screens hand to other apps. */
public class IntentFactory {

  /** The link an external intent opens; the code names its kind and leaves the link as it is. */
  public static Uri prepare(Uri uri, int code) {
    return uri;
  }

  /** The address an intent: link stands for: its data, else its browser fallback URL. */
  public static Uri toIntentUri(Uri uri) throws URISyntaxException {
    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
    if (intent.getData() != null) {
      return intent.getData();
    }
    return Uri.parse(intent.getStringExtra("browser_fallback_url"));
  }
}
