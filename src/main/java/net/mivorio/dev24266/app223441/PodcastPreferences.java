/*
 * Episodes are always streamed: the context is unused, and no setting is read.
 */
package net.mivorio.dev24266.app223441;

import android.content.Context;

/** The user's podcast settings. */
public class PodcastPreferences {

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
