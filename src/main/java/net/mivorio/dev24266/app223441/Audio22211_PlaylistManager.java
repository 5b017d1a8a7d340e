/*
 * Runs playlist work on a background worker, one queued intent at a time. A load request reads a
 * playlist file and keeps it in the static currentPlaylist, unless the file is older than the
 * allowed age. An expand request takes that stored playlist as a shell, fills it from four
 * resource string arrays and can then save it. Each outcome goes out as a local broadcast, and
 * each status change is also written to private shared preferences, where other components read it
 * through readStatus and the is… helpers. A cancel intent is handled in onStartCommand, so it
 * reaches the job that is already running.
 */
package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev24266.app223441.Playlist.PlaylistExpander;
import net.mivorio.dev24266.app223441.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the fields they share are volatile.
 */
public class Audio22211_PlaylistManager  extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev24266.app223441.Audio22211.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "net.mivorio.dev24266.app223441.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+ "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+ "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named
     * "...Audio22211.PlaylistManager".
     */
    private static final String STATUS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 hours in milliseconds, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    /**
     * Static, so the loaded playlist outlives this service instance; the expand action reads it as
     * its shell and the save action writes it.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel intent and checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio22211_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Audio22211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if(settings.contains(STATUS_KEY)) {
                status=PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return(readStatus(context)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * it.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if(settings!=null) {
            SharedPreferences.Editor ed = settings.edit();
            if(ed!=null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The current status goes into the extra, so receivers can tell NOT_FOUND, ERROR_LOADING,
     * CANCELLED_EXPANDING and the other outcomes apart; every caller sets the status first.
     */
    private void broadcastError(final String fileName,final String playlistId) {

        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName!=null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId!=null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the in-memory status, which broadcasts read, and the stored status, which readStatus
     * reads, in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, status);
    }

    public Audio22211_PlaylistManager() {
        super("Audio22211_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a save already under way can finish; an
        // expander is cancelled in every state.
        if(status!=PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if(expander!=null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file is read, so isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours, while createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loadPlaylist returns; any cancel flag reports
                    // CANCELLED_LOADING and drops the playlist, even if one was read.
                    if(cancelled||(loader!=null && loader.isCancelled())||(expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    }
                    else if(playlist!=null){
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds, so a failed
                            // or stale load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, fileName);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        //playlist was not loaded
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist bareShell = getCurrentPlaylist();
                String playlistId =  null;
                if(bareShell!=null) {
                    playlistId = bareShell.id;
                    // A missing id extra becomes 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save; a null filename still passes here and
                    // is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
                    Playlist playlist = null;
                    // A cancel that arrives before expansion starts returns at once, without
                    // building an expander.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,bareShell.id);
                        return;
                    } else if(bareShell!=null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the shell's id and title, and the lines below copy
                            // its remaining metadata, so the expanded playlist keeps the shell's
                            // identity.
                            expander = new PlaylistExpander(bareShell.id, bareShell.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = bareShell.description;
                                expander.genre = bareShell.genre;
                                expander.author = bareShell.author;
                                expander.artwork = bareShell.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }
                    // Catches a cancel that arrived while expand() was running, sent through
                    // onStartCommand or onDestroy, before the result is treated as a success.
                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,bareShell.id);
                    }
                    else if(playlist!=null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if(saveAfterExpanding) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,bareShell.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,fileName);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy, so setting these
                // flags here lets the running job see them at its next check.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, and onDestroy then repeats the
                // cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and it reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens without cancel or failure and is fresh enough.
     * The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING on a cancel
     * without failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
	loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open(), so the age is measured from the moment loading
                // began.
                final long currentMillis = System.currentTimeMillis();
	        loader.open(this, fileName);
	        if ((loader.isCancelled())||(loader.isFailed())) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAgeMillis = currentMillis - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, which is more than the limit, so the result is STALE. A timestamp
                    // in the future gives a negative age and is also stale. A maxAge of 0 or less
                    // skips the check.
                    if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
		    } else {
		        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
	        }
	    } catch (FileNotFoundException e) {
                // Caught before IOException, because FileNotFoundException is a subclass of it and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
	        e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    /**
     * The loader is replaced by one that wraps the playlist, which is why onDestroy leaves it
     * alone while the status is SAVING. Invalid input and an IOException both fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist,final String fileName) {
        if(!((playlist==null)||(fileName==null)||("".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
    }
}
