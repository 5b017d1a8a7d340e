/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound playback service and a bound download-cache service. onStart binds both services
 * and registers local broadcast receivers; onStop saves an expandable playlist, cancels the cache
 * sync task, unbinds the services and unregisters the receivers. The playlist is either built
 * straight from resource arrays or loaded or expanded by a playlist manager service that answers
 * through broadcasts, after which the shared playlist is adopted and handed to the player. Shuffle
 * and repeat modes are stored in shared preferences, and those stored values take precedence over
 * the playlist's and the service's own modes. Track details are fetched by background tasks that
 * the progress dialog starts, then shown in an info dialog whose fields are carried across
 * rotation in the saved instance state.
 */
package net.mivorio.dev24266.app223441;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;

/**
 * Listens to its own control buttons and to row clicks and row context menus from PlaylistAdapter.
 * Nearly all state lives in instance fields that the service connections, broadcast receivers,
 * dialogs and lifecycle callbacks share, so most methods first check that the service or playlist
 * they need is still there.
 */
public class Audio26182 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null until the
     * first bind completes; most code paths test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the view when state
     * is saved and applied after layout when the dialog is prepared, so a rotated dialog reopens
     * at the same place.
     */
    int trackInfoScrollY;
    private int toolbarSwatchColor;
    /**
     * Chooses between loading the list through the playlist manager and building it straight from
     * resource arrays; it is saved and restored with the instance state and also decides whether
     * onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and survives rotation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. When the service already holds an equivalent list, this field is
     * switched to the service's object, so index and state changes made by either side are seen by
     * both.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * These four fields hold the text the info dialog shows; onPrepareDialog hides a section
     * whenever its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * The visibility the next blink tick applies to the current-time label; it flips after each
     * tick.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to reach the views from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. The first of
     * onServiceConnected or refreshPlaylistAdapter that finds both the list and the service
     * present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service: on connect it refreshes the controls, reconciles the two
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries only a weak reference, so the service obtained here can be null;
            // the checks that follow rely on that.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused track of this list makes the current-time label blink, the same cue the
                // Paused broadcast gives.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // A service with no list or an empty list is given this screen's list, with its
                // error count reset and autoplay turned off, so it does not start on its own.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // An equivalent list already in the service replaces the local object and the
                    // adapter's list, so both sides share one instance; an unrelated list in the
                    // service is left alone and the local list stays separate.
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(service_playlist);
                    }
                }
                // An autoplay index from the intent wins over the play-first request, and both are
                // cleared so neither fires again on a later reconnect. Example: AutoPlayTrack 4
                // plays row 4 and leaves playFirstPending false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn from the effective modes, which read the stored
            // preferences before the playlist or the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download-cache service, which records per-track download and playback
     * state for the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // The cache file is selected first and the merge of this screen's own cache file is
            // requested next; only after both calls does the sync task start, so it reconciles
            // against the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio26182_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the "listening to" share text for one item: the title followed by any artist, album
     * and year in parentheses, plus the URI for remote items; without a title, the URI alone;
     * without either, an empty argument. A null item also yields the formatted string around an
     * empty argument.
     */
    private String describeItem(AudioItem item) {
        String buf = "";
        if (item != null) {
            buf = item.title;
            if (buf == null || buf.length() <= 0) {
                // With no title the text is the URI when the URI is non-empty, otherwise an empty
                // string, so a null URI becomes "".
                buf = item.uri;
                if (buf != null && buf.length() > 0)
                    buf = item.uri;
                else
                    buf = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist, have_album, have_year;
                have_artist = (artist != null) && (artist.length() > 0);
                have_album = (album != null) && (album.length() > 0);
                have_year = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // present. Example: title "Song", artist "A", no album, year "1999" gives "Song
                // (A, 1999)"; only album "B" gives "Song (B)".
                if (have_artist || have_album || have_year) {
                    buf += " (";
                    if (have_artist) {
                        buf += artist;
                        if (have_album)
                            buf += ", " + album;
                        if (have_year)
                            buf += ", " + year;
                    } else {
                        if (have_album) {
                            buf += album;
                            if (have_year)
                                buf += ", " + year;
                        } else if (have_year)
                            buf += year;
                    }
                    buf += ")";
                }
                if (item.isRemote())
                    buf = (buf.length() > 0 ? buf + " " : buf) + item.uri;
            }
        }
        return getString(R.string.listening_to, buf);
    }

    /**
     * Applies a ringtone, notification or alarm choice to the row at index once storage write
     * permission is held. The type and index are stored first so onRequestPermissionsResult and
     * the dialog buttons can find them later; with the permission already held the change starts
     * at once and the pending values are cleared.
     */
    private void applyWithStoragePermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains it first; OK
            // requests the permission with the stored type as the request code, while Cancel, any
            // other button or a dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio26182.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio26182.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly and the pending values
                // stay set until the result arrives.
                ActivityCompat.requestPermissions(Audio26182.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Only the three request codes start a change; any other type just clears the pending
            // values.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file when it is no newer than
     * max_age milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. onCreate passes 0 when track info was on
     * screen or being fetched.
     */
    private void loadPlaylist(long max_age) {
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.action.LOAD",
                null, this, Audio26182_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio26182_playlist.json");
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the separate
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
        AlertDialog.Builder confirmdialog = new AlertDialog.Builder(Audio26182.this);
        confirmdialog.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create().show();
    }

    /**
     * Receives the result of a track-info lookup, which may come from a task callback. The task
     * and pending item are cleared at once, and the dialog work is posted to the handler so views
     * are touched only on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);
                String desc = "";
                // A null info and the object TrackInfo.empty() returns (compared by reference) are
                // both treated as no remote data: the dialog then shows only the item's title and
                // description.
                if (info != null && info != TrackInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    // A non-empty stream title goes under the item title after a blank line, for
                    // example "Radio" then an empty line then "Now Song".
                    if (info.getStreamTitle().length() > 0)
                        trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
                    else
                        trackInfoTitle = item.title;
                    // A non-zero status selects the online wording; listener counts, peak, maximum
                    // and bitrate follow on separate lines.
                    desc = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    desc += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    desc += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    desc += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                    desc += nl + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                // Artist, album and year are cleared here, so the dialog shows only the title, the
                // listener details and the description; an empty desc hides the listener section.
                trackInfoShoutcast = desc;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
                // the views only while it is set.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewTrackUrl(item.uri);
            }
        });
    }

    /** Clears the running track-info lookup and its item. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A new track-info dialog starts scrolled to the top. */
    void bindTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track-info dialog is built anew from its layout when next shown. */
    void updateTrackInfoLayout() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Forwards a remote lookup result to showTrackInfo, but only while both the screen and the
     * item can still be reached through their weak references.
     */
    class RemoteTrackInfoListener implements RemoteInfoTask.TrackInfoListener {
        WeakReference<Audio26182> screenRef;
        WeakReference<AudioItem> itemRef;

        RemoteTrackInfoListener(Audio26182 screen, AudioItem item) {
            screenRef = new WeakReference<>(screen);
            itemRef = new WeakReference<>(item);
        }

        public void onError(String url, int code) {
            // The empty result that follows shows the item's own title and description.
        }

        public void onTrackInfo(TrackInfo info) {
            Audio26182 screen = screenRef.get();
            if (screen != null) {
                AudioItem item = itemRef.get();
                if (item != null)
                    screen.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then redraws the
     * indicator, stores the mode and shows msg if given. The service's list is shuffled only when
     * its order differs from the local one, so a list shared by both (same object) is shuffled
     * once rather than twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name, and the stored value is what getEffectiveShuffleMode
        // returns from then on.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the indicator button passes a message that
        // appears as a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only switches to the primary tint; the other modes
     * restore the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service when bound, updates the local list, redraws the indicator,
     * stores the mode and shows msg if given; the stored value is what getEffectiveRepeatMode
     * later returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Starting tints for the controls; applyToolbarColors replaces both from the toolbar theme.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Exactly one of play and pause is visible. The pause button shows only when is_playing is
     * true and the service's list is this screen's list, so playback of another list still shows
     * play here. Both buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        boolean playing = is_playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL other than lastTrackUrl; null counts as unchanged.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastTrackUrl));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks
     * whether a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String file_name) {
        return cacheService != null && file_name != null && file_name.length() > 0
                && new File(cacheService.getFilePath(file_name)).exists();
    }

    /**
     * Stores the request type and row index, then asks the user to open the system screen that
     * lets this package write settings. The answer comes back through onActivityResult with
     * ACTIVITY_REQUEST_WRITE_SETTINGS, which continues into the storage permission step; Cancel or
     * a dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev24266.app223441"));
                                startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One toast is created lazily and reused, so a new message replaces the text of the toast
     * already shown instead of queueing another.
     */
    private Toast statusToast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * 0xffffffff is the value onCreate passes; for it the title colour of the toolbar theme
     * becomes the primary tint, and if that theme does not resolve the tint stays as it was. Any
     * other colour is used as given. The secondary tint is derived from the primary through the
     * toolbar theme, or equals the primary when the theme is missing.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xffffffff) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getTitleColor(ThemeUtils.wrapTheme(this, res));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            Context toolbar_context = ThemeUtils.wrapTheme(this, res);
            secondaryTint = ThemeUtils.getSecondaryColor(toolbar_context, primaryTint);
        }
        // Buttons, title and times take the primary tint; the shuffle and repeat indicators take
        // the secondary tint until their update methods recolour them.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryTint);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryTint);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) time_total.setTextColor(primaryTint);
    }

    /**
     * Brings each row's cache record in line with the file system and the player on a background
     * thread; it reads the activity's fields directly and returns whether any record changed, so
     * onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by startCacheSync before execute; the task has no other way to reach the screen.
         */
        Audio26182 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Whether caching is enabled and whether a download is possible are read once per
                // run and used for every row.
                boolean cacheEnabled = NetworkChecker.isCacheEnabled();
                boolean couldDownload = NetworkChecker.isAvailable();
                if (activity.audioService != null) {
                    // When this list is the one playing, the service's current item marks the
                    // current row; otherwise rows are compared against AudioItem.empty().
                    boolean is_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current_item = is_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    // The loop checks for cancellation on each row, so onStop can end a long pass
                    // early.
                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean is_current_track = item.isSameAs(current_item);
                        // Only tracks the cache already has a record for are reconciled; others
                        // are left as they are.
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cache_item = activity.cacheService.getCacheItem(uri);
                            if (cache_item.available) {
                                // An available item stays available only while the cache is
                                // enabled and its file present; otherwise it is marked unavailable.
                                if (!(cacheEnabled && activity.cachedFileExists(cache_item.fileName))) {
                                    activity.cacheService.setItemAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cache_item.fileName)) {
                                    activity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cache_item.state;
                            // A queued item is handed to the downloader only while a download is
                            // possible, and never when it is a live stream or not cacheable.
                            if (couldDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!is_current_playlist || !is_current_track)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the continue
                        // skips the change flag, so an idle player leaves the record untouched.
                        if (is_current_playlist && is_current_track) {
                            // Set playing, streaming or paused state for current track.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    int total = activity.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cache_item = activity.cacheService.getCacheItem(uri);
                            if (cache_item.available) {
                                if (cacheEnabled && activity.cachedFileExists(cache_item.fileName)) {
                                    // An available record whose file is still there needs no
                                    // change, so the row is skipped without setting the flag.
                                    continue;
                                }
                                activity.cacheService.setItemAvailable(uri, false);
                            } else {
                                // Records that are neither available nor downloaded are not
                                // touched in this branch.
                                if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cache_item.fileName)) {
                                    activity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * A cancelled run leaves the list as drawn.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after the next rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while a lookup runs; cancelling it cancels
            // the task, drops the pending item and removes the dialog so the next showDialog
            // builds a fresh one. With no task running, cancelling does nothing more.
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the system reopens one after
     * rotation, so the info fields are refilled and the lookup for a pending item is started here
     * rather than where the dialog was requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Views are filled only while the dialog is meant to be visible; a missing title
                // falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }
                    // Each section is a heading, a divider line and a text view; all three show
                    // when the field has text and are hidden with GONE otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View heading_line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (heading_line != null) heading_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    heading_line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (heading_line != null) heading_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    heading_line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (heading_line != null) heading_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    heading_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (heading_line != null) heading_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    heading_line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // layout; before layout the scroll view has no content height to
                            // scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (heading_line != null) heading_line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            // The lookup starts when the progress dialog is prepared, so after rotation the item
            // restored from the bundle is looked up again.
            case DIALOG_GETTING_INFO:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String current_url = item.uri;
                        // A live stream whose URL equals lastTrackUrl is not fetched again; the
                        // dialog shows the item's own fields through an empty TrackInfo.
                        if (isNewTrackUrl(current_url)) {
                            pendingTrackItem = item;
                            RemoteTrackInfoListener listener = new RemoteTrackInfoListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{current_url});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Files take one of two metadata readers: assets are read through a file
                        // descriptor, everything else by URI.
                        pendingTrackItem = item;
                        MetadataListener listener = new Audio26182MetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // A non-empty playlist folder is put in front of the asset name,
                                // for example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                String path = playlist.folder;
                                if (path != null && !"".equals(path))
                                    uri = path + "/" + uri;
                                // openFd throws when the asset cannot be opened; the catch then
                                // clears the lookup and posts a runnable that shows the dialog
                                // with the item's own title and description.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new AssetFailureRunnable(this, item));
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) handler.post(new NoTrackRunnable(this));
                break;
        }
    }

    /**
     * True while the info dialog is meant to be on screen; saved in the bundle and used in
     * onCreate to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    String trackInfoDescription;

    /**
     * Volatile, so a value written on one thread is visible to others; it is restored from the
     * bundle and compared against stream URLs by isNewTrackUrl.
     */
    volatile String lastTrackUrl;

    private TrackInfoLoader trackInfoLoader;
    /**
     * The item whose details are being fetched; non-null means a lookup is under way. It is saved
     * as a parcelable so a rotation restarts the lookup for the same item.
     */
    AudioItem pendingTrackItem;

    /**
     * Held so the progress dialog's cancel and onDestroy can stop the running lookup.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Declared static so it keeps no implicit reference to the activity; it reaches the screen and
     * the item only through weak references and shows the dialog with empty info.
     */
    static class AssetFailureRunnable implements Runnable {
        WeakReference<Audio26182> screenRef;
        WeakReference<AudioItem> itemRef;

        @Override
        public void run() {
            Audio26182 screen = screenRef.get();
            if (screen != null) {
                AudioItem item = itemRef.get();
                if (item != null)
                    screen.showTrackInfo(item, TrackInfo.empty());
            }
        }

        AssetFailureRunnable(Audio26182 screen, AudioItem item) {
            screenRef = new WeakReference<>(screen);
            itemRef = new WeakReference<>(item);
        }
    }

    /**
     * Static for the same reason; it only removes the progress dialog when the screen is still
     * reachable.
     */
    static class NoTrackRunnable implements Runnable {
        WeakReference<Audio26182> screenRef;

        @Override
        public void run() {
            Audio26182 screen = screenRef.get();
            if (screen != null) {
                screen.removeDialog(DIALOG_GETTING_INFO);
            }
        }

        NoTrackRunnable(Audio26182 screen) {
            screenRef = new WeakReference<>(screen);
        }
    }

    /**
     * Multi-line listener statistics for a stream; empty hides that section of the dialog.
     */
    String trackInfoShoutcast;

    /**
     * -1 until onCreate fills it; used to pick the app label for the fallback share text.
     */
    int appNameId = -1;

    /**
     * Request code for the write-settings screen; it must differ from the three permission codes
     * below, which double as switch keys in applyWithStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_RINGTONE     = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM        = 3;

    /**
     * The action and row waiting for a permission or settings round trip; -1 in both means nothing
     * is waiting, and every exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Identifiers for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The controls stub is inflated before any button lookup, saved state is restored before the
     * playlist is chosen, and the playlist path depends on whether the manager service is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio26182_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; the methods below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean getting_info = false;
        // -1 is the marker for not yet looked up.
        if (appNameId == -1) {
            appNameId = AnalyticsIds.getId(this);
        }
        // getting_info becomes true when the info dialog was showing or a lookup was pending; it
        // later forces a maximum age of 0 so the playlist is reloaded fresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getting_info = showingTrackInfo;
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) getting_info = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once so the controls do not flash the default text before
            // the service connects.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // With the manager idle, an expandable list is loaded through it, and a plain list is
        // built here from the four resource arrays and shown at once. With the manager busy, only
        // the flags and the spinner are set, and the list arrives later through
        // PlaylistManagerReceiver.
        if (!Audio26182_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio26182_track_types,
                    R.array.Audio26182_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean max_age_zero = showingTrackInfo || getting_info;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(max_age_zero ? 0L : 86400000L); // 24hr
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio26182/playlist_0";
                expander = expander.setTracks(this,
                    R.array.Audio26182_track_files,
                    R.array.Audio26182_track_titles,
                    R.array.Audio26182_track_descriptions,
                    R.array.Audio26182_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the effective getters, so the stored preferences win over
                // defaults.
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after rotation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio26182_track_types,
                        R.array.Audio26182_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio26182_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // Passing 0xffffffff makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live view only while
     * the dialog is showing; when it is absent onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a missing key restores as null.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * -1 means no swatch colour, and the controls keep their background; the text colour still
     * recolours the controls through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text_color) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(text_color);
    }

    /**
     * The row comes from pendingItemIndex, stored before the request. An empty or denied result
     * starts nothing, codes that are not this screen's go to super, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;


    /**
     * After the write-settings screen, the ringtone flow continues into the storage permission
     * step only if writing is now allowed and both pending values are set; otherwise the pending
     * values are cleared. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    applyWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio26182_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the playlist manager's answers. After a load or an expansion, the manager's shared
     * playlist becomes this screen's list while the repeat and shuffle modes in effect before the
     * swap are kept.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // was_current is computed before the list is replaced: true when the service holds
                // no list or an equivalent one. It can be true only with a bound service, so the
                // service calls further down run only then.
                boolean was_current = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    was_current = (service_playlist == null) || service_playlist.isSameAs(playlist);
                }
                // The modes are captured before the swap so the loaded list does not override the
                // user's choice.
                Playlist.RepeatMode save_repeat_mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode save_shuffle_mode = getEffectiveShuffleMode();

                Playlist shared_playlist = Audio26182_PlaylistManager.getSharedPlaylist();
                if (shared_playlist != null) {
                    playlist = shared_playlist;
                    playlist.repeatMode = save_repeat_mode;
                    playlist.shuffleMode = save_shuffle_mode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Saving right after a load writes the list back with the kept modes.
                    savePlaylist();
                    if (was_current) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so the list is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean was_current = false;
                if (audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    was_current = (service_playlist == null) || service_playlist.isSameAs(playlist);
                }
                Playlist.RepeatMode save_repeat_mode = getEffectiveRepeatMode();
                Playlist.ShuffleMode save_shuffle_mode = getEffectiveShuffleMode();

                Playlist shared_playlist = Audio26182_PlaylistManager.getSharedPlaylist();
                if (shared_playlist != null) {
                    playlist = shared_playlist;
                    playlist.repeatMode = save_repeat_mode;
                    playlist.shuffleMode = save_shuffle_mode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (was_current) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name the enum lacks. Only ERROR_EXPANDING stops the spinner.
                String status_code = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS");
                if (status_code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(status_code);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev24266.app223441.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download's state changed, so the rows are redrawn once the list is shown.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Brings the rows' download and play states in line with the files and the player. */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reacts to playback service broadcasts, but only while the service is playing this screen's
     * list; everything else is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED".equals(action)) {
                String state_string = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.STATE");
                intent.getIntExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState new_state = AudioService.PlaybackState.valueOf(state_string);
                switch (new_state) {
                    // While preparing, the title shows the service's now-playing text and the
                    // pause button appears early, with time and seek bar reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    // The seek bar is looked up again because onStop drops it. The title is
                    // cleared unless it already reads the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Pausing makes the current time blink until showCurrentTime stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the cache sync runs again so row states follow the
                // player, and the list is redrawn right away.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until a seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev24266.app223441.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time_current = TimeFormat.format(position);
                    setCurrentTimeText(time_current);
                }
            } else if ("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. While the service is stopped and the
                // title shows anything but the no-track string, the new text is replaced by "", so
                // a stopped player keeps a blank title.
                String title = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("net.mivorio.dev24266.app223441.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev24266.app223441.broadcast.ERROR".equals(action)) {
                // A service error message is shown in place of the track title.
                String error_message = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitleText(error_message);
                }
            }
        }
    }

    /**
     * The last text put in the title view; saved with the instance state and compared against the
     * no-track string in several places.
     */
    private String statusText;
    /**
     * Set when a bind is requested and cleared in onStop after unbinding, so onStart does not bind
     * twice while a connection is still pending.
     */
    private boolean bindPending = false;
    /**
     * When true, track 0 is played once both the list and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter clear it after using it.
     */
    private boolean playFirstPending;
    /**
     * Each tick flips the current time's visibility; showCurrentTime leaves it visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Read from the podcast preferences at each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * These flags gate the context menu entries and the matching actions; ringtone, notification
     * and alarm are on, share is off.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * A delayed ad load fills the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, container);
    }

    /**
     * Cancels a running lookup and drops the references; the services and receivers were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position, player state and current index are stored on every pause, and
     * restoreListPosition reads the position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, the manager's status decides what happens on return: an expanded
     * list is expanded again, a saved list is reloaded if less than a day old, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio26182_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24hr
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services once, guarded by bindPending, and registers each local receiver only
     * when its field is null so repeated starts do not register twice. The closing
     * updatePlaybackUi shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev24266.app223441.audio.action.START",
                    null, this, AudioService.class);
            // The player type extra is sent as 0, the same value the play intents below use.
            intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the player under the same guard; onStop unbinds
            // it separately, based on cacheBound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev24266.app223441.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev24266.app223441.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Hands new_playlist to the service while keeping the service's idea of what is playing. If
     * the service holds an equivalent list (isSameAs) in a different object, the current index is
     * carried over. If it holds an unrelated list, the method returns early and the service keeps
     * that list. If it holds no list, the index work is skipped and the new list is installed
     * directly.
     */
    private void syncWithServicePlaylist(Playlist new_playlist) {
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                // Called before the list comparisons that follow.
                Playlist.prepare();
                // The comparison is against the field playlist, not new_playlist; when they match,
                // the index carry-over is skipped and only the state is copied.
                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    // The service's index is kept when the new list holds the same item there;
                    // otherwise the current item is searched for by object and then by URI.
                    // Example: the service is at index 3 but the new list moved that track to
                    // index 5, so 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(new_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOf(current_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or lies out of range leaves the new list's
                    // own current index as it was.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                new_playlist.state = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The list is put in the manager's shared slot before the service starts, so the manager has
     * it when the save request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.action.SAVE",
                null, this, Audio26182_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio26182_playlist.json");
        Audio26182_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The playlist is saved before anything is released, and only when the manager is not already
     * saving or expanding. The cache task is cancelled, both services are unbound, and all four
     * receivers are unregistered with their fields reset so onStart can register them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio26182_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the activity hands over an instance across a configuration change
        // and is reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private TextView trackTitleView;

    /**
     * Also stores the text in statusText, which is saved with the state and compared against the
     * no-track string.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;

    /**
     * False when the service is unbound or there is no list; otherwise true when the service's
     * list is equivalent to this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null)
                ? playlist.isSameAs(audioService.getPlaylist())
                : false;
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. The seek bar is looked up
     * again on each call because onStop drops it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int duration;
                String time;

                seekBar.setEnabled(true);
                // A prepared player sets the bar's maximum to the duration and the position; -1
                // from the service shows 0:00. The title is replaced by the now-playing text only
                // when it is missing or reads the no-track string.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(time);
                    // While playing, the progress updater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                // Only user drags seek, and only while this list is the one
                                // playing; the time label follows the drag in either case.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves the seek bar and time label every 1000 ms while the service reports playing; once it
     * stops playing the runnable no longer reschedules itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. A list built here
     * without tracks, carrying only the name and the current modes, is placed in the shared slot
     * first; the manager is told to save after expanding, and the answer arrives as
     * PLAYLIST_EXPANDED or ERROR. The application context keeps the intent independent of this
     * activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio26182_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio26182/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = this.getClass().getName();
        Audio26182_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26182_track_files);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26182_track_titles);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26182_track_descriptions);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26182_track_types);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", "Audio26182_playlist.json");
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and only swaps its list afterwards, then restores the
     * scroll position. Pending autoplay runs only when the service is stopped, or paused on
     * another list, so a paused track of this list is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26182));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !is_current_playlist))
                        playTrack(autoPlayTrack);
                    // The autoplay index is consumed even when the service was busy and nothing
                    // started.
                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !is_current_playlist))
                        playTrack(0);
                } else {
                    // With nothing pending, returning here skips clearing playFirstPending.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev24266.app223441.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode substitutes DEFAULT_REPEAT_MODE for a missing key, so the playlist and
     * service values are consulted only when it returns null, which happens only without a
     * preferences object.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = DEFAULT_REPEAT_MODE;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = DEFAULT_SHUFFLE_MODE;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, DEFAULT_REPEAT_MODE.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Same rule for shuffle: the stored name, or SEQUENTIAL when none is stored; an
            // unknown name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, DEFAULT_SHUFFLE_MODE.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws.
     */
    private String getSoundTypeName(int type) {
        int name_res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name_res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name_res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name_res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name_res);
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid row, a non-stream item, and
     * telephony for the ringtone type, showing a long toast for whichever fails. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int item_index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(item_index)) {
                    item = playlist.getItem(item_index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds need no phone; only the ringtone type requires
                    // telephony.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no separate settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The share item is shown as an icon action when showShareAction is set, otherwise removed.
     * The refresh item stays only for expandable lists and is kept so the spinner can expand it; a
     * spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Checks the submenu entries that match the effective modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and a repeat mode outside ALL_TRACKS and ONE_TRACK checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent_item = menu.findItem(R.id.shuffle_mode);
        if (parent_item != null) {
            SubMenu submenu = parent_item.getSubMenu();
            if (submenu != null) {
                int submenu_item_id = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem submenu_item = submenu.findItem(submenu_item_id);
                if (submenu_item != null)
                    submenu_item.setChecked(true);
            }
        }
        parent_item = menu.findItem(R.id.repeat_mode);
        if (parent_item != null) {
            SubMenu submenu = parent_item.getSubMenu();
            if (submenu != null) {
                int submenu_item_id = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ALL_TRACKS:
                        submenu_item_id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenu_item_id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem submenu_item = submenu.findItem(submenu_item_id);
                if (submenu_item != null)
                    submenu_item.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE"; both values are stored as enum names.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * Repeat items need a playlist before they count as handled. The shuffle items apply their
     * mode but leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh stores the list position and asks the manager to rebuild the list, showing
            // the spinner until it answers.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio26182");
                handled = true;
                break;
            case R.id.share: {
                String buf = "";
                // A prepared player supplies the text, with the URI added for remote items.
                // Otherwise the local current item is described, and an empty result falls back to
                // the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        buf = getString(R.string.listening_to, text);
                    }
                    AudioItem item_info = audioService.getCurrentItem();
                    if (item_info != null && item_info.isRemote()) {
                        if (buf.length() > 0)
                            buf += " ";
                        buf += item_info.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        buf = describeItem(playlist.getCurrentItem());
                }
                if (buf.length() == 0) {
                    buf = getString(R.string.listening_to, AnalyticsIds.getLabel(this, appNameId));
                }
                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, buf);
                startActivity(share_intent);
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service when this list is playing; otherwise they only move the
     * local current index and redraw the rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio26182");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio26182.this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio26182.this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, Audio26182.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, Audio26182.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AddReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle_mode = getEffectiveShuffleMode();
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat_mode = getEffectiveRepeatMode();
                switch (repeat_mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio26182");
    }

    /**
     * The local current index is set first. Playback starts only when the adapter has an item at
     * that row and the service is bound. The play command goes through startService so playback
     * outlives the binding; when unbound the same intent is bound again, otherwise the controls
     * are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio26182.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id the action. onCreateContextMenu
     * adds groups 1, 2, 3, 4 and 6; groups 11 to 19 are handled here as well. An id of -1 goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem item_info;
        int position = item.getItemId();

        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio26182");
                break;
            // Pause and stop (16 and 17) apply only when the row is the current track of the list
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (is_current_track) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio26182.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (is_current_track) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio26182.this, audioService.getClass()));
                    }
                }
                break;
            // Rewind-to-start seeks the player to 0 for the current track and resets the stored
            // progress for the row's cache key; for other rows only the stored progress is reset,
            // and only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (is_current_track) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getCacheKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Download-and-play. A PLAY intent for AudioService is prepared with the row, playlist
            // id, manager prefix, title and a pending intent that reloads the saved playlist, so
            // playback can start once the download ends. Each PendingIntent gets a fresh request
            // code from IdGenerator because the platform treats intents that differ only in extras
            // as the same PendingIntent.
            case 11:
                if (playlist != null && (item_info = playlist.getItem(position)) != null && item_info.isDownloadable() && !item_info.type.isLiveStream()) {
                    int request_code = IdGenerator.next();

                    Playlist item_playlist = playlist;
                    String item_title = item_info.title;
                    Intent autoplay_intent = new Intent("net.mivorio.dev24266.app223441.audio.action.PLAY",
                            null, Audio26182.this, AudioService.class);
                    autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.TRACK_INDEX", position);
                    autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYER_TYPE", 0);
                    if (item_playlist != null)
                        autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_ID", item_playlist.id);
                    autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio26182_PlaylistManager.getActionPrefix());

                    if (item_title != null && !item_title.isEmpty())
                        autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.TITLE", item_title);
                    Intent load_intent = Audio26182_PlaylistManager.createLoadIntent(this, "Audio26182_playlist.json");
                    autoplay_intent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                    PendingIntent autoplay = PendingIntent.getService(this, request_code, autoplay_intent, 0);
                    if (autoplay != null) {
                        // A bound cache service gets the request directly; otherwise a DOWNLOAD
                        // intent carrying the same autoplay pending intent starts the cache
                        // service.
                        if (cacheService != null) {
                            cacheService.requestDownload(item_info.uri, false, true, autoplay);
                        } else {
                            Intent download_intent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", item_info.uri);
                            download_intent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", true);
                            download_intent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY_INTENT", autoplay);
                            startService(download_intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio26182");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only; live streams and items that are not downloadable are skipped.
            case 12:
                if (playlist != null && (item_info = playlist.getItem(position)) != null && item_info.isDownloadable() && !item_info.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", item_info.uri);
                        intent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        cacheService.enqueueDownload(item_info.uri);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null && (item_info = playlist.getItem(position)) != null) {
                    cacheService.cancelDownload(item_info.uri);
                }
                break;
            // Deleting works bound or unbound; unbound, a DELETE intent starts the cache service.
            case 19:
                if (playlist != null && (item_info = playlist.getItem(position)) != null) {
                    if (cacheService == null) {
                        Intent intent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", item_info.uri);
                        startService(intent);
                    } else {
                        cacheService.deleteCachedFile(item_info.uri);
                    }
                }
                break;
            // Ringtone, notification and alarm (1 to 3) first make sure system settings are
            // writable and then go through the storage permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            // Storing the item before showDialog lets onPrepareDialog start the lookup for it.
            case 6:
                if ((playlist != null) && ((item_info = playlist.getItem(position)) != null)) {
                    pendingTrackItem = item_info;
                    showDialog(DIALOG_GETTING_INFO);
                }
                break;
            // Share text for the row, falling back to the app label when the description is empty.
            case 4:
                if (shareAllowed) {
                    Intent send = null;
                    if (playlist != null) {
                        item_info = playlist.getItem(position);
                        if (item_info != null) {
                            String buf = describeItem(item_info);
                            if (buf.length() == 0) {
                                buf = getString(R.string.listening_to, AnalyticsIds.getLabel(this, appNameId));
                            }
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, buf);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (send != null) {
                        startActivity(send);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to
     * row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens until the time view has been
     * found once.
     */
    private void showCurrentTime() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any spin request that is still waiting.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before the menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu starts the spin.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Builds a row's context menu with the row position as each item id. Track info needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
