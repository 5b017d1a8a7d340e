/*
 * Runs a playlist screen whose rows, seek bar and transport buttons drive a bound AudioService by
 * starting it with action intents, while a bound AudioCacheService tracks per-track downloads. The
 * playlist is either built directly from resource arrays in onCreate or loaded, expanded and saved
 * through the Audio22206_PlaylistManager service. That service receives and returns the playlist
 * object through a static shared slot and answers with local broadcasts. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them. Track
 * details, ringtone permission steps and cache state checks run through managed dialogs, pending
 * fields and background tasks.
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

/**
 * Serves as the click listener of every transport button and as the row click and row context-menu
 * listener of PlaylistAdapter, which is why refreshPlaylistView passes this for three adapter
 * arguments.
 */
public class Audio22206 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextListener
{
    /**
     * One stored file name shared by the load, save and expand requests and by the load intent
     * built for download-then-play, so all of them read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio22206_playlist.json";
    
    
    /**
     * Optional int extra of the starting intent naming a row to play; onCreate copies it into
     * autoPlayTrack, with -1 when the extra is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    
    
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it,
     * with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    
    /**
     * -1 means not yet looked up; onCreate fills it once from AnalyticsIds.getId, and both share
     * paths use it to build a fallback text when nothing else is available.
     */
    int appNameId = -1;
    
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    
    
    /**
     * All four receivers below are registered on this manager in onStart and removed in onStop;
     * each field is null while its receiver is not registered, and onStart's null checks prevent a
     * second registration.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    
    private static boolean firstRun = true;
    /**
     * Codes 1 to 3 are used three ways: as pendingRingtoneType, as the runtime permission request
     * code, and as the key that onRequestPermissionsResult maps back to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell that result from the storage permission results.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Together with pendingTrackIndex, remembers which sound type and which row a ringtone request
     * is for while a permission dialog or the settings screen is open; -1 in both means nothing is
     * pending, and every accept, refuse or cancel path resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * The list shown in the rows. Null until onCreate builds it or a manager broadcast delivers
     * one; onServiceConnected may swap it for the service's own copy so row state follows the
     * service.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is only the value before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused toast, so repeated mode changes replace the text on screen instead of
     * stacking several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for buttons, texts and indicators; applyThemeColor overwrites both, and the indicators
     * use secondaryColor for off and primaryColor for on.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it outlives an unbind in onStop;
     * most callers check it for null because commands issued before the first connection have no
     * target.
     */
    private AudioService audioService;
    /**
     * serviceBound and bindingInProgress together gate binding: onStart binds only while both are
     * false, playTrack sets bindingInProgress before its own bind, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Reconciles this screen with the running service each time the binding is made, then starts
     * any requested track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service object itself, so
            // later calls go straight to the service instead of through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Drawn before the playlist is reconciled below; if the service is already on this
            // playlist, the seek bar, times and buttons show its state at once.
            refreshPlaybackUi();
            // Blink the time while the service is paused on this playlist
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            // A service with no playlist, or an empty one, is given this one, with its error count
            // reset and autoplay off, so a later play button press has tracks to work on. A
            // service holding a list that is not isSameAs this one is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Only when isSameAs holds does the activity switch to the service's object,
                    // with the adapter pointed at it, so the current index and play state written
                    // by the service show up in the rows.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested row wins over refreshPending; in either case the flags are cleared,
                // so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    // Play the requested track only once
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators use getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the modes of the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Set when the cache service connects; callers check it for null and, for downloads and
     * deletions, fall back to starting the service with an intent when it is not bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // selectFile comes before requestMergeAndDelete, naming the shared cache file before
            // the activity-specific file name is passed on; startCacheSync runs last because it
            // returns early while audioCacheService is null.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio22206_cache.dat");
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // trackInfoLoader is dropped together with the connection.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    
    /**
     * Each tick toggles the current-time view between visible and invisible; showCurrentTime makes
     * it visible again because the loop may stop on the invisible phase.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Blink the time field
            if (currentTimeView != null)
            {
                // Shows the view when blinkVisible is true and then flips the flag, so the next
                // tick hides it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     * Saved across recreation with KEY_REFRESH.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once the service and playlist are both ready; consumed and cleared
     * by onServiceConnected or refreshPlaylistView.
     */
    private boolean refreshPending;
    /**
     * Null when the refresh item was removed from the menu or the menu is not built yet; the
     * refresh animation is started and stopped through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the playlist comes from the manager service, as decided by Playlist.isExpandable
     * from the track type and file arrays; when true, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last title passed to setTrackTitle, kept even when no title view exists. Code compares it
     * with the no_track string to tell a real title from the placeholder, and onCreate restores it
     * after recreation.
     */
    private String statusText;
    private boolean configRetained;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Visibility phase of the blinking current-time view; see blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the track info
     * callbacks run there, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    
    /**
     * Copies the service position into the seek bar and the current time once a second. It
     * re-posts itself only while the service reports playing, so a pause or stop ends the loop;
     * refreshPlaybackUi starts it again. A position of -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * this one. Broadcast handling, the previous and next buttons and the seek bar all depend on
     * it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrent = (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
        return playingCurrent;
    }
    
    /**
     * Row index to start once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Row whose details are being fetched; non-null means a lookup is pending. It is saved in the
     * instance state, so a recreated activity reloads its playlist at once and the progress dialog
     * can restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Dropped together with the cache service connection.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * The trackInfo strings are the text of dialog 2; onPrepareDialog shows a section only when
     * its string is non-empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose server answered with status 0; isNewTrackUrl compares
     * against it, and volatile makes each write visible to reads on other threads.
     */
    volatile String lastTrackUrl = null;
    /**
     * View of dialog 2, inflated when the dialog is created and refilled in onPrepareDialog on
     * every show.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside dialog 2; onSaveInstanceState reads it from the view
     * and onPrepareDialog scrolls back to it. New details reset it to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Bundle keys for onSaveInstanceState and onCreate; the strings themselves are the stored
     * keys, so both sides must use the same constants.
     */
    private static final String KEY_LAST_TRACK_URL = "LastBad7Html";
    private static final String KEY_SHOWING = "ShowingTrackInfo";
    private static final String KEY_TRACK = "GettingTrackInfo";
    private static final String KEY_TITLE = "TrackInfoTitle";
    private static final String KEY_ALBUM = "TrackInfoAlbum";
    private static final String KEY_ARTIST = "TrackInfoArtist";
    private static final String KEY_YEAR = "TrackInfoYear";
    private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS = "StatusText";
    private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extras put on intents for the audio service: the row index to play and the player type,
     * which this class always sends as 0.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev24266.app223441.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev24266.app223441.extra.PLAYER_TYPE";
    private static final String KEY_SCROLLY = "TrackInfoScrollY";
    /**
     * True while dialog 2 is open; its OK button or cancelling it clears the flag. onCreate passes
     * 0 as the maximum age to loadPlaylist when it is set, and onPrepareDialog fills the dialog
     * only when it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * Builds the share text for one item: the title, then album, year and artist in brackets,
     * joined by commas and each left out when empty, then the uri for a remote item. An item with
     * no title yields just its uri, and a null item an empty argument. Example: title Song, album
     * A, no year, artist B gives "Song (A, B)", wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String prefix;
                msg = item.title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                if (showAlbum || showYear || showArtist)
                {
                    msg += " (";
                    if (showAlbum)
                    {
                        msg += album;
                        if (showYear)
                        {
                            msg += ", " + year;
                        }
                        if (showArtist)
                        {
                            msg += ", " + artist;
                        }
                    }
                    else if (showYear)
                    {
                        msg += year;
                        if (showArtist)
                        {
                            msg += ", " + artist;
                        }
                    }
                    else if (showArtist)
                    {
                        msg += artist;
                    }
                    msg += ")";
                }
                // Remote items also carry their address, separated from the title part by a space.
                if (item.isRemote())
                {
                    if (msg.length() > 0)
                    {
                        prefix = msg + " "; 
                    }
                    else 
                    { 
                    	prefix = msg; 
                    } 
                    msg = prefix + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                msg = item.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }
    
    /**
     * Entry point for sound-type requests once write-settings access is known to be granted. With
     * storage permission already granted it calls setAsRingtone straight away and clears the
     * pending fields; otherwise it asks for the permission, first through an explanation dialog
     * when the system says one should be shown, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            // requestCode is 1, 2 or 3 and is translated to the matching RingtoneManager type; any
            // other value sets nothing.
            switch (pendingRingtoneType)
            {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
    
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingRingtoneType is passed as the request code so
                                    // onRequestPermissionsResult knows which sound type was asked
                                    // for.
                                    ActivityCompat.requestPermissions(Audio22206.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
    
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
    
    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds as
     * an extra. The answer arrives in PlaylistManagerReceiver: PLAYLIST_LOADED installs the list
     * and PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Context context = this;
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.action.LOAD", null, context, Audio22206_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(intent);
    }
    
    /**
     * The same listener serves OK and Cancel, so listeners must switch on which; closing with back
     * or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio22206.this);
        AlertDialog confirmDialog = builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create();
        confirmDialog.show();
    }
    
    /**
     * Result handler of every track info lookup. It clears the pending lookup at once, then posts
     * the dialog work to the main thread: it closes progress dialog 3, builds the texts of dialog
     * 2 and shows it. With real stream info the title gains the stream title after a blank line
     * and a status block lists online state, listeners and bitrate; with empty info only the item
     * title and description remain.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
        	Runnable r = new Runnable() 
            {
                @Override
                public final void run() 
                {
                	removeDialog(3);
                	String msg;
                	// Compared by identity, so only the exact object from TrackInfo.empty() counts
                	// as no result; any other object is shown as stream info.
                	if ((info != null) && (info != TrackInfo.empty())) 
                	{
                    	String linesep = System.getProperty("line.separator");
                		if (info.getStreamTitle().length() > 0) 
                		{
                    		trackInfoTitle = item.title + linesep + linesep + info.getStreamTitle();
                		}
                		else 
                		{
                    		trackInfoTitle = item.title;
                		}
                		// A non-zero status selects the online text and 0 the offline text; each
                		// status line is separated by the system line separator.
                		msg = getString(info.status != 0 ? 
                        		R.string.metadata_status_online :
                        		R.string.metadata_status_offline) + linesep +
                        		getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linesep +
                        		getString(R.string.metadata_peak_listeners, info.peakListeners) + linesep +
                        		getString(R.string.metadata_max_listeners, info.maxListeners) + linesep +
                        		getString(R.string.metadata_bitrate, info.bitrate);
                	}
                	else 
                	{ 
                		trackInfoTitle = item.title;
                		msg = "";
                	}
                	trackInfoShoutcast = msg;
                	// Stream lookups fill no tag fields, so these sections are emptied and
                	// onPrepareDialog hides them.
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                	trackInfoYear = "";
                	trackInfoDescription = item.description;
                	// A fresh result always opens at the top of the description.
                	trackInfoScrollY = 0;
                	showingTrackInfo = true;
                	showDialog(2);
                	
                    isNewTrackUrl(item.uri);
                }
            };
            handler.post(r);
        }
    }
    
    /** Clears the running track-info lookup and its item. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track-info dialog starts scrolled to the top. */
    void bindTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The track-info dialog is built anew from its layout when next shown. */
    void updateTrackInfoLayout()
    {
        removeDialog(2);
    }

    /**
     * SHUFFLE keeps the current drawable and gets the primary tint; SEQUENTIAL and any other value
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the activity's playlist first, shuffling it when turning shuffle on,
     * then to the service's playlist. The mode is stored under PLAYLIST_MODE, where getShuffleMode
     * reads it before anything else, and a toast appears only for a non-empty message, so the menu
     * calls that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needReshuffle = true;
                if (playlist != null)
                {
                    // The service's list is shuffled only when hasSameOrder says its order differs
                    // from the activity's list; with no activity playlist it is always shuffled.
                    needReshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needReshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit returns after the preferences are written, so the stored mode is in place
                // before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the primary
     * tint, OFF and any other value the secondary tint with the plain repeat drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the mode on the service and on the activity's playlist, whichever exist, updates the
     * indicator, stores the mode under REPEAT_MODE for getRepeatMode and shows the message when
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is on
     * this playlist, so a service playing another list leaves the play button showing. The views
     * are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean playingCurrent  = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when the uri is non-null and differs from lastTrackUrl, the last stream recorded as
     * offline.
     */
    private boolean isNewTrackUrl(String url)
    {
        return url != null && !url.equals(lastTrackUrl);
    }
    
    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * app; the result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
     * continues with the storage permission step when access was given. The pending fields carry
     * the request across.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;
        
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev24266.app223441"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * Ignores null or empty text; the toast is created once and then only has its text replaced.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * customColor of -1 means no swatch: the title colour of the toolbar theme is used when
     * R.attr.toolbar_theme resolves to a non-zero resource, otherwise primaryColor keeps its
     * previous value. secondaryColor starts equal to primaryColor and is replaced by the theme's
     * secondary colour for it when the theme resolves. Both are then applied to the buttons, the
     * title and time texts and the indicators.
     */
    private void applyThemeColor(int customColor)
    {
        int toolbarTheme;
        if (customColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(Audio22206.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                customColor = ThemeUtils.getTitleColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                primaryColor = customColor;
            }
        }
        else
        {
            primaryColor = customColor;
        }
        
        secondaryColor = primaryColor;
        
        toolbarTheme = ThemeUtils.resolveResourceId(Audio22206.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }
        
        ImageView iv;
        
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that the device has telephony;
     * each failure shows its own long toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        final boolean mediaExternalStorageAvailable = isStorageMounted();
        
        if (mediaExternalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio22206.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Fails only when the type is TYPE_RINGTONE and hasTelephony is false;
                        // notification and alarm sounds go ahead on devices without a phone.
                        if (!(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(Audio22206.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Audio22206.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio22206.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio22206.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio22206.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up once and cached; onStop leaves this cache in place.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Marks index as current in the playlist, then takes the item from the adapter; with no
     * adapter, no item or no service nothing more happens. Otherwise the service gets this
     * playlist with its error count reset and autoplay off and is started with its play action and
     * the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            
            Intent selectIntent = new Intent(audioService.getPlayAction(), null, Audio22206.this, audioService.getClass());
            selectIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(selectIntent);
            
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text.
            titleView = null;
            
            // This bind happens only while audioService is still set but serviceBound is false, as
            // after onStop or a disconnection; onServiceConnected then refreshes the UI, otherwise
            // it is refreshed now.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(selectIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }
    
    /**
     * Maps the three RingtoneManager types to their label strings; any other type throws
     * IllegalArgumentException. setAsRingtone is only called with these three types.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }
    
    /**
     * statusText is updated before the view lookup, so the text survives in the instance state
     * even when no title view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    /**
     * Starts a fresh expansion: an expander builds a playlist with this class's name and the
     * current modes, which is stored in the manager's shared slot, and the manager is then started
     * with the file, title, description and type arrays and told to save afterwards. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Context appContext = getApplicationContext();
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.action.EXPAND", null, appContext, Audio22206_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = ("Audio22206/playlist_3");
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Stored before the intent is sent, so the manager finds this playlist when it handles
        // EXPAND.
        Audio22206_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID", R.array.Audio22206_track_files);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio22206_track_titles);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio22206_track_descriptions);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio22206_track_types);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps the playlist, then scrolls to the
     * saved position. With no recycler view it stops before anything else.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                int itemLayoutId = R.layout.audio_list_row_audio22206;
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, itemLayoutId);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
        }
        else
        {
            return;
        }
        
        // Runs after every refresh, so a replaced list returns to the saved row.
        restoreListPosition();
        
        // A pending autoplay row or refreshPending starts playback only when the service is
        // stopped, or paused on a different playlist; a service that is playing, or paused on this
        // playlist, is left as is. Either way the request is consumed.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !playingCurrent)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !playingCurrent)
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }
    
    /**
     * A named preferences file for the modes, separate from the per-activity getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev24266.app223441.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    
    /**
     * The saved preference wins; since getSavedRepeatMode falls back to OFF when the key is
     * missing, the playlist, service and default branches run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        
        repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: saved preference, else the playlist, else the service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        
        shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored string that names no RepeatMode makes valueOf throw
            // IllegalArgumentException; the same holds for the shuffle mode below.
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        return shuffleMode;
    }
    
    /**
     * Scrolls to the row saved under listIndex, or row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
            {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    
                    // With a playlist, its state name and current index are stored next to the
                    // position.
                    if (playlist != null)
                    {
                        String playerState = playlist.state.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view when the item exists; otherwise leaves
     * progressPending set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Start it once the refresh menu item exists
            progressPending = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not restart the
        // animation.
        progressPending = false;
    }
    
    /**
     * Before API 23 (M) there is no write-settings grant, so it counts as given.
     */
    private boolean canWriteSettings()
    {
        boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }
        
        return can;
    }
    
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone.
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }
    
    private static boolean isStorageMounted()
    {
        boolean mediaExternalStorageAvailable;
        // Only MEDIA_MOUNTED counts; read-only or absent storage makes setAsRingtone refuse.
        mediaExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        
        return mediaExternalStorageAvailable;
    }
    
    /**
     * Re-reads the seek bar on every call and redraws from the service. When the service is on
     * this playlist the bar is enabled, and for a prepared player its maximum is the duration and
     * the position and times come from the service; a position or duration of -1 shows 0:00.
     * Otherwise the bar is disabled and reset, both times show 0:00, the title becomes no_track
     * and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        boolean isPlayingCurrentPlaylist = false;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                isPlayingCurrentPlaylist = true;
                seekBar.setEnabled(isPlayingCurrentPlaylist);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view cache was cleared, no title exists
                    // or the placeholder is shown, so an error text set by the ERROR broadcast
                    // otherwise stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener is set on each refresh. User drags seek the service only while it
                // is on this playlist, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                        
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
                        {
                            if ((fromUser) && (audioService != null))
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTime(TimeFormat.format(seekPosition));
                            }
                        }
                    });
                
                // The buttons follow isPlaying only in this branch, where the service is on this
                // playlist.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // isPlayingCurrentPlaylist is still false here, so the bar is disabled.
                seekBar.setEnabled(isPlayingCurrentPlaylist);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager through its shared slot before sending SAVE, so
     * the manager writes this object to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist()
    {
        Context context = this;
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.action.SAVE", null, context, Audio22206_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio22206_PlaylistManager.setSharedPlaylist(playlist);
        context.startService(intent);
    }
    
    // Hands a newly loaded playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens, and a service holding no playlist simply
        // receives the new one. If the service's list neither matches the current one nor isSameAs
        // the new one, the method returns without touching the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the service's index when the new list has the same item there;
                    // otherwise finds the current item in the new list by item, then by uri.
                    // Example: the service is on index 3 and the reloaded list has one more track
                    // in front, so the item is found at 4 and that index becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // -1 is not a valid index, so a track that is absent from the new list leaves
                    // its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so its rows show playing
                // or paused correctly.
                newPlaylist.state = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    
    /**
     * Ends any blinking and leaves the time visible; used wherever playback is not paused.
     */
    private void showCurrentTime()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored; any other row is played and a play event is logged.
        if (index >= 0)
        {
            playTrack(index);
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio22206");
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio22206_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Class names of possible parent screens come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        boolean canReach = parentChecker.isReachable(this, "material");
        return canReach;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Only the write-settings result is handled here: with access now granted and a request
     * pending, the flow continues at the storage permission step; without it the pending request
     * is dropped. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Play gives the service this playlist and starts it at the current row, or 0 without a
     * playlist; pause and stop send their actions. Previous and next go to the service only while
     * it plays this playlist; otherwise they just move the current row of the local list and
     * redraw. Shuffle toggles two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio22206.this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio22206");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio22206.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio22206.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingCurrentPlaylist is true only with audioService set, so the service
                // calls below need no separate null check.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio22206.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio22206.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio22206.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AddReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio22206.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
            }
        }
    }
    
    /**
     * The group id of each entry names the action and the item id carries the row index, which
     * onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info. Invalid rows get no menu; the entries depend on the flags at the end of the class, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, with its title as header; a
                // null item gets the generic header.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The context menu item id carries the track index and the group id the action, as set up
        // in onCreateContextMenu.
        int index = item.getItemId();
        
        // An id of -1 carries no row index, so such entries go to super.
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                default:
                    handled = super.onContextItemSelected(item);
                    break;

                // Each sound type first checks write-settings access: with it, the storage
                // permission step runs next; without it, the settings screen is requested and
                // onActivityResult resumes the same request. The entry counts as handled even when
                // the type is disabled.
                case 1:
                    // set selected track as ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
        
                case 2:
                    // set selected track as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
        
                case 3:
                    // set selected track as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
        
                case 4:
                    // share track information
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                String trackMessage = buildNowPlayingText(trackItem);
                                // Falls back to a label based on appNameId when the text comes out
                                // empty.
                                if (trackMessage.length() == 0)
                                {
                                    trackMessage = getString(R.string.listening_to, AnalyticsIds.getLabel(Audio22206.this, appNameId));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                            }
                            else
                            {
                                Toast.makeText(Audio22206.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio22206.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
        
                // Only records the item and opens progress dialog 3; onPrepareDialog for that
                // dialog starts the actual lookup from trackInfoItem.
                case 6:
                    // show track information dialog
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackInfoItem = trackItem;
                            Audio22206.this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
            
                case 11:
                    // Download the file and play it when done
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable())
                        {
                            if (!trackItem.type.isLiveStream())
                            {
                                // Builds the play intent that runs once the download finishes.
                                // Each PendingIntent gets a fresh request code from IdGenerator
                                // because the system hands back an existing PendingIntent when the
                                // request code and intent match, and extras do not count in that
                                // match.
                                int requestCode = IdGenerator.next();
                                String title = trackItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev24266.app223441.audio.action.PLAY", null, Audio22206.this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (playlist != null)
                                {
                                    playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_MANAGER_PREFIX", Audio22206_PlaylistManager.getPlaylistManagerPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("net.mivorio.dev24266.app223441.extra.TITLE", title);
                                }
                                // A load request for the same playlist file travels with the play
                                // intent as its own PendingIntent.
                                Intent loadIntent = Audio22206_PlaylistManager.createLoadIntent(this, Audio22206.PLAYLIST_FILE_NAME);
                                playIntent.putExtra("net.mivorio.dev24266.app223441.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayPendingIntent = PendingIntent.getService(Audio22206.this, requestCode, playIntent, 0);
                                if (autoplayPendingIntent != null)
                                {
                                    // A bound cache service takes the request directly; otherwise
                                    // the cache service is started with a DOWNLOAD intent carrying
                                    // the same autoplay PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.requestDownload(trackItem.uri, false, true, autoplayPendingIntent);
                                    }
                                    else
                                    {
                                        Intent requestIntent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", trackItem.uri);
                                        requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", true);
                                        requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                        startService(requestIntent);
                                    }
                                    
                                    String eventName = getEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio22206");
                                }
                                else
                                {
                                    Toast.makeText(Audio22206.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                    
                // Plain download for offline use: a direct enqueue on the bound service, or a
                // DOWNLOAD intent with AUTOPLAY false when it is not bound. Live streams and items
                // that cannot be downloaded are skipped.
                case 12:
                    // Download file for offline listening
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable())
                        {
                            if (!trackItem.type.isLiveStream())
                            {
                                Intent requestIntent = null;
                                if (audioCacheService == null)
                                {
                                    requestIntent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", trackItem.uri);
                                    requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.AUTOPLAY", false);
                                }
                                else
                                {
                                    audioCacheService.enqueueDownload(trackItem.uri);
                                }
                                if (requestIntent != null)
                                {
                                    startService(requestIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                    
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    // Cancel file download
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row, the same as a row click.
                case 14:
                case 15:
                    playTrack(index);
                    
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio22206");
                    handled = true;
                    break;
                
                // Pause here and stop in group 17 act only on the row that is current in the
                // service's playlist when that playlist isSameAs this one; error count and
                // autoplay are reset first.
                case 16:
                    // Pause the selected track if it is the current one
                    if (audioService != null)
                    {
                        boolean playingCurrent = (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (playingCurrent)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio22206.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                
                case 17:
                    // Stop the selected track if it is the current one
                    if (audioService != null)
                    {
                        boolean playingCurrent = (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (playingCurrent)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio22206.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                
                // For the current row the player seeks to 0 and the stored progress is reset; for
                // other rows only the stored progress under the row's cache key is reset, which
                // needs the bound cache service. Rows are redrawn only when something was reset.
                case 18:
                    // Reset the selected track's position to the start
                    if (audioService != null && playlist != null)
                    {
                        boolean needUpdate = false;
                        boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (playingCurrent)
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                            }
                            needUpdate = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate)
                        {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                
                // Deletion goes to the bound cache service directly, or by a DELETE intent when it
                // is not bound.
                case 19:
                    // Delete from cache to free storage space
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            Intent requestIntent = null;

                            if (audioCacheService == null)
                            {
                                requestIntent = new Intent("net.mivorio.dev24266.app223441.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                requestIntent.putExtra("net.mivorio.dev24266.app223441.extra.FROM_URI", trackItem.uri);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            if (requestIntent != null)
                            {
                                startService(requestIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Sets up the controls and list, restores dialog and menu state, then decides where the
     * playlist comes from. If the manager is idle, an expandable playlist is loaded from its file
     * and any other playlist is built right here from the resource arrays and shown. If the
     * manager is busy, its broadcast will deliver the list, and only a running expansion restarts
     * the refresh animation. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(Audio22206.this);
        
        setToolbarTitle(R.string.Audio22206_activity_title);
        
        ViewStub musicControlsStub = (ViewStub)(findViewById(R.id.music_controls));
        if (musicControlsStub != null)
        {
            int musicControlsLayoutId = R.layout.music_controls;
            musicControlsStub.setLayoutResource(musicControlsLayoutId);
            // NO_ID keeps the inflated root's own id instead of giving it another.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
           playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this line dereferences it without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appNameId == -1)
        {
            appNameId = AnalyticsIds.getId(this);
        }
        
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING);
            lastTrackUrl = savedInstanceState.getString(KEY_LAST_TRACK_URL);
        	// A saved trackInfoItem means a lookup was cut off by recreation; it forces a playlist
        	// load with a maximum age of 0 below.
        	trackInfoItem = savedInstanceState.getParcelable(KEY_TRACK);
        	if (trackInfoItem != null)
        	{
        		// Track info was being fetched; reload the playlist at once
        		gettingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
        	trackInfoYear = savedInstanceState.getString(KEY_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLY, 0);
            // A saved title is applied right away, so the header shows it before the service
            // connects.
            statusText = savedInstanceState.getString(KEY_STATUS);
            if (statusText != null)
            {
                setTrackTitle(statusText);  
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // -1 when the starting intent has no such extra.
            autoPlayTrack = startingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         	startingIntent.getBooleanExtra("fromNotification", false);
        }
        
        // Cleared before any playlist request, so on this launch only an explicit autoplay row
        // starts playback.
        refreshPending = false;
        if (!Audio22206_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Neither loading nor expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio22206_track_types, R.array.Audio22206_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age of 0 while track info is shown or pending, otherwise 24 hours: 24 *
                // 3600 * 1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 3600 * 1000));
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // saved modes and never go through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio22206.this);
                expander.name = "Audio22206/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander.setTracks(this, R.array.Audio22206_track_files, R.array.Audio22206_track_titles, R.array.Audio22206_track_descriptions, R.array.Audio22206_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // loading and/or expanding
            if (savedInstanceState == null)
            {
                // After recreation these flags come from the saved state instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio22206_track_types, R.array.Audio22206_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh animation; a plain load in progress does not.
            if (Audio22206_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
        // -1 asks for the theme's default colours; onToolbarSwatchReady applies swatch colours
        // later.
        applyThemeColor(-1);
    }
    
    /**
     * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 an indeterminate
     * progress dialog shown during a lookup. The system caches each created dialog and calls
     * onPrepareDialog on every show, which is why removeDialog is used wherever a new instance is
     * wanted.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
        					showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
        					showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                 break;
           case 3:
                final ProgressDialog gettingDialog = new ProgressDialog(this);
                dialog = gettingDialog;
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                // Cancelling the wait stops the lookup and removes the dialog, so the next
                // showDialog(3) builds a new one and starts a new lookup.
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                   	{
    					if (trackInfoTask != null)
    					{
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
            				trackInfoItem = null;
                   			removeDialog(3);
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
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an always-visible action only when shareAsAction is set; otherwise the
        // item is removed.
        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; an animation requested
        // before the menu existed starts here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean inflated = super.onCreateOptionsMenu(inflater, menu, true);
        return inflated;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }
    
    /**
     * Cancels a running lookup so its result does not open a dialog on a finished activity;
     * unbinding is left to onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * The shuffle entries leave handled false, so super.onOptionsItemSelected also receives them;
     * the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            // This entry always shows the no_current_track message without scrolling.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio22206.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                handled = true;
                // The list position is saved before the expansion replaces the rows, so
                // refreshPlaylistView scrolls back to it.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio22206");
                break;

            // Stop goes through the service's stop action, like the stop button.
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio22206.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String msg = "";
                // Share text comes from the service's now-playing text (unless it is the
                // placeholder) plus the uri of a remote item; otherwise from the current track of
                // this list; otherwise from a label based on appNameId.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " "; 
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AnalyticsIds.getLabel(Audio22206.this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }
    
    /**
     * Fills dialog 2 from the trackInfo strings while showingTrackInfo is set, showing each
     * section with its heading and separator only when its text is non-empty; a missing title
     * shows track_has_no_title. For dialog 3 it starts the lookup for trackInfoItem, or closes the
     * dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
        	if (showingTrackInfo)
        	{
	            if (trackInfoView != null)
	            {
	                TextView tv;
	            	
	                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
	                if (tv != null)
	                {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
	                    }
	                    else
	                    {
                            title = getString(R.string.track_has_no_title);
	                    }
	                    tv.setText(title);
	                }
	                View headingView = trackInfoView.findViewById(R.id.artist_heading);
	                View lineView = trackInfoView.findViewById(R.id.artist_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	                // Artist, album, year, trackInfoShoutcast and description follow the same
	                // pattern: heading, line and text become VISIBLE with a non-empty string and
	                // GONE otherwise.
	                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.VISIBLE);
	                    }
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null)
	                    {
	                        tv.setText(trackInfoArtist);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.GONE);
	                    }    
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.GONE);
	                    }    
	                    if (tv != null)
	                    {
	                        tv.setVisibility(View.GONE);
	                    }    
	                }
	                headingView = trackInfoView.findViewById(R.id.album_heading);
	                lineView = trackInfoView.findViewById(R.id.album_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.VISIBLE);
	                    }
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null)
	                    {
	                        tv.setText(trackInfoAlbum);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.GONE);
	                    }    
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.GONE);
	                    }    
	                    if (tv != null)
	                    {
	                        tv.setVisibility(View.GONE);
	                    }    
	                }
	                headingView = trackInfoView.findViewById(R.id.year_heading);
	                lineView = trackInfoView.findViewById(R.id.year_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
	                if (trackInfoYear != null && trackInfoYear.length() > 0)
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.VISIBLE);
	                    }
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null)
	                    {
	                        tv.setText(trackInfoYear);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.GONE);
	                    }    
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.GONE);
	                    }    
	                    if (tv != null)
	                    {
	                        tv.setVisibility(View.GONE);
	                    }    
	                }
	                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.VISIBLE);
	                    }
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null)
	                    {
	                        tv.setText(trackInfoShoutcast);
	                        tv.setVisibility(View.VISIBLE);
	                    }
	                }
	                else
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.GONE);
	                    }    
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.GONE);
	                    }    
	                    if (tv != null)
	                    {
	                        tv.setVisibility(View.GONE);
	                    }    
	                }
	                headingView = trackInfoView.findViewById(R.id.description_heading);
	                lineView = trackInfoView.findViewById(R.id.description_line);
	                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.VISIBLE);
	                    }
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.VISIBLE);
	                    }
	                    if (tv != null)
	                    {
	                        tv.setText(trackInfoDescription);
	                        tv.setVisibility(View.VISIBLE);
		                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                    if (scrollView != null)
		                    {
		                    	// Posted so the scroll runs after the dialog has laid out the new
		                    	// text; ScrollView limits scrollTo to the current content height,
		                    	// which would cut an earlier scroll short.
		                    	scrollView.post(new Runnable() 
		                        {
		                            @Override
		                            public final void run() 
		                            {
		                                scrollView.scrollTo(0, trackInfoScrollY);
		                            }
		                        });
	                        }
	                    }
	                }
	                else
	                {
	                    if (headingView != null)
	                    {
	                        headingView.setVisibility(View.GONE);
	                    }    
	                    if (lineView != null)
	                    {
	                        lineView.setVisibility(View.GONE);
	                    }    
	                    if (tv != null)
	                    {
	                        tv.setVisibility(View.GONE);
	                    }    
	                }
                }
        	}
        }
        else if (id == 3)
        {
            // Captured in a final local, so the callbacks below keep the item after trackInfoItem
            // is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
	            // Live streams are queried over the network unless their uri matches lastTrackUrl,
	            // the last stream that reported itself offline; then empty info is shown without a
	            // request.
	            if (item.type.isLiveStream())
	            {
		            boolean newTrackUrl = isNewTrackUrl(item.uri);
		            
		            if (newTrackUrl)
		            {
			            trackInfoItem = item;
			            RemoteInfoTask.TrackInfoListener remoteHandler = new RemoteInfoTask.TrackInfoListener()
				        {
			                @Override
			                public void onError(String url, int code)
			                {
			                	// The empty result that follows closes the wait dialog.
			                }

			                @Override
			                public void onTrackInfo(final TrackInfo info)
			                {
				                // Any real result opens dialog 2 through showTrackInfo; null or
				                // the empty object only ends the lookup and closes the wait
				                // dialog.
				                if ((info != null) && (info != TrackInfo.empty()))
				                {
				                	if (info.status == 0)
				                	{
				                		// The server answered but reported itself offline
				                		lastTrackUrl = item.uri;
				                	}
				                	showTrackInfo(item, info);
				                }
				                else
				                {
				                	removeDialog(3);
			        		        trackInfoTask = null;
            						trackInfoItem = null;
				                }
				            }
				        };
				        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteHandler);
				        
				        // Stored before execute, so cancelling the wait dialog can stop the task.
				        trackInfoTask = remoteTask;
			            remoteTask.execute(item.uri);
		            }
		            else
		            {
			            // Not new: the empty info makes showTrackInfo show only the item's own
			            // title and description.
			            showTrackInfo(item, TrackInfo.empty());
		            }
	            }
	            else
	            {
		            trackInfoItem = item;
		            // The asset and local tasks read the file's tags into the dialog.
		            MetadataListener assetHandler = new Audio22206MetadataListener(this, item);
			        // Assets are read through a file descriptor and other items by uri; both tasks
			        // report to the same listener.
			        if (item.isAsset())
			        {
				        AssetInfoTask assetTask = new AssetInfoTask(assetHandler);
				        trackInfoTask = assetTask;
				        try
				        {
				        	String uri = item.uri;
				        	String pathPrefix = playlist.folder;
				        	String trackInfoUri;
				        	// Asset paths are relative to the playlist folder when it is
				        	// non-empty: folder music and uri a.mp3 give music/a.mp3.
				        	if ((pathPrefix != null) && !"".equals(pathPrefix))
				        	{
				        		trackInfoUri = pathPrefix + "/" + uri;
				        	}
				        	else
				        	{
				        		trackInfoUri = uri;
				        	}
				        	AssetFileDescriptor afd = getAssets().openFd(trackInfoUri);
				            assetTask.execute(afd);
				        }
				        catch (IOException e) 
				        {
					    	// When openFd fails, the lookup is dropped and a posted runnable
					    	// replaces the wait dialog with the details known from the item
					    	// itself.
					    	e.printStackTrace();
					        trackInfoTask = null;
				            trackInfoItem = null;
				            if (handler != null)
				            {
				            	final Runnable r = new Runnable()
			                    {
				                	@Override
				                	public final void run()
				                	{
				                		removeDialog(3);
				                		showTrackInfo(item, TrackInfo.empty());
				                	}
			                    };
					            handler.post(r);
				            }
				        }
			        }
			        else
			        {
				        // Items that are not assets are read from their uri by LocalInfoTask.
				        LocalInfoTask localTask = new LocalInfoTask(assetHandler);
				        trackInfoTask = localTask;
				        localTask.execute(item.uri);
			        }
	            }
            }
            else
            {
                // No item to look up: the wait dialog is removed in a posted runnable rather than
                // during its own preparation.
                if (handler != null)
                {
                	final Runnable r = new Runnable()
                    {
                		@Override
                		public final void run()
                		{
                			removeDialog(3);
                		}
                    };
                    handler.post(r);
                }
            }
        }
    }
    
    /**
     * Checks the sub-menu entry that matches the current shuffle and repeat modes, read the same
     * way as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(shuffleModeId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                        
                    case OFF:
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(repeatModeId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * An empty grantResults array counts as refused. The pending fields are cleared on every path,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Only expandable playlists react: after an expansion the list is expanded again, after a save
     * it is loaded with a 24-hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio22206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * trackInfoItem is written only while a lookup is pending, since onCreate treats its presence
     * as a cut-off lookup. The scroll offset is read from the live dialog view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null)
        {
            outState.putParcelable(KEY_TRACK, trackInfoItem);
        }
        outState.putString(KEY_LAST_TRACK_URL, lastTrackUrl);
        outState.putBoolean(KEY_SHOWING, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt(KEY_SCROLLY, trackInfoScrollY); 
        	}
        }
        outState.putString(KEY_TITLE, trackInfoTitle);
        outState.putString(KEY_ALBUM, trackInfoAlbum);
        outState.putString(KEY_ARTIST, trackInfoArtist);
        outState.putString(KEY_YEAR, trackInfoYear);
        outState.putString(KEY_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(KEY_PROGRESS, progressPending);
        outState.putBoolean(KEY_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS, statusText);
    }
    
    /**
     * Rebinds both services in one step when the audio service is neither bound nor binding,
     * registers the receivers that are not registered yet, and redraws at once; while audioService
     * is still null, the screen shows the no-track state until onServiceConnected runs.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio22206.this);
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev24266.app223441.audio.action.START", null, Audio22206.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is only rebound together with
            // the audio service.
            bindService(new Intent(Audio22206.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null)
        {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev24266.app223441.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers, clears the cached title view
     * and seek bar so the next onStart looks them up again, and stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio22206_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // cancel(true) ends the sync loop at its next isCancelled check, and AsyncTask then skips
        // onPostExecute.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            
            audioServiceReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * A toolbar swatch of -1 leaves the controls background as it is; the title swatch goes to
     * applyThemeColor, where -1 means the theme's own colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch)
    {
        if (toolbarSwatch != -1)
        {
	        toolbarColor = toolbarSwatch;
	        LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControlsView != null)
	        {
	            musicControlsView.setBackgroundColor(toolbarColor);
	        }
        }
        
        applyThemeColor(titleSwatch);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Feature switches read by the context and options menus: the three sound types are offered,
     * sharing and a share action are not.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    
    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /** Brings the rows' download and play states in line with the files and the player. */
    private void startCacheSync()
    {
        if (audioCacheService != null && playlist != null)
        {
            // A new task per call; it reads the activity's fields through the activity reference
            // set here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Reacts to player broadcasts only while the service plays this playlist. STATE_CHANGED
     * adjusts the controls per state and then resyncs cache states and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            
            if ("net.mivorio.dev24266.app223441.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be the exact name of a PlaybackState; any other string, or
                // null, makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                
                switch (playbackState)
                {
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showCurrentTime();
                        // A null or placeholder title is kept; any other title is blanked.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, while the time stays visible
                    // and the bar and time restart at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Pause starts blinking the current time; Playing calls showCurrentTime to end
                    // it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        showCurrentTime();
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the cache row states, since the playing row's state
                // is derived from the player.
                startCacheSync();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev24266.app223441.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev24266.app223441.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev24266.app223441.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text becomes the no_track placeholder.
                String msg = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0)
                {
                    // Once stopped, clear a leftover title
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        msg = "";
                    }
                }
                else
                {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            }
            else if ("net.mivorio.dev24266.app223441.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title.
                String message = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    };
    
    /**
     * Listens for the ringtone service's success and error actions; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev24266.app223441.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev24266.app223441.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A download's state changed, so the rows are redrawn once the list is shown.
            if (recyclerView.getAdapter() != null)
            {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };
    
    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED both capture the saved
     * modes, adopt the shared playlist, apply those modes to it, hand it to the service and
     * redraw; LOADED also saves it again and refreshes the playback controls, while EXPANDED stops
     * the refresh animation. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is playing the playlist that is being replaced
                boolean playingCurrent = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                
                // The saved modes replace the modes that came with the loaded list.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist sharedPlaylist = Audio22206_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // attachPlaylistToService maps the service's track into the new list; a
                    // service that was on the old list then receives it outright below.
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Saving right away writes the adopted list with the current modes back to the
                    // file.
                    savePlaylist();
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
    
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the service is playing the playlist that is being replaced
                boolean playingCurrent = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist sharedPlaylist = Audio22206_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (playingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus; valueOf throws for any other
                // string.
                String error = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                PlaylistStatus status = PlaylistStatus.valueOf(error);
                        switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };
    
    /**
     * Runs off the main thread and walks every row of the activity's playlist, reconciling the
     * cache service's record for its uri with the files on disk and, when the audio service
     * exists, with the player's current item. doInBackground returns whether any record changed,
     * and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        Audio22206 activity;
        
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean needNotify = false;
            
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching disabled no file counts as existing, so every available record is
                // marked unavailable and every DOWNLOADED record not marked available is reset to
                // NONE.
                boolean cacheEnabled = NetworkChecker.isCacheEnabled();
                boolean couldDownload = NetworkChecker.isAvailable();
                if (activity.audioService != null)
                {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with the empty
                    // item instead of the service's track.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    // isCancelled is checked per row, so onStop's cancel ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                
                                // An available record whose file is gone is marked unavailable.
                                if (cacheItem.available)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (f.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        needNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not marked available becomes available
                                    // when its file exists and falls back to NONE when it does
                                    // not; either way the rows need a redraw.
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (f.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are enqueued again while the network is
                                // available, except for live streams and items that cannot be
                                // downloaded.
                                if (couldDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    if (!playingCurrent || !playing)
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped player leaves its state as is.
                            if (playingCurrent && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotify = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (f.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        needNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (f.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    }
                                    else
                                    {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return needNotify;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Skips the redraw when the task was cancelled, nothing changed or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            boolean needNotify = result.booleanValue();
            if (!isCancelled() && needNotify && activity.recyclerView != null)
            {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
