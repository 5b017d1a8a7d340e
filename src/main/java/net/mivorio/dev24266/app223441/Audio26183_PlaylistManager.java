/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request moves a status through setStatus,
 * which keeps it in a volatile field and also commits it to shared preferences, so the static
 * readStatus helpers can query it from any context. The playlist that was loaded or expanded is
 * kept in the static currentPlaylist, and later expand and save requests start from it. A cancel
 * intent is caught in onStartCommand on the main thread, where it marks the active loader and
 * expander cancelled and sets a flag that the worker checks.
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

public class Audio26183_PlaylistManager extends IntentService {
    /**
     * Intent extra keys shared by request intents and result broadcasts; PLAYLIST_STATUS carries a
     * PlaylistStatus constant name and PLAYLIST_ID a playlist id.
     */
    public static final String PLAYLIST_FILENAME = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MAX_AGE_MILLISECS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_STATUS = "net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_FILES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_TITLES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_DESCRIPTIONS_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_TRACK_TYPES_RES_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_SAVE_AFTER_EXPANDING = "net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID = "net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = Audio26183_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = Audio26183_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = Audio26183_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = Audio26183_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Result broadcasts are sent through LocalBroadcastManager, so only receivers in this process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = Audio26183_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Audio26183_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = Audio26183_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio26183_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = Audio26183_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // Preferences file name: the action prefix without its trailing dot
    private static final String PLAYLIST_MANAGER = Audio26183_PlaylistManager.getActionPrefix().substring(0,
        (Audio26183_PlaylistManager.getActionPrefix().length() - 1));
    /**
     * Shared by every instance and by callers of the static accessors. It is replaced only after a
     * successful load or expand, and it is the source for expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's requests.
     */
    private volatile boolean cancelled;

    public Audio26183_PlaylistManager() {
        // The name given here labels the IntentService worker thread.
        super(Audio26183_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return Audio26183_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio26183_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
     * it is. A LOAD intent built without this extra gets the 86400000 ms default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(Audio26183_PlaylistManager.ACTION_LOAD,
            null, context, Audio26183_PlaylistManager.class);
        intent.putExtra(Audio26183_PlaylistManager.PLAYLIST_FILENAME, fileName);
        intent.putExtra(Audio26183_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Reads the status last committed by setStatus, so the answer outlives the service and may
     * describe a finished run. UNKNOWN is returned when nothing is stored. valueOf needs the
     * stored string to be a constant name, and saveStatus writes only names.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PLAYLIST_MANAGER, (Context.MODE_PRIVATE));
        if ((preferences != null) && (preferences.contains("STATUS"))
            ) {
            String savedStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return (status);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (Audio26183_PlaylistManager.readStatus(contextWrapper) == (PlaylistStatus.EXPANDING));
    }

    /**
     * Each helper reads preferences afresh, so two calls can see different statuses if the worker
     * writes in between.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio26183_PlaylistManager.readStatus(contextWrapper);
        return ((status == (PlaylistStatus.LOADING)) || (status == (PlaylistStatus.EXPANDING)));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio26183_PlaylistManager.readStatus(contextWrapper);
        return ((status == (PlaylistStatus.SAVING)) || (status == (PlaylistStatus.EXPANDING)));
    }

    /**
     * Opens the file, checks its stored timestamp against the age limit, and only then reads the
     * body. Null comes back for a stale, missing, failed or cancelled load, and the status set
     * here is what onHandleIntent later reports. The new loader is stored in the field first, so a
     * cancel intent arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening doesn't add to the measured age.
                long currentMilliseconds = System.currentTimeMillis();
                loader.open(this, fileName);
                if ((!(loader.isCancelled())) && (!(loader.isFailed()))) {
                    long ageMilliseconds = currentMilliseconds - loader.timestamp;
                    // Example: with the 86400000 ms default, a file stamped 3600000 ms ago is
                    // read. One stamped 90000000 ms ago becomes STALE, and so does one stamped
                    // ahead of the clock, since that gives a negative age.
                    if ((maxAgeMilliseconds <= 0) ||
                        ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))
                        ) {
                        // If the loader is cancelled after reading the header, no status is set
                        // here. The LOADING status from onHandleIntent stays, and null is
                        // returned. A body that can't be read throws, giving ERROR_LOADING.
                        playlist = loader.readPlaylist(this);
                        if (loader.isCancelled()) {
                            playlist = null;
                        } else {
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * The status extra is read from the field, so callers set the status first. A null file name
     * or id leaves that extra out.
     */
    private void sendErrorBroadcast(final String savedPlaylistFile, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio26183_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_STATUS, status.name());
        if (savedPlaylistFile != null) {
            broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_FILENAME,
                savedPlaylistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, or a null or empty name, skips the save and goes straight to ERROR_SAVING,
     * and so does an IOException from the loader. Only a completed save returns early with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist != null) &&
            (fileName != null) && (!("".equals(fileName)))
            ) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, but onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void sendSavedBroadcast(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio26183_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs and before
     * readStatus callers look. Every caller runs on the worker thread, so the blocking write stays
     * off the main thread.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(
            PLAYLIST_MANAGER, (Context.MODE_PRIVATE));
        if (preferences != null) {
            SharedPreferences.Editor spe = preferences.edit();
            if (spe != null) {
                spe.putString(key, playlistStatus.name());
                spe.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every result is sent through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save isn't marked cancelled on destroy, so a save in progress can
        // finish. The expander is cancelled either way.
        if (status != (PlaylistStatus.SAVING)) {
            if (loader != null) {
                if ((loader.isPending()) || (loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Updates the in-memory status used in broadcasts first, then the persisted one read by the
     * static helpers.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio26183_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so even a request with no
                // name passes through it.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS,
                    86400000L);
                if ((fileName != null) && (!("".equals(fileName)))
                    ) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // A cancelled expander left from an earlier request in this instance also
                    // counts as cancelling this load.
                    if ((!cancelled) &&
                        ((loader == null) || (!(loader.isCancelled())))
                        && ((expander == null) || (!(expander.isCancelled())))
                        ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio26183_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                Audio26183_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_FILENAME,
                                    fileName);
                                broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_ID,
                                    playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra tells
                        // receivers which of these it was.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio26183_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_STATUS,
                            status.name());
                        broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_FILENAME,
                            fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        // Whatever loadPlaylist returned is dropped, and the error broadcast
                        // carries CANCELLED_LOADING and the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                        return;
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
            } else if (Audio26183_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from currentPlaylist. Without one, it ends at ERROR_EXPANDING
                // and the broadcast has no id.
                Playlist startingPlaylist = Audio26183_PlaylistManager.currentPlaylist;
                // Kept so that error broadcasts can name the playlist being expanded.
                String oldPlaylistId = null;
                if (startingPlaylist != null) {
                    oldPlaylistId = startingPlaylist.id;
                    // Missing resource ids default to 0.
                    int filesResourceId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
                    // Example: a null name gives !"".equals(null) = true, so with the flag set the
                    // save still runs and savePlaylist reports ERROR_SAVING. Only an empty name
                    // turns the save off.
                    boolean saveAfterExpanding = ((!("".equals(fileName)))
                        &&
                        (intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING,
                            false)));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, startingPlaylist.id);
                        playlist = null;
                        return;
                    } else if (startingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(startingPlaylist.id,
                                startingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(
                                    filesResourceId);
                                String[] titles = resources.getStringArray(
                                    titlesResourceId);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResourceId);
                                // Playback state is copied so the expanded playlist resumes at the
                                // same track, position, repeat and shuffle modes.
                                expander.repeatMode = startingPlaylist.repeatMode;
                                expander.trackIndex = startingPlaylist.trackIndex;
                                expander.shuffleMode = startingPlaylist.shuffleMode;
                                expander.trackPosition = startingPlaylist.trackPosition;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expand wins over any playlist
                    // the expander returned.
                    if ((expander != null) && (expander.isCancelled())
                        ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio26183_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio26183_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio26183_PlaylistManager.PLAYLIST_ID,
                                playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            } else if (Audio26183_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands; if there is none, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
                Playlist startingPlaylist = Audio26183_PlaylistManager.currentPlaylist;
                savePlaylist(startingPlaylist, fileName);
            } else if (Audio26183_PlaylistManager.ACTION_CANCEL.equals(action)
            ) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still inside a
        // request, instead of waiting in the queue behind it.
        if ((intent != null) && (Audio26183_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
            ) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even if requests are still queued.
            stopSelf();
        }
        // Every intent, cancel included, is still handed to IntentService's own onStartCommand.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a literal, so static initializers can call it no matter where they are declared. The
     * preferences file name is this value minus its trailing dot.
     */
    static String getActionPrefix() {
        return "net.mivorio.dev24266.app223441.Audio26183.PlaylistManager.";
    }
}
