/*
 * Opens Audio22206 through the fixture's helpers and stubbed pages, then acts as a user would: it
 * taps rows and buttons and picks menu and context-menu items. After each action it runs the host,
 * then reads back the AudioService state, the rows as title|state, and the toasts, dialogs and
 * started intents. The served feed can be replaced inside a test, so that a refresh sees a changed
 * list. Timed behaviour is driven by idling the main looper for a set span.
 */
package net.mivorio.dev24266.app223441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The Audio22206 screen's jobs, from its start, with its services and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio22206Test extends AudioScreenFixture {
  /**
   * Two episodes with enclosures; together with the Morning and Live radio rows they make the four
   * rows checked below, with Episode 1 at index 2 and Episode 2 at index 3.
   */
  private static final String FEED = "<rss><channel><title>Show</title>"
      + "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://media.example.com/audio/ep1.mp3\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://media.example.com/audio/ep2.mp3\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";
  /**
   * What page() serves for the feed; a test may swap it before a refresh, and JUnit's new instance
   * for each test puts it back to FEED.
   */
  private String feed = FEED;

  @Override
  String page(String path) {
    // Serves the feed for .xml paths, a status line for paths ending in 7.html and the text ID3
    // audio for anything else. The status line's fields, in TrackInfo order, are 3 current
    // listeners, status 1, peak 9, max 50, 5 unique, bitrate 128, then the title, which keeps its
    // own comma.
    return path.endsWith(".xml") ? feed : path.endsWith("7.html") ? "<body>3,1,9,50,5,128,Song, Artist</body>" : "ID3 audio";
  }

  private void open() throws Exception {
    open(Audio22206.class, null);
  }

  /**
   * Reads a laid-out row only, since RecyclerView gives no holder for a row off screen; the state
   * text is empty for a row with no state, as in "Morning|".
   */
  private String row(int index) {
    View row = list().findViewHolderForAdapterPosition(index).itemView;
    return ((TextView) row.findViewById(R.id.row_title)).getText() + "|" + ((TextView) row.findViewById(R.id.row_state)).getText();
  }

  private String text(int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    host.run();
  }

  /**
   * Sets the app-op that the screen's write-settings check reads: ERRORED makes the screen send
   * the user to the settings page, and ALLOWED lets it go on.
   */
  private void setWriteSettingsMode(int mode) {
    shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
        .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
  }

  /**
   * Moves the main looper's clock forward, running the timed posts due in that span, then runs the
   * host.
   */
  private void advance(long millis) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.run();
  }

  @Test
  public void opensWithTheFeedExpandedIntoItsEpisodesAndSavesTheList() throws Exception {
    open();
    assertEquals(4, list().getAdapter().getItemCount());
    assertEquals("Morning|", row(0));
    assertEquals("Episode 2|", row(3));
    // Opening alone is enough for the list to be written to the files directory.
    assertTrue(new File(app.getFilesDir(), "Audio22206_playlist.json").exists());
  }

  @Test
  public void aTappedTrackPlaysPausesResumesAndStops() throws Exception {
    open();
    list().findViewHolderForAdapterPosition(0).itemView.performClick();
    host.run();
    AudioService service = host.get(AudioService.class);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Morning", text(R.id.track_title));
    // 3:20 stands for any duration from 200 000 to 200 999 ms: 200 s gives 3 minutes and 20
    // seconds.
    assertEquals("3:20", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Its notification reopens this screen.
    android.app.Notification playing = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals(Audio22206.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    // After 5.5 s the shown time is 0:05, because seconds are cut rather than rounded; the bar's
    // progress may differ from 5000 by up to 1000 ms.
    advance(5500);
    assertEquals("0:05", text(R.id.time_current));
    assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 1000);

    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    advance(500);
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    // Stop comes from the options menu rather than a button; it resets the time to 0:00 and marks
    // the row Stopped.
    shadowOf(screen).clickMenuItem(R.id.stop);
    host.run();
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("Morning|Stopped", row(0));
  }

  /** Play and Repeat tapped while the list is still loading leave the service stopped. */
  @Test
  public void playAndRepeatBeforeTheListHasArrivedPlayNothing() throws Exception {
    // Built without open(), so the looper is idled once but the playlist manager's load is left
    // unfinished.
    controller = Robolectric.buildActivity(Audio22206.class).setup();
    screen = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    // The manager's load is still under way.
    shadowOf(app).clearStartedServices();
    click(R.id.indicator_repeat);
    click(R.id.play);
    assertEquals(AudioService.PlaybackState.Stopped, host.get(AudioService.class).getState());
  }

  @Test
  public void nextPreviousAndTheSeekBarMoveThroughTheList() throws Exception {
    open();
    list().findViewHolderForAdapterPosition(0).itemView.performClick();
    host.run();
    AudioService service = host.get(AudioService.class);
    click(R.id.next);
    assertEquals("Live radio", service.getCurrentItem().title);
    assertEquals("Live radio|Streaming", row(1));
    click(R.id.prev);
    assertEquals("Morning", service.getCurrentItem().title);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; a setProgress from code
    // would pass false.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
    host.run();
    assertEquals(60000, service.getPosition());
  }

  @Test
  public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
    open();
    android.widget.ImageButton shuffle = (android.widget.ImageButton) screen.findViewById(R.id.indicator_shuffle);
    android.widget.ImageButton repeat = (android.widget.ImageButton) screen.findViewById(R.id.indicator_repeat);
    // Both buttons start with the same inactive tint, captured here before any tap.
    android.graphics.ColorFilter inactive = shuffle.getColorFilter();
    assertEquals(inactive, repeat.getColorFilter());
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertFalse(inactive.equals(shuffle.getColorFilter()));
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    // The first repeat tap repeats one song, the second repeats all.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    // The menu choices end with shuffle off and repeat single. After the screen is destroyed and
    // reopened, a shuffle tap turns shuffle on and a repeat tap moves from single to all, which
    // shows that both modes were kept.
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    controller.pause().stop().destroy();
    open();
    // The kept modes are the ones the buttons move on from.
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void refreshExpandsTheListAgainWithTheSpinnerUntilDone() throws Exception {
    open();
    android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    // The refresh item's action view stays expanded, showing the spinner, until the host has run
    // the refresh.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(android.support.v4.view.MenuItemCompat.isActionViewExpanded(refresh));
    host.run();
    assertFalse(android.support.v4.view.MenuItemCompat.isActionViewExpanded(refresh));
    assertEquals(4, list().getAdapter().getItemCount());
  }

  /** A refresh that adds an episode on top keeps the playing episode's place: Next plays the one after it. */
  @Test
  public void nextAfterARefreshThatAddsAnEpisodeInFrontPlaysTheFollowingEpisode() throws Exception {
    open();
    list().findViewHolderForAdapterPosition(2).itemView.performClick();
    host.run();
    // Inserts Episode 0 ahead of Episode 1, with neither a description nor a type.
    feed = FEED.replaceFirst("<item>", "<item><title>Episode 0</title><enclosure url=\"http://media.example.com/audio/ep0.mp3\"/></item><item>");
    shadowOf(screen).clickMenuItem(R.id.refresh);
    host.run();
    // Episode 1 was played from index 2 and sits at index 3 after the refresh; Next giving Episode
    // 2 shows that the service follows the item, not the old index.
    click(R.id.next);
    assertEquals("Episode 2", host.get(AudioService.class).getCurrentItem().title);
  }

  @Test
  public void trackInfoShowsTheStreamsStatusPageAndTheFilesTags() throws Exception {
    open();
    // Row 1 is the live stream, so its info comes from the status page served above.
    select(1, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Live radio\n\nSong, Artist", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
    // Status 1 is not offline, so the text begins with the online string; 3 and 5 are the current
    // and unique listener counts.
    assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)) && status.contains("3 (5 unique)"));

    dialog.dismiss();
    // Tags for Morning's file are set on the shadow retriever by its URL; a file has no status
    // page, so that view is hidden.
    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata("http://media.example.com/audio/morning.mp3",
        android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    select(0, R.string.audio_context_menu_track_info);
    dialog = ShadowDialog.getLatestDialog();
    assertEquals("The Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void aTrackIsSetAsRingtoneAfterThePermissionStepsButNotALiveStream() throws Exception {
    open();
    // The steps run in order: a dialog, the write-settings page opened for a result, the storage
    // permission request, then the SetRingtoneService start with the alarm type.
    setWriteSettingsMode(android.app.AppOpsManager.MODE_ERRORED);
    select(0, R.string.audio_context_menu_alarm_sound);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    setWriteSettingsMode(android.app.AppOpsManager.MODE_ALLOWED);
    // The result is delivered after the mode flips to ALLOWED, as if the user had granted it on
    // that page.
    shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    Intent started = shadowOf(app).peekNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
    assertEquals(android.media.RingtoneManager.TYPE_ALARM, started.getIntExtra("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_TYPE", 0));
    host.run();
    assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_ALARM));

    // Row 1 is a live stream, which is refused with a toast naming the kind of sound.
    select(1, R.string.audio_context_menu_notification_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackIsDownloadedPlayedFromTheCacheDeletedOrCancelled() throws Exception {
    open();
    select(0, R.string.download);
    // After a download from the menu, playing the row does not stream, and its menu offers Pause
    // while it plays.
    assertEquals("Morning|Downloaded", row(0));
    select(0, R.string.play);
    assertFalse(host.get(AudioService.class).isStreaming());
    assertTrue(menu(0).containsKey(screen.getString(R.string.pause)));
    select(0, R.string.stop);
    select(0, R.string.delete_download);
    assertTrue(menu(0).containsKey(screen.getString(R.string.download)));

    // Download and play starts playback of row 0 as well as fetching it.
    select(0, R.string.download_and_play);
    assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getState());
    assertEquals("Morning|Playing", row(0));

    // Index 2 is Episode 1; its menu items are looked up by title and handed to the screen
    // directly.
    screen.onContextItemSelected(menu(2).get(screen.getString(R.string.download)));
    // The download is under way (its request is held back) when it is cancelled.
    shadowOf(app).clearStartedServices();
    screen.onContextItemSelected(menu(2).get(screen.getString(R.string.cancel_download)));
    assertEquals("net.mivorio.dev24266.app223441.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void theScreenKeepsItsStateAcrossRecreationAndGoesUpHome() throws Exception {
    open();
    select(1, R.string.audio_context_menu_track_info);
    controller.recreate();
    // The helpers read from this field, so it must point at the new instance before any check.
    screen = controller.get();
    host.run();
    assertEquals(4, list().getAdapter().getItemCount());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
