/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and rejects it
 * when it is too old, EXPAND builds a fuller playlist from the loaded one plus four string-array
 * resources, SAVE writes the loaded playlist to a file, and CANCEL stops work in progress. Each
 * outcome goes out as a local broadcast carrying the file name, the playlist id or a status name.
 * The loaded playlist is kept in a static field shared by every service instance, so a LOAD (or a
 * setLoadedPlaylist call) has to happen before EXPAND or SAVE has anything to work on. Every step
 * records its status both in a volatile field and in private SharedPreferences, which the static
 * query methods read from any context.
 */
package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio22212_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus; broadcastError and the LOAD not-loaded path read
     * this field, so setStatus must run before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Once cancelled is set it stays true for this
     * instance, so any later LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; it is set just before the loaded and
     * expanded broadcasts and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted name rather than the instance field, so it reports the last write even
     * after the service has stopped. With no STATUS key it returns UNKNOWN. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences
                ("net.mivorio.dev24266.app223441.Audio22212.PlaylistManager",
                        MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio22212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
        // any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audio22212_PlaylistManager() {
        super("Audio22212_PlaylistManager");
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a shorter prefix than actions and broadcasts
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return "net.mivorio.dev24266.app223441.Audio22212.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load or expansion
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 hours: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails at once with ERROR_LOADING. A null name is left out
                // of the error broadcast.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAge);
                // Cancellation is only checked after loadPlaylist returns, so
                // AudioService.onPlaylistLoaded may already have been called for a playlist that
                // is then reported as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (p != null) {
                    broadcastPlaylistLoaded(p, fileName);
                } else {
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(status, fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p;
                // Read once into a local, so every later step uses the same playlist even if
                // setLoadedPlaylist is called meanwhile.
                Playlist unexpanded = loadedPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = unexpanded.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off. A missing name is null, and
                // !"".equals(null) is true, so a save is still attempted and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    p = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded == null) {
                    p = null;
                } else {
                    Resources res = getResources();
                    p = null;
                    if (res != null) {

                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // can cancel it while it works.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            // The constructor takes only id and title, so the remaining metadata
                            // is copied over by hand before expanding.
                            expander.author = unexpanded.author;
                            expander.artwork = unexpanded.artwork;
                            expander.album = unexpanded.album;
                            expander.defaultYear = unexpanded.defaultYear;

                            p = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // expander.cancel() may have been called from onStartCommand during expand.
                // That result is dropped instead of reported as expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the built playlist, not the unexpanded one.
                    AudioService.onPlaylistExpanded(p);
                    broadcastPlaylistExpanded(p, fileName, saveAfterExpanding);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reuses the loader field to hold the save, which lets onStartCommand's cancel reach it. A
     * null playlist or a null or empty name skips the write and reports ERROR_SAVING, and so does
     * an IOException during the write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
                // Returns here after success or IOException, so the fallback error below runs only
                // when the preconditions fail.
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Updates the field first and then persists the value, so both the in-process readers and
     * getStatus see the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. The reason is left
     * in status, except after a cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening the file, so the time spent in open does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }

                // Reject the file if it is older than the allowed age
                long fileAge = now - loader.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = loader.readPlaylist(Audio22212_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before the loaded broadcast is sent.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static field is set before sending, so a receiver that calls getLoadedPlaylist gets
        // this playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name; receivers turn it back into a value with
        // PlaylistStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String fileName, boolean saveAfterExpanding) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so that receivers, and the save that follows, use the
            // expanded playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
        if (saveAfterExpanding) {
            // The save runs on the same worker thread after the broadcast and changes the status
            // to SAVING and then SAVED or ERROR_SAVING.
            savePlaylist(playlist, fileName);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the instance field, so each caller sets the specific error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences
                ("net.mivorio.dev24266.app223441.Audio22212.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus on any thread
                // reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
}
// vim: expandtab:ts=4:sw=4
