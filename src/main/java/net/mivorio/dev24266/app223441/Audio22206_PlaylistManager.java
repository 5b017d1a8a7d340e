/*
 * Background IntentService that loads a playlist from a file, expands it with entries from
 * string-array resources and saves it, handling queued requests one at a time on its worker
 * thread. Results go out as local broadcasts, and the status is kept both in a volatile field and
 * in private shared preferences, so other components can query it through the static helpers. The
 * loaded or expanded playlist is published in one static field read through getSharedPlaylist, and
 * expand and save requests work on that field. Cancel is handled in onStartCommand on the main
 * thread, so it can flag the loader and expander while a worker-thread request is still running.
 */
package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding
 * and saving a Playlist.
 */
public class Audio22206_PlaylistManager extends IntentService {
    // ******************* Constants ************************

    private static final String LOAD_ACTION = getPlaylistManagerPrefix() + "action.LOAD";
    /**
     * Only LOAD, EXPAND and SAVE reach a branch in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String EXPAND_ACTION = getPlaylistManagerPrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getPlaylistManagerPrefix() + "action.SAVE";
    private static final String CANCEL_ACTION = getPlaylistManagerPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app get them.
     */
    private static final String LOAD_BROADCAST = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = getPlaylistManagerPrefix() + "broadcast.ERROR";

    private static final String SHARED_PREFS_NAME = "net.mivorio.dev24266.app223441.Audio22206.PlaylistManager";
    /**
     * The key under which the name() of the current PlaylistStatus is stored.
     */
    private static final String STATUS_SHARED_PREF = "STATUS";
    /**
     * TEN_MINUTES is 600,000 ms, and ONE_DAY is 600,000 × 6 × 24 = 86,400,000 ms, the default max
     * age when a load intent has no age extra.
     */
    private static final long TEN_MINUTES = 1000L * 60L * 10L;
    private static final long ONE_DAY = TEN_MINUTES * 6L * 24L;

    // ************* Begin Parameters (extras) for Intents ********************
    private static final String PARAM_FILENAME = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the string arrays used by an expand request; each reads as 0 when its extra
     * is absent, so callers must supply all four.
     */
    private static final String PARAM_FILES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() in the not-loaded and error broadcasts.
     */
    private static final String PARAM_STATUS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS";
    /**
     * Maximum file age for a load; 0 or less accepts a file of any age.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_PLAYLIST_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only together with a filename other than the empty string.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // ************* End Parameters (extras) for Intents ********************

    // ******************* End Constants ************************
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value setStatus last wrote to preferences; volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each new load or save (loader) and each expand (expander), so the cancel paths
     * act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and not reset in this class; the load and expand branches both
     * check it.
     */
    private volatile boolean cancelled = false;

    // Single Playlist Access Object exposed to clients for reading and saving
    private static Playlist sharedPlaylist;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audio22206_PlaylistManager() {
        super("Audio22206_PlaylistManager");
    }

    /**
     * These helpers read the status persisted in preferences rather than the field, so any context
     * can ask without a reference to the running service; before any status is written they see
     * UNKNOWN.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    public static String getPlaylistManagerPrefix() {

        return "net.mivorio.dev24266.app223441.Audio22206.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and used by every broadcast helper below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; it is still passed on to
        // super below.
        if (null != intent) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because a queued intent would wait
            // behind the request it is meant to stop.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander is
                    // cancelled through its cancel() method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // loader or expander that is still running or pending.
                stopSelf();
            }
        }
        // Super still queues every intent, including a cancel, for onHandleIntent, where a cancel
        // action matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra means ONE_DAY; createLoadIntent always puts 0, which turns the
                // age check off.
                final long maxAgeMS = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist may already have set FRESH, STALE, NOT_FOUND or ERROR_LOADING;
                    // the checks below choose which broadcast follows.
                    playlist = loadPlaylist(filename, maxAgeMS);

                    // Check if cancelled during loading or other methods
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        // A cancel takes precedence over a returned playlist, which is then
                        // neither published through setSharedPlaylist nor announced with
                        // LOAD_BROADCAST.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        onPlaylistLoaded(playlist, filename);
                    } else {
                        // The status left by loadPlaylist, for example STALE or NOT_FOUND, travels
                        // in the extra so receivers can tell why nothing was loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(PARAM_STATUS, status.name());
                        notLoadedIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of this branch works on one playlist
                // even if setSharedPlaylist runs meanwhile.
                final Playlist original = sharedPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    final int filesId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(PARAM_FILENAME);
                    // doSave needs both the flag and a filename other than the empty string; a
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean doSave = (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

                    playlist = null;
                    // Check if cancelled before expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand the playlist

                            playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (playlistExpander != null) {
                                // The resource arrays are passed to expand(), while the expander
                                // is given the original playlist's arrays as its starting content.
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);

                                // A local reference used for the setup and the expand call below.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.files = original.files;
                                expander.titles = original.titles;
                                expander.trackTypes = original.trackTypes;
                                expander.descriptions = original.descriptions;
                                // The owning screen, which the playing notification reopens,
                                // and the play order the screen shows.
                                expander.className = original.className;
                                expander.shuffleMode = original.shuffleMode;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if user cancelled
                    if (null != playlistExpander &&
                            playlistExpander.isCancelled()) {
                        // Cancellation is checked before the result, so an expanded playlist is
                        // dropped once the expander reports cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        onPlaylistExpanded(original, playlist, doSave, saveFilename);
                    } else {
                        // Reached when getResources() gave null or build() returned no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no shared playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Whatever playlist is currently shared gets saved; savePlaylist reports
                // ERROR_SAVING when it or the filename is missing.
                final Playlist shared = sharedPlaylist;
                savePlaylist(shared, filename);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Check if saving before marking as cancelled
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled only while it is running or pending, so one that has finished
            // keeps its final state.
            if (null != playlistLoader) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, as long as it is running or pending.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Opens the file with a new loader, then reads it only if the file's timestamp is within
     * maxAgeMS of the moment the request started. It returns null on cancel, failure, stale data
     * or I/O errors, and sets the matching status in each case except cancel, which leaves
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open(), so time spent loading does not count toward the age.
                final long start = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                // Check if cancelled
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long fileTime = playlistLoader.timestamp;
                    // Example: start 10,000,000 and timestamp 9,400,000 give 600,000 ms, accepted
                    // with ONE_DAY; a timestamp later than start gives a negative duration,
                    // rejected unless maxAgeMS is 0 or less.
                    final long duration = start - fileTime;
                    if (maxAgeMS <= 0 ||
                            (duration >= 0 && duration <= maxAgeMS)) {
                        // The entries are read only on this path, and AudioService is told about
                        // the playlist before onHandleIntent shares it.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;

    }

    /**
     * Publishes the loaded playlist and announces it with its filename and id; the status stays
     * whatever loadPlaylist set.
     */
    private void onPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(LOAD_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sendBroadcast() is called, so code run from that intent finds this playlist through
            // getSharedPlaylist().
            setSharedPlaylist(playlist);
            intent.putExtra(PARAM_FILENAME, filename);
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Marks the status EXPANDED, hands the playlist to AudioService, replaces the shared playlist
     * and broadcasts its id, then optionally saves, which moves the status on to SAVING and then
     * SAVED or ERROR_SAVING.
     */
    private void onPlaylistExpanded(final Playlist original, final Playlist playlist, final boolean doSave,
                                    final String filename) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, not the original.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist); // Discard original and keep the expanded one
            intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }

        // The save runs after the expanded broadcast on the same worker thread, so the next queued
        // request waits until it finishes.
        if (doSave) {
            savePlaylist(playlist, filename);
        }

    }

    /**
     * Writes the playlist through a loader that wraps it; a null playlist, or a null or empty
     * filename, gives ERROR_SAVING and an error broadcast without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy sees this saving
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // SAVED is written before the broadcast, so receivers that read the status see
                    // the final value.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        } else {   // Nothing to save or no filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every failure path ends here; receivers tell failures apart by the status name, and the
     * filename and id extras are added only when non-null, so expand failures carry at most the
     * id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set to a generic status string
        errorIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);

    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status name under the given key in the private preferences file that readStatus
     * reads.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit(); // Need it saved synchronously
            }
        }

    }

    /**
     * Sets the internal status and also updates the Shared Preferences for anyone to read
     *
     * @param value new value for internal status
     */
    private void setStatus(final PlaylistStatus value) {
        // The field is written first, so a broadcast built right after carries the same value the
        // preferences hold.
        status = value;
        saveStatus(STATUS_SHARED_PREF, value);
    }

    /**
     * Returns UNKNOWN while no status has been written; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_SHARED_PREF)) {
            rc = PlaylistStatus.valueOf(sp.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return rc;
    }

    /**
     * Internal method for setting the shared playlist
     */
    static void setSharedPlaylist(final Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * Returns the shared Playlist (but not as a copy!)
     *
     * @return the shared Playlist shared by this Service
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * An Intent for starting a Load request.
     *
     * @param context     your Application Context or other Context
     * @param loadAddress filename or address to use for loading the playlist
     * @return an Intent ready for starting as a Service
     */
    static Intent createLoadIntent(final Context context, final String loadAddress) {
        // The intent names this service class explicitly.
        final Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio22206_PlaylistManager.class);
        loadIntent.putExtra(PARAM_FILENAME, loadAddress);
        // A max age of 0 makes loadPlaylist skip the freshness check, so a saved file of any age
        // is read.
        loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
