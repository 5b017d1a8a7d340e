/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, and the static helpers read it back so other components can tell
 * whether work is in progress without holding an instance. A successful load or expand stores the
 * playlist in a static field shared across service instances and also passes it to AudioService.
 * Expanding and saving act on that static playlist, so a load or setCurrentPlaylist must come
 * first. Cancel intents are caught in onStartCommand on the main thread, which sets flags that the
 * worker thread checks after loading and before and after expanding.
 */
package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev24266.app223441.Playlist.PlaylistExpander;
import net.mivorio.dev24266.app223441.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio22210_PlaylistManager extends IntentService {

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which lack
     * the Audio22210 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.";
    }

    public static final String ACTION_LOAD = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast carries category DEFAULT; ERROR and NOT_LOADED also carry EXTRA_STATUS
     * holding the status name at send time.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When the extra is absent, onHandleIntent uses 86400000 ms (one day); zero or a negative
     * value turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing resets it to false, so later intents handled by the same
     * instance also see the cancel.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at each load and save so that a cancel or onDestroy reaches the loader that is
     * active at that moment.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio22210_PlaylistManager() {
        super("Audio22210_PlaylistManager");
    }

    // A maximum age of 0 makes the loader accept the playlist regardless of its age
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio22210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time, in the order they were queued; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over a result that was already read, so a loaded
                    // playlist is dropped and currentPlaylist keeps its old value; the expander
                    // check also covers an expander left over from an earlier EXPAND.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load,
                            // which is what a later EXPAND or SAVE works on.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status tells receivers why nothing was loaded, for example STALE
                        // when the age check failed or NOT_FOUND when the file is missing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a setCurrentPlaylist call during expansion cannot swap the
                // playlist in the middle of the work.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // All four array ids must be supplied: the 0 default is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expansion starts returns at once and leaves
                    // currentPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs so that onStartCommand and
                            // onDestroy can cancel it while it works.
                            playlistExpander = new PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.streamUrlPrefix = current.streamUrlPrefix;
                                playlistExpander.streamUrlSuffix = current.streamUrlSuffix;
                                playlistExpander.albumArtUrlPrefix = current.albumArtUrlPrefix;
                                playlistExpander.albumArtUrlSuffix = current.albumArtUrlSuffix;
                                // expand returns an expander, and build turns it into the new
                                // Playlist.
                                PlaylistExpander expanded = playlistExpander.expand(files, titles, desc, trackTypes);
                                playlist = expanded.build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built playlist even though one
                    // exists.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded result, as currentPlaylist does
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save uses the filename from the EXPAND intent, and its status (SAVED
                        // or ERROR_SAVING) overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the age check
     * passes; otherwise it returns null. Status becomes STALE, NOT_FOUND or ERROR_LOADING, and
     * stays LOADING on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before open, so the age is measured from when the request
                // started.
                long curDateTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
                    long playlistAge = curDateTime - playlistStore.timestamp;
                    // Example: with maxAge 86400000 and a file stamped 90000000 ms ago, the age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE unless maxAge is 0 or less.
                    if (maxAgeMilliSecs <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMilliSecs) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore with a saving loader lets onDestroy see SAVING and leave the
            // write to finish.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The broadcast is sent only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes to the field and to preferences, so broadcasts and the static
     * readers report the same value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus("STATUS", s);
    }
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev24266.app223441.Audio22210.PlaylistManager";
    private void writeStatus(String key, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, s.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                edit.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            String key = "STATUS";
            if (settings.contains(key)) {
                String statusName = settings.getString(key, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(statusName);
            }
        }
        return s;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader's state is set directly, and its isCancelled then reports true to
                    // the worker thread's checks.
                    playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status) { // Can leave saving to complete
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status extra reflects whichever setStatus call came just before; filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status from shared preferences, so any context can ask without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == readStatus(c);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus playlistStatus = readStatus(c);
        return PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus playlistStatus = readStatus(c);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }
}
