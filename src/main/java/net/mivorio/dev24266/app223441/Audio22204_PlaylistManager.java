/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * result as a local broadcast. Every step writes a PlaylistStatus to the instance and to private
 * SharedPreferences, so the static helpers such as getStatus can answer from any context. A loaded
 * or expanded playlist is kept in a static field that outlives the service instance, and EXPAND
 * and SAVE take it as their input. CANCEL is handled in onStartCommand as soon as the intent
 * arrives. It sets volatile flags on the service, loader and expander, which the worker checks
 * after loading or expanding.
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

public class Audio22204_PlaylistManager
    extends IntentService
{

    public Audio22204_PlaylistManager()
    {
        super("Audio22204_PlaylistManager");
        // Starts as UNKNOWN in memory only; the stored preference keeps its last written value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD request for this service; the max age of 0 disables the staleness
     * check in loadPlaylist, whereas an intent without that extra gets the non-zero default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.LOAD", null, context, Audio22204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of this service's action and broadcast names; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix()
    {
        return "net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.";
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. Cancel leaves
     * the status unchanged, so it stays LOADING; isFailed gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        try
        {
            // The time is taken before opening, so age is measured against the start of the load.
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if(loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.isFailed())
                return null;
            long age = now - loader.timestamp;
            // Stale when older than maxAgeMillis or when the stored timestamp lies in the future,
            // giving a negative age; e.g. max age 1000 and age 1500 give STALE.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set only after the playlist is read, and AudioService is told before the
            // caller sends its broadcast.
            Playlist playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // A missing file gets its own NOT_FOUND status, so receivers can tell it apart from a
            // read error.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Any other IOException falls through to here and ends as ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
    }

    /**
     * Reads the status last stored by setStatus, or UNKNOWN when none is stored; a stored name
     * that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra carries the instance's current status, so setStatus has to run first; the
     * file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value before the broadcast that
     * follows is sent.
     */
    private void writeStatusPref(String key, PlaylistStatus playliststatus)
    {
        android.content.SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, and an IO failure all end in ERROR_SAVING plus an
     * error broadcast. Success ends in SAVED and PLAYLIST_SAVED, and the return inside the try
     * keeps it from reaching the error steps.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        writeStatusPref("STATUS", status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored value, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = getStatus(contextwrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = getStatus(contextwrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster has to exist before onHandleIntent runs, since every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless the status is SAVING, so an
        // active save is not cut short; a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the name is checked, so an empty name reports LOADING
                // briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME");
                // Intents without this extra use the default max age, while createLoadIntent
                // passes 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist loadedPlaylist = null;
                    loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation wins over the load result: even a playlist that was already
                    // read is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so receivers that then start EXPAND or SAVE act on it.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.EXPAND".equals(action))
            {
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                // Expansion works on the shared current playlist, so a LOAD or EXPAND must have
                // set it; without it the result is ERROR_EXPANDING with no file or id extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // A missing extra leaves an id at 0, and getStringArray then throws
                // Resources.NotFoundException out of onHandleIntent.
                filesResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME");
                String files[];
                String titles[];
                String descriptions[];
                String trackTypes[];
                Playlist expanded;
                int expandCancelled;
                // Saving afterwards needs the flag extra and a name that is not empty; a null name
                // passes this test and then ends as ERROR_SAVING inside savePlaylist.
                if (!"".equals(saveFileName) && intent.getBooleanExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                // A cancel that arrived before this point stops the request before anything is
                // built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the source playlist's id and title and copies
                        // its author, artwork, description and genre. It then builds a new
                        // playlist from the four parallel resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.genre = playlist.genre;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expanded = null;
                        }
                    }
                    else
                    {
                        expanded = null;
                    }
                }
                else
                {
                    expanded = null;
                }
                // This cancel check runs after expand returns, so a cancel during expansion drops
                // the built playlist.
                if (expander != null)
                {
                    expandCancelled = 0;
                    if (expander.isCancelled())
                        expandCancelled = 1;
                }
                else
                {
                    expandCancelled = 0;
                }
                if (expandCancelled != 0)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // Order matters: EXPANDED is stored and AudioService told, then the expanded
                    // playlist replaces the shared one and is broadcast, and only then does the
                    // optional save run, moving the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expanded, saveFileName);
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            if ("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes the shared current playlist; savePlaylist sets SAVING again and
                // reports its own errors, including for a null playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev24266.app223441.PlaylistManager.extra.FILENAME"));
            } else
            if ("net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.CANCEL".equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here when the intent arrives, not behind queued work; the flags are
        // read by the worker thread. cancelled is never reset, so later LOAD and EXPAND intents
        // handled by this instance report cancellation. The intent still goes to super and later
        // reaches the empty CANCEL branch in onHandleIntent.
        if (intent != null && "net.mivorio.dev24266.app223441.Audio22204.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so it outlives each service instance; it is set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread, so
     * these fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
