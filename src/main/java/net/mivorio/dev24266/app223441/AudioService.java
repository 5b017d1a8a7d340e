package net.mivorio.dev24266.app223441;

import android.app.Service;

/** Plays the tracks of a playlist. */
public abstract class AudioService extends Service {

  public enum PlaybackState { Stopped, Preparing, Paused, Playing }

  /**
   * The playlist a manager loaded last, handed over on its worker thread before its broadcast, so
   * that a PLAY sent after a download finds it by id when no screen is bound.
   */
  static volatile Playlist loadedPlaylist;

  static void onPlaylistLoaded(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /** An expansion replaces the list of that id, so a copy loaded before it is no longer handed over. */
  static void onPlaylistExpanded(Playlist playlist) {
    if (playlist.isSameAs(loadedPlaylist)) {
      loadedPlaylist = null;
    }
  }
}
