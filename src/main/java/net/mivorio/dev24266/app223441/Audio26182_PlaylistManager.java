/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a fuller playlist from the shared one plus
 * string-array resources, and SAVE writes the shared playlist to a file. Each step records its
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so the static is*
 * helpers can answer from any component without binding to the service. Results go out as local
 * broadcasts. A loaded or expanded playlist is also kept in the static sharedPlaylist, which later
 * EXPAND and SAVE intents read. ACTION_CANCEL is acted on in onStartCommand on the main thread, so
 * it reaches a job that is already running.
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

public class Audio26182_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the last status; its single key, STATUS_PREFS_STATUS_FIELD, stores
     * a PlaylistStatus name.
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREFS = "net.mivorio.dev24266.app223441.Audio26182.PlaylistManager";
    private static final String STATUS_PREFS_STATUS_FIELD = "STATUS";
    private static final String ACTION_PREFIX = "net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.";
    /**
     * All four actions start with ACTION_PREFIX, which getActionPrefix returns.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Carries a PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of one day when absent; zero or less means a playlist of any age is
     * fresh.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = "net.mivorio.dev24266.app223441.Audio26182.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so they reach only receivers in this process that
     * registered with it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; set by the load and expand broadcasts and by
     * setSharedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance,
     * and a later intent queued in the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    public Audio26182_PlaylistManager() {
        super("Audio26182_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; a max age of 0 makes loadPlaylist accept the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio26182_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load still in progress, but let a save finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job the
        // worker thread is already running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marking the loader state and cancelling the expander lets the running job see
                // isCancelled, and onHandleIntent then reports CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop; onDestroy then cancels whatever loader or expander is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty name ends the job before any file is touched. The status is
                // set first because broadcastError copies it into EXTRA_STATUS.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so a cancel that arrives during open or read still yields
                // a cancellation broadcast even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result != null)
                    broadcastPlaylistLoaded(result, filename);
                else {
                    // EXTRA_STATUS says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the rest of the job works on one playlist even if another thread
                // replaces sharedPlaylist.
                final Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Each id extra must name a string-array resource; an absent one reads as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name. A null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                // A cancel that came before this job started stops it here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field rather than a local, so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the source playlist's id and title; these
                            // lines carry its other fields over so the expanded playlist keeps
                            // them.
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.annotation = playlist.annotation;
                            // The owning screen, which the playing notification reopens,
                            // and the play order the screen shows.
                            expander.className = playlist.className;
                            expander.shuffleMode = playlist.shuffleMode;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins over a result: an expansion cancelled late is reported as
                // cancelled and not published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and sharedPlaylist get the expanded
                    // result.
                    AudioService.onPlaylistExpanded(result);
                    broadcastPlaylistExpanded(result);
                    // The save runs in this same job, so the status moves from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(result, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds now. If nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes through a PlaylistLoader built around the playlist and stored in the loader field,
     * where onDestroy can see it and skips cancelling while the status is SAVING. A null playlist,
     * or a null or empty name, goes straight to ERROR_SAVING with no file access.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Besides broadcasting, stores the playlist as sharedPlaylist so a following EXPAND or SAVE
     * intent uses it. A null playlist changes nothing and sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces sharedPlaylist with the expanded playlist, so a later SAVE writes the expanded
     * form.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so callers set the failing status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when it is fresh, setting FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled open returns null without a new status, leaving LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the age.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A max age of zero or less accepts a playlist of any age
                    long age = timeNow - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp two hours back, the
                    // age is 7,200,000, so the playlist is FRESH. A timestamp in the future gives
                    // a negative age, which is STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so callers outside the service see the last step any instance
     * wrote, and UNKNOWN when nothing has been written. valueOf needs the stored text to match a
     * constant name, and setStatus writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREFS_STATUS_FIELD))
            result = PlaylistStatus.valueOf(
                    statusPrefs.getString(STATUS_PREFS_STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Updates memory and preferences together: the broadcasts read the field, and the static
     * helpers read the preferences.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(STATUS_PREFS_STATUS_FIELD, value);
    }

    private void writeStatus(String prefsField, PlaylistStatus statusValue) {
        SharedPreferences statusPrefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(prefsField, statusValue.name());
                // commit writes synchronously, so the value is stored before the job goes on and
                // sends its next broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE intent will use.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks use only the persisted status, so they work without a running service and
     * report the last status any job wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
