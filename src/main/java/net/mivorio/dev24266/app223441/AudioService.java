package net.mivorio.dev24266.app223441;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Screens bind to it and send it commands; it tells them its state
 * through local broadcasts and keeps a notification while it prepares or plays.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Stopped, Preparing, Paused, Playing }

  public enum FocusState { Focused, NoFocus }

  private static final String ACTION = "net.mivorio.dev24266.app223441.audio.action.";
  private static final String BROADCAST = "net.mivorio.dev24266.app223441.broadcast.";
  private static final String EXTRA = "net.mivorio.dev24266.app223441.extra.";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The playlist a manager loaded or expanded last, handed over on its worker thread before its
   * broadcast, so that a PLAY sent after a download finds it by id when no screen is bound.
   */
  static volatile Playlist loadedPlaylist;

  /** Errors since a screen last set it to 0. */
  public int errorCount;

  PlaybackState playbackState = PlaybackState.Stopped;
  FocusState focusState = FocusState.NoFocus;
  PlayerControl player;
  AudioFocusHelper audioFocus;

  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private AudioItem currentItem;
  /** The asset path, file or URL the player reads. */
  private String url;
  private String title;
  private String notificationText;
  /** A PLAY after a download waits for its playlist; a screen's own command cancels it. */
  private boolean autoPlay;

  static void onPlaylistLoaded(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /** An expansion replaces the list of that id, so the expanded list is handed over in its place. */
  static void onPlaylistExpanded(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    audioFocus = new AudioFocusHelper(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public void onDestroy() {
    stop();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (getPlayAction().equals(action)) {
        play(intent);
      } else if (getPauseAction().equals(action)) {
        pause(true);
      } else if (getStopAction().equals(action)) {
        stop();
      } else if (getSkipAction().equals(action)) {
        skip();
      } else if (getRewindAction().equals(action)) {
        rewind();
      } else if ((ACTION + "URL").equals(action)) {
        handleUrl(intent);
      } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
        pauseIfPlaying();
      } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
        playIfPaused(intent);
      }
    }
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  /** Skips to the next track. */
  public String getSkipAction() {
    return ACTION + "SKIP";
  }

  /** Goes back to the previous track. */
  public String getRewindAction() {
    return ACTION + "REWIND";
  }

  /** The stream the player and the focus request use. */
  int getStreamType() {
    return AudioManager.STREAM_MUSIC;
  }

  /** The PlayerControl.Capability flags a player of a track that is not live gets. */
  int getCapabilities() {
    return PlayerControl.Capability.SEEK_TO.flag;
  }

  AudioAttributes getAudioAttributes() {
    return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
  }

  AudioFocusRequest getFocusRequest() {
    return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(getAudioAttributes())
        .setOnAudioFocusChangeListener(audioFocus)
        .build();
  }

  /** Asks for focus unless it is held; it is held once granted. */
  void requestAudioFocus() {
    if (focusState != FocusState.Focused && audioFocus != null
        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocus.requestFocus(getFocusRequest()) : audioFocus.requestFocus(getStreamType()))) {
      focusState = FocusState.Focused;
    }
  }

  /** Gives focus back only while it is held. */
  void abandonAudioFocus() {
    if (focusState == FocusState.Focused && audioFocus != null
        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocus.abandonFocus(getFocusRequest()) : audioFocus.abandonFocus())) {
      focusState = FocusState.NoFocus;
    }
  }

  /**
   * Plays the intent's TRACK_INDEX (-1: the first in play order), or resumes it when it is the
   * paused track. A PLAY sent after a download names its playlist: when this service holds another
   * list, the intent's load intent has the manager load it, and the track plays once it is loaded.
   * Without a list, nothing plays.
   */
  void play(final Intent intent) {
    final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    if (load != null && (playlist == null || !TextUtils.equals(playlist.id, id))) {
      autoPlay = true;
      title = intent.getStringExtra(EXTRA + "TITLE");
      broadcastNowPlayingText();
      String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.";
      IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
      filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent managerBroadcast) {
          broadcastManager.unregisterReceiver(this);
          Playlist playlist = loadedPlaylist;
          if (autoPlay && playlist != null && TextUtils.equals(playlist.id, id)) {
            setPlaylist(playlist);
            play(intent);
          }
        }
      }, filter);
      try {
        load.send();
      } catch (PendingIntent.CanceledException e) {
        error();
      }
      return;
    }
    if (playlist == null) {
      return;
    }
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    if (playbackState == PlaybackState.Stopped || !AudioItem.areSame(playlist.getItem(index), currentItem)) {
      if (playlist.isValidIndex(index)) {
        playlist.setCurrentIndex(index);
      } else {
        playlist.next(Playlist.AddReason.MANUAL);
      }
      playCurrent();
    } else {
      playIfPaused(intent);
    }
  }

  /** Plays the URL in the intent's data as a list of its own. */
  void handleUrl(Intent intent) {
    String data = intent.getDataString();
    setPlaylist(new Playlist.PlaylistExpander(data, null).expand(new String[] {data},
        new String[] {intent.getStringExtra(EXTRA + "TITLE")}, new String[] {null},
        new String[] {AudioItem.TrackType.FILE.name()}).build());
    playlist.setCurrentIndex(0);
    playCurrent();
  }

  /** Prepares the playlist's current track; the player starts it once prepared. */
  private void playCurrent() {
    if (player != null) {
      player.release();
    }
    currentItem = playlist.getCurrentItem();
    title = currentItem.title;
    requestAudioFocus();
    player = new PlayerControl(this, currentItem.type.isLiveStream() ? 0 : getCapabilities());
    try {
      if (currentItem.isAsset()) {
        url = playlist.folder == null ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
        player.prepare(getAssets().openFd(url));
      } else {
        String cached = getCachedPath(currentItem);
        url = cached != null ? cached : currentItem.uri;
        player.prepare(url);
      }
    } catch (IOException e) {
      error();
      return;
    }
    onUrlSet(url);
    broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
    broadcastNowPlayingText();
    setNotificationText(title);
    setPlaybackState(PlaybackState.Preparing);
  }

  /**
   * The file AudioCacheService holds for the item, null when it holds none.
   */
  String getCachedPath(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    return cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : null;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    onTrackDuration(url, mediaPlayer.getDuration());
    onPlaybackStarted();
    setPlaybackState(PlaybackState.Playing);
    setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    updateNotification();
  }

  /** The next track by the repeat and shuffle modes; past the end of the list, a stop. */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    onPlaybackCompleted();
    if (playlist.next(Playlist.AddReason.COMPLETED)) {
      playCurrent();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    error();
    return true;
  }

  private void error() {
    errorCount++;
    stop();
    broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getTitle())));
  }

  /** Pauses a playing track, giving the focus back when asked to. */
  void pause(boolean abandonFocus) {
    if (playbackState == PlaybackState.Playing) {
      player.pause();
      onPlaybackPaused();
      setPlaybackState(PlaybackState.Paused);
      if (abandonFocus) {
        abandonAudioFocus();
      }
    }
  }

  /** Pauses for a while, keeping the focus request, so that the focus coming back resumes. */
  void pauseIfPlaying() {
    pause(false);
  }

  void playIfPaused(Intent intent) {
    if (playbackState == PlaybackState.Paused) {
      requestAudioFocus();
      player.start();
      onPlaybackStarted();
      setPlaybackState(PlaybackState.Playing);
    }
  }

  void stop() {
    if (player != null) {
      player.release();
      player = null;
    }
    currentItem = null;
    abandonAudioFocus();
    onPlaybackStopped();
    setPlaybackState(PlaybackState.Stopped);
  }

  void skip() {
    if (playlist.next(Playlist.AddReason.MANUAL)) {
      playCurrent();
    }
  }

  void rewind() {
    playlist.previous();
    playCurrent();
  }

  void setPlaybackState(PlaybackState state) {
    playbackState = state;
    broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    updateNotification();
  }

  private void broadcastNowPlayingText() {
    broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
  }

  void setNotificationText(String text) {
    notificationText = text;
  }

  /** In the foreground with the notification while preparing or playing; out of it otherwise. */
  void updateNotification() {
    if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_play)
          .setContentTitle(notificationText)
          .setOngoing(true);
      if (playlist.className != null) {
        Intent screen = new Intent().setClassName(this, playlist.className)
            .putExtra("AutoPlayTrack", -1).putExtra("fromNotification", true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
      }
      startForeground(NOTIFICATION_ID, builder.build());
    } else {
      stopForeground(true);
    }
  }

  /** The title of the track playing, or of the track a PLAY after a download waits for. */
  String getTitle() {
    return title;
  }

  public String getNowPlayingText() {
    return title != null ? title : getString(R.string.no_track);
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Shares the screen's instance, so its current index and shuffle order are the ones played. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public PlaybackState getState() {
    return playbackState;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return playbackState == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return playbackState == PlaybackState.Stopped;
  }

  /** A track is prepared while it plays or is paused. */
  public boolean isPrepared() {
    return isPlaying() || isPaused();
  }

  /** In ms, -1 when no track is prepared. */
  public int getPosition() {
    return isPrepared() ? player.getPosition() : -1;
  }

  /** In ms, -1 when no track is prepared. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (player != null) {
      player.seekTo(position);
      broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** The current track comes from the network rather than from a file here. */
  public boolean isStreaming() {
    return currentItem != null && currentItem.isRemote() && currentItem.uri.equals(url);
  }

  /** Without a list, the mode reaches the service with the screen's list, which keeps it. */
  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist.repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist.shuffleMode;
  }

  /** A subclass's hook: the duration of the track at the path is known. */
  protected void onTrackDuration(String path, long duration) {
  }

  /** A subclass's hook: the player starts or resumes. */
  protected void onPlaybackStarted() {
  }

  /** A subclass's hook: the player pauses. */
  protected void onPlaybackPaused() {
  }

  /** A subclass's hook: the player stops. */
  protected void onPlaybackStopped() {
  }

  /** A subclass's hook: a track played to its end. */
  protected void onPlaybackCompleted() {
  }

  /** A subclass's hook: the player reads from a new path. */
  protected void onUrlSet(String path) {
  }
}
