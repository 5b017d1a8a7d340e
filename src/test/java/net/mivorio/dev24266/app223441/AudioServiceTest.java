/*
 * Exercises AudioService and SoundboardService on Robolectric. bind() builds a service, takes the
 * instance behind its binder and gives it a playlist. Commands then arrive as intents through
 * startCommand, and send() idles the paused main looper so the posted work runs. Time moves only
 * through idle(), so track ends and positions follow exact millisecond counts. A local receiver
 * records every broadcast the service sends, and states() drains the recorded STATE_CHANGED
 * values. Other tests read the foreground notification, the shadow AudioManager's focus requests
 * and a playlist loaded through Audio22206_PlaylistManager.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The services' jobs, driven as the screens drive them: bound, then sent commands by intent. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * This prefix begins every action, extra key and class name the tests build.
   */
  private static final String PACKAGE = "net.mivorio.dev24266.app223441.";
  /**
   * The length in ms of every source. Idling the looper by this much carries playback to a track's
   * end.
   */
  private static final int LENGTH = 10000;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast the service sends, in arrival order. states() and some tests clear it, so
   * checks only see what came after.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<? extends AudioService> controller;
  private AudioService svc;

  @Before
  public void setUp() {
    // The shadow stands in for the decoder: every source lasts LENGTH ms and is prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    // The filter covers the five broadcast actions the service sends.
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(PACKAGE + "broadcast." + name);
    }
    // Android matches an intent's categories against the filter, so the category is added in case
    // the service's broadcasts carry DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** Binds as the screens do and gives the service the list. */
  private void bind(Class<? extends AudioService> type, Playlist playlist) {
    Intent bind = new Intent(PACKAGE + "audio.action.START", null, app, type).putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
    controller = Robolectric.buildService(type, bind).create();
    // onBind returns a ServiceBinder, and its serviceRef gives the instance that the tests call
    // directly.
    svc = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    svc.setPlaylist(playlist);
    // The error count is reset so the unreadable-track test can expect exactly 1.
    svc.errorCount = 0;
    svc.setAutoPlay(false);
  }

  private void send(String action, int index) {
    // startCommand uses flags 0 and startId 1. idle(0) then runs the posted work without moving
    // the clock.
    controller.withIntent(new Intent(action, null, app, svc.getClass()).putExtra(PACKAGE + "extra.TRACK_INDEX", index)).startCommand(0, 1);
    idle(0);
  }

  private void idle(int ms) {
    // This advances the paused main looper's clock by ms and runs whatever falls due, for example
    // a track end after LENGTH.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
    String[] uris = new String[size];
    String[] titles = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      uris[i] = "http://media.example.com/" + i + ".mp3";
      titles[i] = "Track " + i;
      types[i] = "FILE";
    }
    // The expander's id and className name Audio22206. Its className is the screen that the
    // notification's content intent opens.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio22206/playlist_3", "Tracks");
    expander.className = PACKAGE + "Audio22206";
    expander.repeatMode = repeat;
    expander.shuffleMode = shuffle;
    return expander.expand(uris, titles, new String[size], types).build();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATE_CHANGED")) {
        states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
      }
    }
    // Because the recorded list is cleared here, each call returns only the states sent since the
    // last clear.
    broadcasts.clear();
    return states;
  }

  private ShadowAudioManager audioManager() {
    return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
  }

  @Test
  public void playsAnAssetWithANotificationThatReopensItsScreen() {
    Playlist playlist = playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
    playlist.folder = "audio";
    playlist.getItem(0).uri = "tone.wav";
    playlist.getItem(0).type = AudioItem.TrackType.ASSET;
    bind(AudioService.class, playlist);
    // The asset is the playlist's folder plus tone.wav, not an http URI, which is why isStreaming
    // is false.
    send(svc.getPlayAction(), 0);
    assertTrue(svc.isPlaying());
    assertEquals(LENGTH, svc.getDuration());
    assertFalse(svc.isStreaming());
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("Track 0 (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));
    Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(PACKAGE + "Audio22206", screen.getComponent().getClassName());
    // The content intent reopens Audio22206 with AutoPlayTrack -1 and fromNotification set.
    assertEquals(-1, screen.getIntExtra("AutoPlayTrack", 0));
    assertTrue(screen.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseResumeAndStopSendTheStatesAScreenReceives() {
    bind(AudioService.class, playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 1);
    // The second broadcast after play carries the track's title as the now-playing text.
    Intent text = broadcasts.get(1);
    assertEquals(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
    assertEquals("Track 1", text.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT"));
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertTrue(svc.isStreaming());
    idle(3000);
    send(svc.getPauseAction(), 1);
    // After the pause, 3000 more ms pass but the position stays at 3000. Resuming and idling 1000
    // ms then gives 3000 + 1000 = 4000.
    idle(3000);
    assertTrue(svc.isPaused());
    assertEquals(3000, svc.getPosition());
    send(svc.getPlayAction(), 1);
    idle(1000);
    assertEquals(4000, svc.getPosition());
    send(svc.getStopAction(), 1);
    assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), states());
    // Stopping reports position -1 and ends the foreground state.
    assertEquals(-1, svc.getPosition());
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }

  @Test
  public void skipAndRewindMoveToTheNextAndPreviousTrack() {
    bind(AudioService.class, playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    send(svc.getSkipAction(), 0);
    assertEquals("Track 1", svc.getCurrentItem().title);
    assertTrue(svc.isPlaying());
    send(svc.getRewindAction(), 0);
    assertEquals("Track 0", svc.getCurrentItem().title);
    assertEquals(0, svc.getPlaylist().getCurrentIndex());
  }

  @Test
  public void seekMovesThePositionAndTellsTheScreen() {
    bind(AudioService.class, playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    // The recorded list is cleared so the seek broadcast is the first one recorded.
    broadcasts.clear();
    svc.seekTo(7000);
    idle(0);
    assertEquals(7000, svc.getPosition());
    assertEquals(7000, broadcasts.get(0).getIntExtra(PACKAGE + "extra.SEEK_POSITION", 0));
  }

  /** At the end of a track: on to the next, and at the list's end a stop, the same track or the first. */
  @Test
  public void completionPlaysOnByTheRepeatMode() {
    bind(AudioService.class, playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    // With two tracks and repeat OFF, the first idle(LENGTH) moves to index 1 and the second ends
    // the list with a stop.
    idle(LENGTH);
    assertEquals(1, svc.getPlaylist().getCurrentIndex());
    assertTrue(svc.isPlaying());
    idle(LENGTH);
    assertTrue(svc.isStopped());

    svc.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(svc.getPlayAction(), 1);
    idle(LENGTH);
    assertEquals(1, svc.getPlaylist().getCurrentIndex());
    assertTrue(svc.isPlaying());

    svc.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    broadcasts.clear();
    // From index 1, the last track, ALL_TRACKS wraps to index 0, and that sends a fresh Preparing
    // and Playing.
    idle(LENGTH);
    assertEquals(0, svc.getPlaylist().getCurrentIndex());
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
  }

  @Test
  public void shuffleFollowsTheListsShuffledOrderToItsEnd() {
    Playlist playlist = playlist(5, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
    List<Integer> order = new ArrayList<>();
    // The expected order comes from stepping next() from -1 until it returns false. The index is
    // then reset so the service starts the same walk.
    for (playlist.setCurrentIndex(-1); playlist.next(Playlist.AddReason.MANUAL); ) {
      order.add(playlist.getCurrentIndex());
    }
    playlist.setCurrentIndex(-1);
    bind(AudioService.class, playlist);
    send(svc.getPlayAction(), -1);
    List<Integer> played = new ArrayList<>();
    // The current index is recorded for each track, and each idle(LENGTH) ends that track, until
    // the list's end stops playback.
    while (!svc.isStopped()) {
      played.add(playlist.getCurrentIndex());
      idle(LENGTH);
    }
    assertEquals(order, played);
  }

  /** The error comes after the stop, so the screen shows it in the title the stop cleared. */
  @Test
  public void aTrackThatCannotBeReadStopsWithAnError() {
    // The shadow player throws IOException when it is given this URI as its data source, so the
    // play fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/0.mp3"), new IOException());
    bind(AudioService.class, playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    assertTrue(svc.isStopped());
    assertEquals(1, svc.errorCount);
    // The error is the last broadcast, after the stop.
    Intent error = broadcasts.get(broadcasts.size() - 1);
    assertEquals("Unable to play Track 0", error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
  }

  @Test
  public void playAfterDownloadLoadsTheListFromItsManagerAndPlaysTheTrack() throws Exception {
    // The playlist is saved as JSON, and its load intent later travels to the service inside a
    // PendingIntent.
    new Playlist.PlaylistLoader(playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)).save(app, "Audio22206_playlist.json");
    Intent load = Audio22206_PlaylistManager.createLoadIntent(app, "Audio22206_playlist.json");
    bind(AudioService.class, null);
    Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(PACKAGE + "extra.TRACK_INDEX", 2)
        .putExtra(PACKAGE + "extra.PLAYLIST_ID", "Audio22206/playlist_3")
        .putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", Audio22206_PlaylistManager.getPlaylistManagerPrefix())
        .putExtra(PACKAGE + "extra.TITLE", "Track 2")
        .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    controller.withIntent(play).startCommand(0, 1);
    // The now-playing text comes from the TITLE extra at once, before the playlist has loaded.
    assertEquals("Track 2", svc.getNowPlayingText());
    Intent sent = shadowOf(app).getNextStartedService();
    // The service starts the playlist manager, and here that started service is created and run.
    Robolectric.buildService(Audio22206_PlaylistManager.class, sent).create().startCommand(0, 1);
    // This polls for up to 10 s of wall-clock time, running the looper's due tasks each round. If
    // playback never starts, the assert below fails.
    long end = System.currentTimeMillis() + 10000;
    while (!svc.isPlaying() && System.currentTimeMillis() < end) {
      idle(0);
      Thread.sleep(5);
    }
    assertTrue(svc.isPlaying());
    assertEquals("Audio22206/playlist_3", svc.getPlaylist().id);
    assertEquals("http://media.example.com/2.mp3", svc.getCurrentItem().uri);
  }

  @Test
  public void soundboardRestartsASoundOnASecondPlay() {
    bind(SoundboardService.class, playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    idle(3000);
    assertEquals(3000, svc.getPosition());
    // A second play of the same sound rewinds it from 3000 to 0 without sending any new state.
    send(svc.getPlayAction(), 0);
    assertEquals(0, svc.getPosition());
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals("Track 0 (Playing)",
        shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void soundboardPausesWhenHeadphonesAreUnplugged() {
    bind(SoundboardService.class, playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    send(svc.getPlayAction(), 0);
    // An audio-becoming-noisy broadcast stands for unplugged headphones, and idle(0) delivers it.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle(0);
    assertTrue(svc.isPaused());
  }

  /** Transient focus is asked for once while held, follows its losses, and is given back only while held. */
  @Test
  public void soundboardTakesAndGivesBackAudioFocus() {
    bind(SoundboardService.class, playlist(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
    // A stop before any play must not abandon focus.
    send(svc.getStopAction(), 0);
    assertNull(audioManager().getLastAbandonedAudioFocusRequest());
    send(svc.getPlayAction(), 0);
    ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
    // A second play while focus is held makes no new request, so the last request is still the
    // same object.
    send(svc.getPlayAction(), 0);
    assertSame(request, audioManager().getLastAudioFocusRequest());

    // A transient can-duck loss pauses playback but keeps focus. A later gain resumes it.
    request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertTrue(svc.isPaused());
    assertNull(audioManager().getLastAbandonedAudioFocusRequest());
    request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(svc.isPlaying());

    // Stop gives back the same focus request that play took.
    send(svc.getStopAction(), 0);
    assertSame(request.audioFocusRequest, audioManager().getLastAbandonedAudioFocusRequest());
  }
}
