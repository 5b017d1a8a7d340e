/*
 * Drives a playlist screen for audio tracks: it lists the tracks in a RecyclerView, sends play,
 * pause, stop, skip and seek requests to a bound AudioService, and repaints the seek bar, time
 * labels, title and play/pause buttons from that service's local broadcasts. The playlist is
 * either built in onCreate from resource arrays or loaded, expanded and saved by
 * Audio22211_PlaylistManager, which answers by broadcast; each arriving playlist is reconciled
 * with the one the service holds. A background CacheSyncTask keeps AudioCacheService's per-track
 * download and play states in line with the files on disk and with the player. onStart binds both
 * services and registers four receivers, and onStop unbinds and unregisters them, so code that
 * depends on a service null-checks audioService or cacheService. Track context menus open a
 * track-info dialog filled by background lookups, or set a track as ringtone, notification or
 * alarm sound after write-settings and storage permission steps.
 */
package net.mivorio.dev24266.app223441;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio22211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    static private boolean initialized = true;

    /**
     * Intent extra naming a track index to start playing; onCreate copies it into autoPlayTrack,
     * using -1 when the extra is absent.
     */
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track-info
     * dialog, 3 is the progress dialog whose preparation also launches the lookup.
     */
    private static final int DIALOG_TRACK_INFO_DIALOG = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
     * each track-info field has its own key so an open info dialog survives recreation.
     */
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_TRACK_URL = "LastBad7Html";
    /**
     * Holds contextItem in the Bundle. It is written only when non-null, so finding it on restore
     * means a track-info lookup was still running.
     */
    private static final String KEY_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    /**
     * KEY_CURRENT_TRACK, KEY_PLAYER_STATE and KEY_LIST_INDEX name entries in the activity's own
     * preferences written by saveListPosition, not Bundle entries.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * restoreListPosition reads this back and scrolls to it, defaulting to row 0.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request codes 1 to 3 serve both as permission request codes and as pendingRequestType
     * values; requestStoragePermission and onRequestPermissionsResult map each one back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Result code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_SYSTEM_WRITE_PERMISSION_ACTION = 50;

    /**
     * App name id from AnalyticsIds, filled once in onCreate; -1 means it has not been looked up
     * yet.
     */
    int appNameId = -1;
    /**
     * The sound-setting request parked while permission dialogs or the system settings screen are
     * up: request type and playlist row, both -1 when nothing is pending. Each end of that flow,
     * granted or not, resets them.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;

    /**
     * True while the track-info dialog is meant to be visible; set by showTrackInfo, cleared by
     * the dialog's OK button or by cancelling, and saved so onPrepareDialog refills the dialog
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog. showTrackInfo sets title, stream details and
     * description and blanks artist, album and year, so onPrepareDialog hides those three
     * sections.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; zero for a newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched: set before DIALOG_GETTING_TRACK_INFO is shown, read by
     * onPrepareDialog to start the lookup, and cleared when a result or error arrives or the
     * dialog is cancelled.
     */
    AudioItem contextItem;
    /**
     * The running lookup task. Result callbacks test it for null, so clearing it on error, cancel
     * or destroy makes a late result be ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL that isNewTrackUrl compares against; a live stream whose URI equals it gets an
     * empty info dialog instead of a fresh remote query. It is saved and restored with the
     * instance state.
     */
    volatile String lastTrackUrl;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; binding is asynchronous,
     * so each use null-checks it.
     */
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache service and its bound flag; cacheBound turns true only in onServiceConnected, so
     * onStop unbinds only a connection that was actually made.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcast;
    private boolean cacheBound;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The most recently started CacheSyncTask, which onStop cancels.
     */
    private CacheSyncTask cacheSync;
    /**
     * View references looked up lazily on first use; onStop nulls trackTitleView and seekBar so
     * they are found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons; applyToolbarColors overwrites both from the toolbar theme or
     * the swatch text color, with inactiveColor derived from activeColor.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    private int swatchColor;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStop clears both, and onStart binds only when both are false, so the player is
     * bound at most once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the playlist is managed by Audio22211_PlaylistManager (loaded, expanded, saved)
     * instead of built in onCreate; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu is not built or has no refresh action;
     * startRefreshSpinner needs it to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu
     * starts it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 is played by the next onServiceConnected or refreshList that reaches its
     * auto-play step; that step clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the options menu keeps its refresh action; set for manager-backed playlists.
     */
    private boolean needRefreshAction;
    /**
     * Flags gating which context-menu entries onCreateContextMenu adds and which of their
     * selections onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Next visibility the blink runnable applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so background lookup callbacks post
     * their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The playlist shown in the list. It is replaced by each loaded or expanded playlist, and by
     * the service's own instance when onServiceConnected finds both are the same list, so both
     * then share one object.
     */
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Track index to auto-play from the launch intent; -1 means none, and it is reset to -1 after
     * the attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * One helper shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio22211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Toggles the current time between visible and invisible while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each call applies blinkVisible and then flips it, so successive runs alternate the label
        // between shown and hidden.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posted to the UI thread after a remote lookup fails: closes the progress dialog, shows an
     * error toast and puts the item back as contextItem, which the error path had cleared.
     */
    private static class TrackInfoErrorRunnable implements Runnable {
        private final Audio22211 activity;
        private final AudioItem item;

        TrackInfoErrorRunnable(Audio22211 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.contextItem = item;
            Toast.makeText(activity, R.string.error_getting_track_information, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when the progress dialog is prepared with no contextItem: closes it and shows the
     * error toast, since there is nothing to look up.
     */
    private static class NoContextItemRunnable implements Runnable {
        private final Audio22211 activity;

        NoContextItemRunnable(Audio22211 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_getting_track_information, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives a RemoteInfoTask's result for a live stream. It is an inner class so onError can
     * use the activity's handler to reach the UI thread.
     */
    class RemoteTrackInfoListener implements RemoteInfoTask.TrackInfoListener {
        private final Audio22211 activity;
        private final AudioItem item;

        public RemoteTrackInfoListener(Audio22211 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // After an error, which cleared trackInfoTask, its toast is shown instead.
            if (activity.trackInfoTask != null) {
                // showTrackInfo clears the task and context item itself and posts the dialog work
                // to the handler.
                activity.showTrackInfo(item, trackInfo);
            }
        }

        @Override
        public void onError(String url, int code) {
            // Records an unreachable or unreadable stream, so it is not queried again.
            new Audio22211TrackInfoListener(activity, item).onError(url, code);
            // Clearing trackInfoTask here makes any later onTrackInfo call for this lookup do
            // nothing; the dialog and toast work is posted because this callback may run off the
            // UI thread.
            activity.contextItem = null;
            activity.trackInfoTask = null;
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Posted when an asset file cannot be opened for a lookup: closes the progress dialog, shows
     * the error toast and restores contextItem to the item.
     */
    private static class AssetErrorRunnable implements Runnable {
        private final Audio22211 activity;
        private final AudioItem item;

        AssetErrorRunnable(Audio22211 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_getting_track_information, Toast.LENGTH_LONG).show();
            activity.contextItem = item;
        }
    }

    /**
     * Builds the share text for one item. For title "Song", album "Best", no artist and year
     * "1999" the inner text is "Song (Best, 1999)"; the result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis opens only when at least one of album, artist and year is
                // non-empty; the present parts are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI follows the description after one space, giving e.g.
                // "Song (Best)" plus a space plus the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, result);
    }

    /*
     * Storage permission is requested at runtime. If it is already granted the
     * sound is set right away, otherwise the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        // The request is parked first, since both the rationale dialog and
        // onRequestPermissionsResult read it back from these fields rather than from the
        // arguments.
        pendingRequestType = requestType;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain the need for the permission and request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Positive asks for the permission under pendingRequestType, so the result's
                // request code maps back to the same sound type; negative or cancelling drops the
                // parked request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The track's position stays in pendingPosition.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio22211.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestType);
                                        // The callback method gets the result of the
                                        // request.
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestType);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission already granted, set the sound right away.
            switch (requestType) {
                // Each request code maps to its RingtoneManager type; position is the playlist row
                // chosen in the context menu.
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAudioFile(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAudioFile(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAudioFile(position, RingtoneManager.TYPE_ALARM);
                    break;

            }
            // Handled synchronously here, so nothing stays pending.
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onClick(View view) {
        // A null view has no id to match, so the click is ignored.
        int id;
        if (view != null) {
            id = view.getId();
        } else {
            return;
        }
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent so TRACK_INDEX refers to
                // it; the index is the playlist's cursor, or 0 with no playlist. Resetting
                // errorCount starts the service's error tally afresh.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio22211.this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio22211");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Audio22211.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio22211.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Skip buttons act on the service only while it plays this playlist; otherwise they
            // just move the local cursor and redraw the rows, and without a playlist they show an
            // error.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null,
                        Audio22211.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null,
                        Audio22211.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AddReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = currentShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming each
            // new mode.
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's, reshuffling when turning
     * shuffle on, then updates the icon and stores the mode name under PLAYLIST_MODE, which
     * currentShuffleMode reads first. A null or empty message shows no toast, as when the options
     * menu calls it.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that hasSameOrder reports as the local one is not shuffled a second
                // time here.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on keeps the current drawable and applies the active tint; off also resets the
     * drawable to the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            switch (mode) {
                case SHUFFLE:
                    buttonView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and ONE_TRACK uses the repeat-one
     * drawable. The two active modes end with activeColor as tint, OFF and any other value with
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, refreshes the icon and stores
     * the mode name under REPEAT_MODE for currentRepeatMode; a null or empty message shows no
     * toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service's playlist is this screen's, play otherwise. The buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connection to AudioService; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef; later code null-checks
            // it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service takes this playlist without auto-play. If the service
                    // already holds the same list, the activity adopts the service's instance and
                    // the adapter shows it, so both share one cursor and order. A different list
                    // in the service is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track from the launch intent wins over autoPlayFirst, and both
                    // are cleared once one plays. They wait for this callback because playTrack
                    // needs a service.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else {
                        if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }
            }
            // The icons are refreshed last, after the playlist may have been swapped for the
            // service's.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds and
            // onStart does not bind a second time. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is selected first, then requestMergeAndDelete is called with the
            // activity's own cache file name, and only then does the sync task start.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio22211_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Polls the service once a second to move the seek bar and current time. It reschedules itself
     * only while isPlaying is true, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // Position -1 means no position is known; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null URL that differs from lastTrackUrl; a null URL counts as not new,
     * so a live stream without a URI gets an empty info dialog.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastTrackUrl));
    }

    /**
     * Static with the activity passed in so CacheSyncTask can call it from its background thread.
     * Without a cache service or with an empty name it reports false; otherwise it tests whether
     * the service's path for the name exists.
     */
    static boolean hasCachedFile(Audio22211 activity, String name) {
        if ( activity.cacheService == null || name == null || name.length() == 0) {
            return false;
        }
        File file = new File(activity.cacheService.getFilePath(name));
        return file.exists();
    }

    /**
     * Update track info dialog.
     *
     * @param item the audio item to update
     * @param info The track information.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clearing the task first means the progress dialog's cancel listener no longer finds a
        // lookup to cancel.
        contextItem = null;
        trackInfoTask = null;
        if (handler != null) {
            // All dialog work runs on the handler's thread because the lookup callbacks that call
            // this may not be on it.
            handler.post(new Runnable() {
                public void run() {
                    String shoutcast;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo.empty() is compared by identity, so only that shared instance
                    // counts as no metadata. With a stream title, the dialog title becomes item
                    // title, two line breaks, then stream title.
                    if (info != null && info != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackTitle = info.getStreamTitle().length() > 0
                                ? item.title + nl + nl + info.getStreamTitle() : item.title;

                        // The status line reads online when status is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are emptied so the dialog hides those sections.
                    trackArtist =  "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription =  item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog's
                    // views.
                    showDialog(DIALOG_TRACK_INFO_DIALOG);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /** Clears the running track-info lookup and its item. */
    void resetTrackInfo() {
        trackInfoTask = null;
        contextItem = null;
    }

    /** A new track-info dialog starts scrolled to the top. */
    void bindTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track-info dialog is built anew from its layout when next shown. */
    void updateTrackInfoLayout() {
        removeDialog(DIALOG_TRACK_INFO_DIALOG);
    }

    /**
     * False when either the service or the playlist is missing; otherwise playlist.isSameAs
     * decides whether the service is playing this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    // Brings the service playlist in line with a newly loaded playlist, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match, it is handed over only if it is the same
                // list as the new one; otherwise the method returns and the service keeps its
                // other list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own cursor.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }
            // errorCount is reset to 0 every time a playlist is handed to the service, as
            // everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Return from the system write-settings screen. With the grant, the parked request
        // continues to the storage permission step; without it, the request is dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_WRITE_PERMISSION_ACTION) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingPosition != -1) {
                   requestStoragePermission(pendingRequestType, pendingPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * External storage counts only when its state is MEDIA_MOUNTED; a read-only mount fails this
     * check.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Checks in order: mounted storage, a playlist, an item at a valid position, not a live
     * stream, and a phone radio when the type is ringtone. Each failure shows its own toast;
     * success hands item, folder and type to SetRingtoneService.
     */
    private void setAudioFile(final int position, final int type) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type but
     * PHONE_TYPE_NONE does, so a device without telephony reports false.
     */
    private boolean hasPhoneRadio() {
        boolean result = false;

        TelephonyManager
                tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Only the three RingtoneManager types have a label and any other throws
     * IllegalArgumentException; setAudioFile, its only caller here, passes one of the three.
     */
    private String getTypeLabel(final int type) {
        int resource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * with the request; PlaylistManagerReceiver listens for the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.action.LOAD", null, this, Audio22211_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio22211_playlist.json");
        loadIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Background check of each playlist row's cache entry. It reads the owner's playlist and
     * services directly and returns whether any entry was changed, so onPostExecute redraws the
     * rows only then. Cancelling stops it at the next row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio22211 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changesFound = false;

            // With no playlist or no cache service there is nothing to check and it returns false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheReadable = NetworkChecker.isCacheEnabled();
                boolean downloadAllowed = NetworkChecker.isAvailable();
                // With the player connected the rows also get play states; without it only file
                // availability is checked.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, isCurrentPlaylist alone rules out every
                    // row in the checks below.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(ii);

                        if (item != null) {
                            String playlistItemUrl = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(playlistItemUrl);
                                // Two mismatches are corrected: an entry marked available whose
                                // file is gone, or whose cache is not readable, becomes
                                // unavailable; an unavailable DOWNLOADED entry becomes available
                                // if its file exists and otherwise falls back to NONE.
                                if (cacheItem.available) {
                                    boolean isCached = cacheReadable && hasCachedFile(owner, cacheItem.fileName);
                                    if (!isCached) {
                                        owner.cacheService.setItemAvailable(playlistItemUrl, false);
                                        changesFound = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheReadable && hasCachedFile(owner, cacheItem.fileName);
                                    if (isCached) {
                                        owner.cacheService.setItemAvailable(playlistItemUrl, true);
                                    } else {
                                        owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changesFound = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are sent to download only while the network
                                // allows it, and only for downloadable, non-live items. Entries
                                // marked PLAYING or STREAMING that are not the service's current
                                // track become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isSameItem) {
                                        owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.STOPPED);
                                        changesFound = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while running
                            // and PAUSED while paused; a stopped current track keeps its state.
                            if (isCurrentPlaylist && isSameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changesFound = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.PAUSED);
                                    changesFound = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same availability checks as the branch above, without any play states.
                    int count = owner.playlist.size();
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(ii);

                        if (item != null) {
                            String playlistItemUrl = item.uri;

                            if (owner.cacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(playlistItemUrl);

                                if (cacheItem.available) {
                                    boolean isCached = cacheReadable && hasCachedFile(owner, cacheItem.fileName);
                                    if (!isCached) {
                                        owner.cacheService.setItemAvailable(playlistItemUrl, false);
                                        changesFound = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheReadable && hasCachedFile(owner, cacheItem.fileName);
                                    if (isCached) {
                                        owner.cacheService.setItemAvailable(playlistItemUrl, true);
                                    } else {
                                        owner.cacheService.setItemState(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changesFound = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.cacheService;
                }
            }
            return changesFound;
        }

        @Override
        protected void onPostExecute(Object objChangesFound) {
            // The Boolean from doInBackground decides the redraw; a cancelled task changes nothing
            // on screen.
            Boolean changesFound = (Boolean) objChangesFound;
            if (!isCancelled() && changesFound) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download's state changed, so the rows are redrawn once the list is shown.
            if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Brings the rows' download and play states in line with the files and the player. */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            // owner is set before execute because doInBackground dereferences it. Each call starts
            // a new task and cacheSync keeps only the latest one.
            cacheSync = new CacheSyncTask();
            cacheSync.owner = this;
            cacheSync.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev24266.app223441.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Moves the cursor, then reads the item from the adapter at that row; without an adapter or
     * item, or without a service, nothing plays.
     */
    private void playTrack(int selectedItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(selectedItem);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist, with its error count and auto-play reset, before
                // the play intent names the row.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", selectedItem);

                startService(playIntent);
                // Nulling the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When already bound the UI refreshes now; otherwise the play intent doubles as
                // the bind intent and onServiceConnected refreshes the UI.
                if (serviceBound) {
                    refreshPlaybackUi();
                } else {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio22211_activity_title);
        // The playback controls come from a ViewStub; with NO_ID the inflated root keeps the id
        // from its own layout. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playbackControls = stub.inflate();
            if (playbackControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause, prev, next, shuffle and repeat all route to onClick; a control missing from
        // the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relaying out itself when the adapter's contents
        // change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameId feeds the app name used in share messages when there is no track to name.
        if (appNameId == -1) {
            appNameId = AnalyticsIds.getId(this);
        }

        boolean gettingTrackInfo = false;

        // A restored state brings back the track-info dialog texts, the status title and the menu
        // flags; a stored contextItem marks a lookup that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO_DIALOG);
            lastTrackUrl = savedInstanceState.getString(KEY_LAST_TRACK_URL);
            contextItem = savedInstanceState.getParcelable(KEY_TRACK_INFO);
            if (contextItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // A restored status text is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();

        if (intent != null) {
            // Explicit track to play once the service is ready; -1 when the launch intent has
            // none.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        // The playlist is not yet held by Audio22211_PlaylistManager. When Playlist.isExpandable
        // is true, the manager loads it in the background and it arrives by broadcast. Otherwise
        // it is built here synchronously from the resource arrays and shown.
        if (!Audio22211_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio22211_track_types, R.array.Audio22211_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load may use a saved playlist up to 86400000 ms (24 hours) old; with a
                // track-info dialog open or a lookup pending, the limit becomes 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {

                // The playlist is built from the four parallel resource arrays with the saved
                // shuffle and repeat modes, then shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.name = "Audio22211/playlist_6";
                expander = expander.setTracks(this, R.array.Audio22211_track_files, R.array.Audio22211_track_titles, R.array.Audio22211_track_descriptions, R.array.Audio22211_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist arrives by broadcast here. Only a fresh start recomputes expandability,
            // since a restored Bundle already holds it; an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio22211_track_types, R.array.Audio22211_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio22211_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; its OK button and cancelling both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;
        Dialog trackInfoDialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(
                        this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                trackInfoDialog = progressDialog;
        
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds and prepares a new one. With no task running, cancelling
                // does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            contextItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                trackInfoDialog = super.onCreateDialog(dialogId);
                break;
        }

        return trackInfoDialog;
    }

    /**
     * For the info dialog, each of artist, album, year, stream and description shows its heading,
     * divider and text only when its text is non-empty. For the progress dialog, preparing is what
     * starts the lookup for contextItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = contextItem;
            if (item != null) {
                // A live stream is queried remotely only when its URI differs from lastTrackUrl;
                // otherwise the info dialog opens at once with no stream details.
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        contextItem = item;
                        RemoteTrackInfoListener listener = new RemoteTrackInfoListener(this, item);
                        RemoteInfoTask streamTask = new RemoteInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                // Non-stream items are read by a metadata task: assets through a file descriptor,
                // everything else by URI.
                contextItem = item;
                MetadataListener listener = new Audio22211MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Asset path: folder "music" with file "a.mp3" gives "music/a.mp3"; a null
                        // or empty folder gives "a.mp3". Reading playlist.folder needs a playlist
                        // to be set.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        contextItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                LocalInfoTask uriTask = new LocalInfoTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the dialog is closed again through the handler.
            if (handler != null) {
                handler.post(new NoContextItemRunnable(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // The share action appears only when showShareAction is set, and then as an icon shown in
        // the bar; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = optionsMenu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh action exists only for manager-backed playlists; keeping its MenuItem lets
        // the spinner start, including one requested before the menu was built.
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the references to it, its item and the service are
        // dropped before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        contextItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        // This entry only reports that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, so refreshList can return there once the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio22211");
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat menu entries act only when a playlist exists; otherwise they fall through to
            // the base class.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (id == R.id.share) {
            // Share text: with a prepared track, the service's now-playing text (unless it is the
            // no_track string) plus, for a remote item, the URI; otherwise the playlist's current
            // item via describeItem. An empty result falls back to the app name label.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AnalyticsIds.getLabel(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // These entries leave handled false, so the base class also receives the selection.
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.stop) {
            // The stop entry counts as handled even without a service.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio22211.this, audioService.getClass()));
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu entry for the current shuffle mode; any mode other than SEQUENTIAL
        // checks the on entry.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                int id = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int requestType;

        // Codes 1 to 3 belong to the sound-setting flow; a grant maps the code to its
        // RingtoneManager type and sets the parked row's sound. A denial, or the empty result of a
        // cancelled request, does nothing.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                            requestType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                            requestType = RingtoneManager.TYPE_NOTIFICATION;
                            break;

                        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                            requestType = RingtoneManager.TYPE_ALARM;
                            break;

                        default:
                            requestType = -1;
                    }
                    if (requestType != -1) {
                        setAudioFile(pendingPosition, requestType);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The parked request is cleared after any result, including codes passed to the base
        // class.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: EXPANDED status expands again,
        // SAVED reloads with a 24-hour age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
    
            PlaylistStatus status = Audio22211_PlaylistManager.readStatus(this);
    
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // contextItem is stored only when set, which onCreate reads as a lookup still in progress.
        if (contextItem != null) {
            outState.putParcelable(KEY_TRACK_INFO, contextItem);
        }
        outState.putString(KEY_LAST_TRACK_URL, lastTrackUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_TITLE, trackTitle);
        outState.putString(KEY_TRACK_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_YEAR, trackYear);
        outState.putString(KEY_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START intent and the cache service together, once per start;
        // serviceBinding blocks a second bind while the first is pending.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("net.mivorio.dev24266.app223441.audio.action.START", null, this, AudioService.class);

                startIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Setup receivers
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED");
            serviceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcast.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("net.mivorio.dev24266.app223441.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Repaints playback state from what the service reports, or resets it while the service is
        // not yet connected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio22211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so it stops at its next row once the screen is stopped.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }
        // Unbinds when bound, or when a bind is pending or was disconnected. Both flags are reset
        // so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped view references are looked up again after restart; stopping the spinner also
        // clears a pending spinner request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the controls keep their background; the
        // text color is passed on, where -1 again means use the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio22211");
    }

    /**
     * Menu group ids encode the action and the item id carries the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone (only on a device with a phone radio), 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this reports
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 carries no row, so the base class handles it; otherwise the group picks the
        // action and the item id is the row.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need write-settings access, then
                    // storage permission, and only then does setAudioFile run; each step parks the
                    // request type and row.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Share builds the describeItem text for that row; without a playlist or
                        // item a toast explains and no share activity starts.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AnalyticsIds.getLabel(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Info remembers the row's item and shows the progress dialog, whose preparation
                // starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            contextItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download and play: a PendingIntent for the player carries the row, playlist id,
                // manager prefix, title and a PendingIntent to reload the saved playlist, and is
                // passed to the download request as its autoplay intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int playIntentId = IdGenerator.next();
                                Intent playIntent;
                                Playlist currentPlaylist = playlist;
                                String currentTitle = audioItem.title;
                                playIntent = new Intent("net.mivorio.dev24266.app223441.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_MANAGER_PREFIX", Audio22211_PlaylistManager.getPrefix());
                                if (currentTitle != null && !currentTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev24266.app223441.extra.TITLE", currentTitle);
                                }
                                Intent loadIntent = Audio22211_PlaylistManager.createLoadIntent(this, "Audio22211_playlist.json");
                                // Each PendingIntent gets a fresh request code from
                                // IdGenerator.next(), so it is not matched with an earlier
                                // PendingIntent for an equal intent.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,  IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the same request goes out as a DOWNLOAD intent that starts
                                    // that service.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio22211");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent download;
                                // Download only: through the bound cache service, or a DOWNLOAD
                                // intent with AUTOPLAY false when it is not bound. Live streams
                                // and non-downloadable items are skipped.
                                if (cacheService == null) {
                                    download = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", false);
                                    startService(download);
                                } else {
                                    cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;

                case 13:
                    if (playlist != null) {
                        // Cancelling a download needs the bound service; without it the selection
                        // does nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio22211");
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio22211.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (isCurrentPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio22211.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restart: the current track seeks to 0 and its stored progress is reset;
                    // another row only has its stored progress reset, keyed by the playlist's
                    // cache key for that row. The rows redraw when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean refreshList = false;

                        if (isCurrentPlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(itemId), 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(itemId), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Deletes the cached file, through the bound service or a DELETE
                            // intent that starts it.
                            if (cacheService == null) {
                                Intent delete = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports handled, even when its checks stopped it from acting.
            return true;
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text is saved even when the view
        // is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expansion by the manager: it gets a new playlist from the expander (name, modes
     * and class, no tracks set here) plus the four track array ids and the file name, and is told
     * to save afterwards. The PLAYLIST_EXPANDED or ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent;
        expandIntent = new Intent("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio22211_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio22211/playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Audio22211_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID", R.array.Audio22211_track_files);
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio22211_track_titles);
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio22211_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio22211_track_types);
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio22211_playlist.json");
        expandIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and otherwise swapping
     * its playlist, then scrolls to the saved row and handles any pending auto-play.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio22211));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            // Auto-play needs a connected service; otherwise the request waits for
            // onServiceConnected. It plays when the service is stopped, or paused on another list;
            // paused on this list, the pause is kept.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isNowPlaying);

                    if (doPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track is cleared whether or not it played.
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !isNowPlaying);

                    if (doPlay) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev24266.app223441.AudioActivity", MODE_PRIVATE);
    }

    /**
     * savedRepeatMode falls back to OFF, so the playlist and service fallbacks are reached only if
     * the preferences object is null; the saved choice wins over the playlist's own mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order for shuffle: saved choice, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // valueOf throws on a name that is not a RepeatMode constant; this class only stores
            // mode.name().
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int index = 0;

        if (preferences != null) {
            index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        int index = 0;

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1, nothing fully visible)
            // becomes 0. The playlist's state name and cursor are stored alongside.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // showCurrentTime() stops the blinking and makes the current time visible.
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist object goes to the manager through its static setter; the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.action.SAVE", null, this, Audio22211_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio22211_playlist.json");
        Audio22211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Re-reads the seek bar each call. While the service plays this playlist it enables seeking
     * and, once prepared, sets max, position, times and title and starts the poller if playing;
     * otherwise everything resets to 0:00 and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is shown only when no title is shown yet or
                    // it is the no_track text, so an error message or other status stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int position = audioService.getPosition();

                    // -1 from getPosition or getDuration means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the label
                // follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                // The rows are redrawn from the current cache and player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With the refresh item present the spinner shows now; otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the title color of the toolbar theme as activeColor; if the theme attribute is
     * missing, activeColor keeps its old value. inactiveColor is a secondary color derived from
     * it, or equal to it without a theme.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context popupContext = ThemeUtils.wrapTheme(this, themeRes);
                primaryTextColor = ThemeUtils.getTitleColor(popupContext);
                activeColor = primaryTextColor;
            }
        } else {
            activeColor = primaryTextColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            Context popupContext = ThemeUtils.wrapTheme(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryColor(popupContext, activeColor);
        }

        // Transport controls and time labels get activeColor; shuffle and repeat start inactive
        // until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Parks the request and explains; OK opens the system screen for this app's write-settings
     * access, whose return arrives in onActivityResult with code 50. Any other button or
     * cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:net.mivorio.dev24266.app223441"));
                                startActivityForResult(intent, REQUEST_CODE_SYSTEM_WRITE_PERMISSION_ACTION);
                            // The callback method gets the result of the
                            // request.
                            break;

                            default:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Reacts only while the service plays this screen's playlist; broadcasts about another list
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.STATE");
                intent.getIntExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant, as valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new title with the pause button and zeroed time; Stopped
                    // zeroes time, shows play and blanks a shown title; Playing repaints fully;
                    // Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Any state change re-syncs the cache entries and redraws the rows.
                startCacheSync();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev24266.app223441.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a new text blanks a shown title
                // instead, matching the Stopped handling above.
                String trackName = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.NOW_PLAYING_TEXT");
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }

                }
                setTrackTitle(trackName);
            } else if (!"net.mivorio.dev24266.app223441.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev24266.app223441.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's playlist with
     * the current repeat and shuffle modes, reconcile the service and refresh list and icons;
     * LOADED also saves and repaints playback. NOT_LOADED starts an expansion; an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service holds no list or
                // the old one. Without a service it stays false.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    isPlayingCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist localPlaylist = Audio22211_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // Here the method, not the local flag, checks the new playlist against the
                    // service.
                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingCurrentPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist localPlaylist = Audio22211_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops after EXPANDED even when no playlist came back.
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
