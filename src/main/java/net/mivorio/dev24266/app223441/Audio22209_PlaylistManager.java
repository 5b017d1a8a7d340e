/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist links the jobs, since LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out. Each step goes through setStatus, which keeps the
 * status in a volatile field and also commits it to shared preferences, so the static readStatus
 * helpers can query progress from other components. Results go out as local broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, so it reaches a job that is already running.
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

public class Audio22209_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared by every job and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread and read by the LOAD and EXPAND branches on the worker
     * thread.
     */
    private volatile boolean cancelled;


    public Audio22209_PlaylistManager() {
        super ("Audio22209_PlaylistManager");
    }


    /**
     * The trailing dot lets action and broadcast names be built by appending, as in prefix +
     * "action.LOAD"; the preferences file name is this string without its last character.
     */
    public static String getActionPrefix() { return "net.mivorio.dev24266.app223441.Audio22209.PlaylistManager."; }

    /**
     * Returns the playlist read from filename, or null when the file is stale, missing or
     * unreadable, or the load was cancelled; every null case except cancellation leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(String filename, long maxOldInterval) {
        Playlist pl = null;

        PlaylistStatus stat;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long timeSince = startTime-loader.timestamp;
                    // With maxOldInterval 86400000 (24 hours) and a file timestamp 25 hours before
                    // startTime, timeSince is 90000000, which is above the limit, so the status
                    // becomes STALE and null is returned. A timestamp later than startTime gives a
                    // negative timeSince and is also treated as stale, and a maxOldInterval of 0
                    // skips the check.
                    if (maxOldInterval > 0 && (timeSince < 0 || timeSince > maxOldInterval)) {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent stores it
                    // in currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null without setting a status; the
                // caller then reports CANCELLED_LOADING.
                return pl;
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(stat);
        }
        return pl;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component and
     * after the service has stopped; returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name as saveStatus uses: the action prefix with its trailing dot removed.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast a message that a playlist has been saved.
     * @param filename the filename the playlist is saved to
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a message that an error has occurred.
     * @param filename or null
     * @param playlistId or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the current status, so each caller sets the failure status
        // before calling this.
        broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // a readStatus right after sees it.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code replace the playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to a file and broadcast the result
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        // If there is a playlist and a filename, save the playlist to the file
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist to write; onDestroy
            // leaves it alone while status is SAVING, but a CANCEL still marks it cancelled.
            loader = new Playlist.PlaylistLoader(newPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Otherwise we have an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null or empty here; a null one is left out of the broadcast and an empty
        // one is sent as given.
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the in-memory status and the stored status stay
     * the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they answer for whichever service instance last
     * wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pStatus = readStatus(context);
    	return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pStatus = readStatus(context);
    	return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Close the loader unless a save is in progress, and
        // cancel the expansion if it is running
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME");
                // A missing extra means a 24-hour limit (86400000 ms); createLoadIntent sends 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60L*1000L);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                // Cancellation is detected through the flag or through either worker object, since
                // onStartCommand may have cancelled the loader after loadPlaylist returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                	if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
                		broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS", status.name());
                		broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                		return;
                	} else {
	                    if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced only on success, so a failed or
	                        // cancelled load keeps the previous playlist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", filename);
	                        broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        localBroadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                    return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is stored first so that isExpanding and the other checks report the
                // job while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlist != null)  {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // are passed to expand in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFilename = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so the flag is read and savePlaylist
                    // later reports ERROR_SAVING for it.
                    if (!"".equals(savePlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this point stops the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    Resources resources;
                    if (playlist != null && (resources = getResources()) != null) {
                    	// The expander takes the id and title of the current playlist, and the
                    	// next lines copy its author, artwork, album and genre.
                    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
	                        String[] filenames = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descrs = resources.getStringArray(descrsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypeResId);
	                        expander.author = playlist.author;
	                        expander.artwork = playlist.artwork;
	                        expander.album = playlist.album;
	                        expander.genre = playlist.genre;
	                        expandedPlaylist = expander.expand(filenames, titles, descrs, trackTypes)
	                        		.build();
                        }
                    }
                    // Set status to cancelled if cancelled and broadcast status
                    if (expander != null && expander.isCancelled()) {
                        // A cancel is reported as CANCELLED_EXPANDING even when expand returned a
                        // playlist, and currentPlaylist then stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                    	// Do this as soon as expansion completes
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    	
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the broadcast and moves status on to SAVING and then
                        // SAVED or ERROR_SAVING, so the stored status no longer reads EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Save the current playlist to a file and broadcast the result
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and rejects a null or empty filename or a null
                // currentPlaylist with ERROR_SAVING.
                String filename = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander of a job the worker is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	this.stopSelf();
            }
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 means the file is loaded
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                        null,
                                        context,
                                        Audio22209_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
        
    }
}
