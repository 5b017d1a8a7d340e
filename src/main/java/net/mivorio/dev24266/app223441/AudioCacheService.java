/*
 * Runs an Android service that keeps one AudioCacheMap of downloaded audio files, keyed by file
 * url, for the currently selected cache name, and drives the helper services that download, save,
 * load and update it. Callers bind to it or send it action intents, and requestDownload starts a
 * FileDownloader and counts each started download, so a foreground notification stays up until a
 * matching outcome arrives. Results come back as local broadcasts to four inner receivers, which
 * update item states, end counted downloads, hand files meant for other caches to an
 * AudioCacheUpdater, and re-announce everything as this service's own broadcasts. Every item state
 * change marks the cache dirty by timestamp, and a save starts when the last counted download
 * ends, on request, on a cache switch and on destroy. A static registry maps cache names to maps;
 * the service publishes a map there before starting a saver, which is passed only the name, and
 * registers a placeholder before a load.
 */
package net.mivorio.dev24266.app223441;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Name of the cache that the current map belongs to, empty until a selection or load sets it.
     * Download requests are tagged with it, and downloader reports compare against it to decide
     * sameCache.
     */
    private String currentFileName = "";
    /**
     * A cache name to load once the running save reports back: each saver outcome starts its
     * loader and clears it, and startLoader clears it when that name starts loading.
     */
    private String queuedFileName = "";
    /**
     * Set in onCreate; traffic in both directions, to and from the helper services, goes through
     * in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy; the null checks keep either step from running twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight, or empty. startSaver skips a second save of the same name, and
     * the saver receiver ignores outcomes for any other name.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty; it works for startLoader and the loader receiver
     * the way savingFileName works for saves.
     */
    private String loadingFileName;

    // Track whether the cache has unsaved changes.
    private long lastChangeTime;
    /**
     * Both times start at 0, so a fresh service has nothing to save until markChanged runs.
     * lastSaveTime takes the save's start time, not its end: with a save started at 1000 ms and a
     * change at 1005 ms, the SAVED report sets lastSaveTime to 1000, and 1005 > 1000 keeps the
     * cache dirty.
     */
    private long lastSaveTime;
    // When the running save started; a change after it may be missing from what it writes.
    private long saveStartTime;

    /**
     * Called on every item status change and after a load or merge, stamping wall-clock time for
     * hasUnsavedChanges.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Runs only on a SAVED report that matches savingFileName; using saveStartTime leaves any
     * change made after that moment still pending.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * True when the newest change is later than the start of the last completed save; read by
     * saveIfChanged and by SAVE_CACHE with EXTRA_ONLY_IF_CHANGED.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional extra listener; statusBroadcaster forwards each change to it after broadcasting,
     * when one is set.
     */
    private TrackInfoLoader.CacheStatusListener statusListener;

    /**
     * Set in onCreate; used to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressNotificationBuilder;
    /**
     * Built once and reused for every notification of this service, so the content text a progress
     * update sets stays until requestDownload clears it. It is ongoing, alerts only once and shows
     * no time.
     */
    private NotificationCompat.Builder getProgressNotificationBuilder() {
        if (progressNotificationBuilder == null) {
            progressNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return progressNotificationBuilder;
    }

    // Downloads started by this service that are not finished yet.
    private Set<String> pendingDownloads;

    /**
     * Number of counted downloads without an outcome yet; raised only in
     * showForegroundNotification and lowered only in finishDownload.
     */
    private int activeDownloads;

    /**
     * The set is created on demand and dropped when empty, so null means nothing is pending;
     * ArraySet holds each url once, so adding the same url twice changes nothing.
     */
    private void addPendingDownload(String fileUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUrl);
    }

    /**
     * Removing an absent url changes nothing; removing the last one resets the set to null.
     */
    private void removePendingDownload(String fileUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileUrl);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Null-safe membership test: a null url or no set gives false.
     */
    boolean isPending(String fileUrl) {
        return pendingDownloads != null
                && fileUrl != null
                && pendingDownloads.contains(fileUrl);
    }

    private void showForegroundNotification(Notification notification) {
        // Each call raises the counter by one; the notification goes away only after a matching
        // finishDownload for each call. Started, the service outlives the screens' unbinding
        // until then, so it is there to record each outcome.
        ++activeDownloads;
        // ACTION_START does nothing in onStartCommand; the intent only puts the service into the
        // started state.
        startService(new Intent(ACTION_START, null, this, AudioCacheService.class));
        // Uses the same id as the progress updates, so those replace this notification rather than
        // adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamped at 0 so surplus outcomes cannot push the counter negative. When the last counted
     * download ends, a dirty cache is saved, the foreground notification is removed and the
     * service lives on only while a screen is bound.
     */
    private void finishDownload() {
        // With two downloads counted, the first outcome leaves 1 and does nothing more; the second
        // reaches 0 and runs the stop path. A surplus outcome at 0 goes to -1, is reset to 0 and
        // runs the stop path again.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save starts before stopSelf, so a dirty cache is handed to the saver before this
            // service may be destroyed.
            saveIfChanged();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Returns the text after the last separator: "a/b/c.mp3" gives "c.mp3", a path with no
     * separator comes back unchanged, and null gives an empty string.
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            // Backslash is tried only when the path holds no forward slash, so a mixed path such
            // as a\b/c yields c.
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i+1);
        }

        return path;
    }

    /**
     * Reads the static registry, which is shared by every instance in the process; a null or empty
     * name, or no registry yet, gives null.
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;

        if (cacheName != null && cacheName.length() > 0 && caches != null) {
            cache = caches.get(cacheName);
        }

        return cache;
    }

    /**
     * Passing a null map removes the name from the registry, and a null or empty name is ignored.
     * The registry is created on first use as a ConcurrentHashMap.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheName, cache);
                } else {
                    caches.remove(cacheName);
                }
            }
        }
    }

    /**
     * These broadcasts all go through LocalBroadcastManager, so they reach only receivers in this
     * process, and carry CATEGORY_DEFAULT to match filters that require that category.
     */
    private void broadcastAlreadyInCache(String fileUrl, String path) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fileUrl);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for each finished download, whether it was handled in the current cache or reported
     * back by an updater, with the url and saved path.
     */
    final void broadcastDownloaded(String fileUrl, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fileUrl);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the downloader reports that it has started a url this service handles.
     */
    private void broadcastDownloading(String fileUrl, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fileUrl);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Hands a download made for another cache to AudioCacheUpdater. The cache name, url and path
     * must all be non-empty; otherwise nothing starts and that cache is not updated.
     */
    private void startUpdater(String audioCacheFileName, String fileUrl, String path, Intent parentIntentData) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()
                || fileUrl == null || fileUrl.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }

        Intent intent = new Intent("net.mivorio.dev24266.app223441.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (parentIntentData != null) {
            // Copies every extra of the downloader report first, autoplay ones included, so the
            // cache name, key and path written after it take precedence.
            intent.putExtras(parentIntentData.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
        intent.putExtra("net.mivorio.dev24266.app223441.extra.KEY", fileUrl);
        intent.putExtra("net.mivorio.dev24266.app223441.extra.PATH", path);
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Used both by cacheListener and by the background delete in deleteCachedFile.
     */
    final void broadcastDeleted(String fileUrl, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fileUrl);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, sent when a save, load or download
     * fails without detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error tied to one url, carrying a readable message.
     */
    final void broadcastErrorMessage(String fileUrl, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, fileUrl);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Announces a cache name whose data is now in the current map, after a plain load or a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Announces a cancelled save or load by its cache name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attached to every map this service adopts, so any item state change marks the cache dirty,
     * goes out as a broadcast with the state's enum name and the item key, and then reaches
     * statusListener.
     */
    private CacheStatusListener statusBroadcaster = new CacheStatusListener() {

        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheState state) {
            markChanged();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, state.name());
            broadcast.putExtra(EXTRA_FILE, cacheKey);
            broadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, state);
            }
        }
    };

    /**
     * Reports file deletions the map carries out itself; it is passed to each new map and
     * re-attached to maps taken from the registry.
     */
    private AudioCacheMap.FileDeleteCallback cacheListener = new AudioCacheMap.FileDeleteCallback() {

        @Override
        public void onFileDeleted(String cacheKey, String deletedFile, boolean sucessful) {

            if (sucessful) {
                broadcastDeleted(cacheKey, deletedFile);
            } else {
                broadcastErrorMessage(
                        cacheKey,
                        getString(R.string.unable_to_delete_file, deletedFile));
            }
        }
    };


    /**
     * Always saves the current map, whatever name is given; startSaver drops the request when the
     * name is empty or a save of that name is already running.
     */
    private void saveCache(String cacheName) {
        startSaver(cacheName, cache);
    }

    /**
     * Runs when the last counted download ends and on destroy; a clean cache, or an empty current
     * name, starts nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();

            saveCache(currentFileName);
        }
    }


    /**
     * Starts AudioCacheLoader for a name unless a load of that same name is in flight. The name
     * goes into loadingFileName so the loader receiver accepts only this load's outcomes.
     */
    final void startLoader(String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            if (!cacheName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, cacheName);
                loadingFileName = cacheName;
                startService(intent);
                if (cacheName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Publishes the map in the registry under the name before starting AudioCacheSaver, which is
     * passed only the name. Only one saving name is tracked at a time.
     */
    private void startSaver(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cache != null) {
                if (!cacheName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(cacheName, cache);

                    intent.putExtra(EXTRA_FILENAME, cacheName);
                    savingFileName = cacheName;
                    // Taken just before the saver starts: any markChanged after this moment leaves
                    // the cache dirty once SAVED arrives.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Used both for the channel created in onCreate and for the progress builder.
     */
    private static final String AUDIO_MANAGER_CHANNEL_ID = "audio_cache";
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy; entries
     * leave it only through registerCache with a null map or through mergeAndDelete.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Field initializers run in text order, so cacheListener above is already set when this map is
     * built; moving this line above it would pass null. statusBroadcaster is attached to it later,
     * in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * The size handed to every AudioCacheMap created in this service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The system creates the service through this no-argument constructor; all setup waits for
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Unbinding does not stop a started service: one with counted downloads keeps running until
     * finishDownload calls stopSelf.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returns true if you want onRebind() to be called on the next client binding.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * This setter and the three below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public void setItemState(String fileUrl, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fileUrl, state);
        }
    }

    public void setItemAvailable(String fileUrl, boolean available) {
        if (cache != null) {
            cache.setDownloaded(fileUrl, available);
        }
    }

    public void setProgressWithState(String fileUrl, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(fileUrl, progress, state);
        }
    }


    public void setProgress(String fileUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fileUrl, progress);
        }
    }

    /**
     * Returns true when the url is already pending, already cached with its file present, or a
     * download was started; false for a null or empty url, no map, or no network. Only a started
     * download raises the notification counter.
     */
    public boolean requestDownload(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean enqueued = false;

        if (isPending(fileUrl)) {
            // We are already downloading or enqueueing this file.
            // Return true, but don't start another download.
            enqueued = true;
        } else {
            Notification notification;
            NotificationCompat.Builder builder = getProgressNotificationBuilder();
            // Clears the file name that an earlier progress update left on the shared builder.
            builder.setContentText("");
            notification = builder.build();

            if (cache != null && fileUrl != null && fileUrl.length() > 0) {

                // With overwrite set, this check is skipped and the file is downloaded again even
                // when cached.
                if (!overwrite && cache.isDownloaded(fileUrl)) {
                    // The audio is already in the cache. Check that the file exists.
                    String path = cache.getFilePath(fileUrl);
                    File file = new File(path);
                    // If the map says downloaded but the file is gone, enqueued stays false and
                    // the code below downloads it again.
                    if (file.exists()) {
                        cache.setState(fileUrl, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fileUrl, path);
                        enqueued = true;
                    }
                }

                // With no network the result stays false and the item's state is left as it was.
                if (!enqueued && NetworkChecker.isAvailable()) {
                    // Queue the download
                    cache.setState(fileUrl, CacheItem.CacheState.QUEUED);
                    File cacheFolder = new File(cache.getFolder());
                    // The result of mkdirs is ignored; it also returns false when the folder
                    // already exists.
                    cacheFolder.mkdirs();

                    // Generate a cache file name to associate the downloaded file.
                    String fileNameNoExt = cache.generateFileName(fileUrl);

                    // Record the expected file name in the cache.
                    cache.setFileName(fileUrl, fileNameNoExt);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fileUrl);
                    intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUrl));
                    intent.putExtra("net.mivorio.dev24266.app223441.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName); // Used to identify the related cache.
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cache check above is skipped.
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    {
                        // Indicate MIME types that we don't want to save.
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        intent.putStringArrayListExtra("net.mivorio.dev24266.app223441.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    }

                    startService(intent);
                    // Counted only for a started download, the one a FileDownloader outcome ends.
                    showForegroundNotification(notification);

                    // Marked pending so a repeated request returns true at once, and so this url's
                    // outcome ends the count just raised.
                    addPendingDownload(fileUrl);

                    enqueued = true;
                }
            }
        }

        return enqueued;
    }

    /**
     * Shorthand for a request with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String fileUrl) {
        return requestDownload(fileUrl, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel sent; the count and pending mark end when
     * the downloader's CANCELLED report arrives, not here.
     */
    public void cancelDownload(String fileUrl) {
        if (cache != null && fileUrl != null && fileUrl.length() > 0) {
            CacheItem.CacheState state = cache.getState(fileUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Maybe we can cancel the download.

                Intent intent = new Intent("net.mivorio.dev24266.app223441.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fileUrl);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName); // Used to identify the related cache.
                startService(intent);
            }
        }
    }


    /**
     * Returns true when network is available and the url is downloaded, meaning a delete was
     * started or the entry reset; the file delete itself finishes later on FileDeleter. An empty
     * path still returns true with nothing changed.
     */
    public boolean deleteCachedFile(final String fileUrl) {
        boolean success = false;

        if (cache != null && fileUrl != null && fileUrl.length() > 0) {

            if (NetworkChecker.isAvailable()) {

                if (cache.isDownloaded(fileUrl)) {
                    final String path = cache.getFilePath(fileUrl);
                    if (path != null && path.length() > 0) {

                        File file = new File(path);
                        if (file.exists()) {

                            // The callback updates the map and broadcasts only after the
                            // background delete finishes.
                            new FileDeleter(new FileDeleter.FileDeleteResultCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setDownloaded(fileUrl, false);
                                        cache.setState(fileUrl, CacheItem.CacheState.READY);
                                        broadcastDeleted(fileUrl, path);
                                    } else {
                                        broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already missing just resets the entry; no DELETED broadcast
                            // is sent for it.
                            cache.setDownloaded(fileUrl, false);
                            cache.setState(fileUrl, CacheItem.CacheState.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Like the getters below, returns a neutral value once onDestroy has cleared the map.
     */
    public String getCacheFolder() {
        if (cache != null) {
            return cache.getFolder();
        } else {
            return "";
        }
    }

    public CacheItem getCacheItem(String fileUrl) {
        if (cache != null) {
            return cache.getItem(fileUrl);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean containsItem(String fileUrl) {
        if (cache != null) {
            return cache.contains(fileUrl);
        } else {
            return false;
        }
    }

    public boolean isDownloaded(String fileUrl) {
        if (cache != null) {
            return cache.isDownloaded(fileUrl);
        } else {
            return false;
        }
    }

    public String getFilePath(String fileUrl) {
        String path = "";

        if (cache != null) {
            path = cache.getFilePath(fileUrl);
        } else {
            path = "";
        }

        return path;
    }

    public String getItemFileName(String fileUrl) {
        if (cache != null) {
            return cache.getFileName(fileUrl);
        } else {
            return "";
        }
    }

    /**
     * Selecting the current name does nothing. The first selection adopts what was gathered so
     * far; later switches first save the current map under its own name, then switch without
     * merging, so entries do not carry between named caches.
     */
    public void selectFile(String cacheName) {
        if (cacheName.length() > 0) {
            if (cache != null) {
                if (cacheName.equals(currentFileName)) {
                    return;
                }

                // No name yet, so there is nothing to save, and the unnamed map's entries carry
                // into the chosen cache.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(cacheName, true);
                    return;
                }

                // Save the current cache before switching.
                flushCurrentCache();
            }
            // Also reached when the map is null after onDestroy; switchCache then starts from a
            // fresh or registered map.
            switchCache(cacheName, false);
        }
    }

    /**
     * Registers the map under the outgoing name before saving it, so the registry still holds it
     * after the field points at another map.
     */
    private void flushCurrentCache() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * isSharePopulated decides whether the current map's entries are merged into the map adopted.
     * currentFileName changes last, after the field points at the new map.
     */
    private void switchCache(String cacheName, boolean isSharePopulated) {
        AudioCacheMap newCache = getCache(cacheName);
        if (newCache == null) {
            // A placeholder until the loader reports LOADED. That report calls switchCache again
            // with merging, so entries added here meanwhile are merged into the map then
            // registered under the name, if it is a different object. On the first selection it
            // takes the entries gathered so far.
            AudioCacheMap gathered = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            if (isSharePopulated && gathered != null)
                cache.mergeFrom(gathered);
            cache.statusListener = statusBroadcaster;
            registerCache(cacheName, cache);
            startLoader(cacheName);
        } else {
            // A map taken from the registry may have been built elsewhere, so this service's
            // listeners are attached before it becomes current.
            newCache.deleteCallback = cacheListener;
            newCache.statusListener = statusBroadcaster;

            // Skipped when the registry already holds the current map itself, as after a
            // placeholder load, since there is nothing to merge.
            if (isSharePopulated && cache != null && newCache != cache)
                newCache.mergeFrom(cache);

            cache = newCache;
        }
        currentFileName = cacheName;
    }

    /**
     * Loads another cache's file with MERGE_AND_DELETE set, so its LOADED reply goes to
     * mergeAndDelete. It bypasses startLoader, so loadingFileName and the current load's tracking
     * stay untouched. Names marked not found and the current name are skipped.
     */
    public void requestMergeAndDelete(String cacheName) {
        if (cacheName.length() > 0) {
            if (isMarkedNotFound(this, cacheName)) {
                // Skip caches already known to be missing.
                return;
            }
            if (!cacheName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, cacheName);
                intent.putExtra("net.mivorio.dev24266.app223441.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The marks live in private preferences named after this class, one boolean per cache name,
     * under the key notfound_ followed by the name.
     */
    private static boolean isMarkedNotFound(Context context, String cacheName) {
        boolean notFound = false;

        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + cacheName;
                notFound = preferences.getBoolean(key, false);
            }
        }

        return notFound;
    }

    private static void markNotFound(Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            // Store it in private preferences
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + cacheName;
                    editor.putBoolean(key, true);
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so an isMarkedNotFound check right after already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds another cache into the current one and retires it. The other map, found in the
     * registry, receives the current map's entries, becomes current and is registered under the
     * current name. Its file is deleted in the background, it is marked not found and its name
     * leaves the registry. Returns false and does nothing when the name is the current one or not
     * registered.
     */
    private boolean mergeAndDelete(String cacheName) {
        boolean loadedWithSharedData = false;
        AudioCacheMap oldCache;

        if (cacheName != null && cacheName.length() > 0) {
            if (!cacheName.equals(currentFileName)) {
                oldCache = getCache(cacheName);

                if (oldCache != null) {

                    if (oldCache != null) {
                        oldCache.deleteCallback = cacheListener;
                        oldCache.statusListener = statusBroadcaster;

                        if (oldCache != cache) {
                            if (cache != null) {
                                // Merge direction: the current entries go into the other map,
                                // which then replaces the current one.
                                oldCache.mergeFrom(cache);
                            }
                            cache = oldCache;
                        }

                        // Register the merged cache under the current file name.
                        registerCache(currentFileName, cache);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(cacheName);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.FileDeleteResultCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                // The result is not used.
                            }
                        }).execute(path);
                    }
                    // Marked at once, before the background delete has finished.
                    markNotFound(this, cacheName);

                    if (cacheName != null && cacheName.length() > 0) {
                        if (caches != null) {
                            caches.remove(cacheName);
                        }
                    }
                    loadedWithSharedData = true;
                }
            }
        }

        return loadedWithSharedData;
    }

    // === Service events

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel, if supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String name = getString(R.string.audio_manager_notification_channel);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration. On
            // Android O and later the channel must exist before startForeground posts a
            // notification on it.
            NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Restores a working map when the field holds none or the shared EMPTY_CACHE, then
        // attaches statusBroadcaster, which the field initializer does not set.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        cache.statusListener = statusBroadcaster;

        // Monitor file download events
        {
            if (downloaderReceiver == null) {

                IntentFilter filter;
                filter = new IntentFilter("net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("net.mivorio.dev24266.app223441.FileDownloader.broadcast.PROGRESS");
                filter.addAction("net.mivorio.dev24266.app223441.FileDownloader.broadcast.CANCELLED");
                filter.addAction("net.mivorio.dev24266.app223441.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }
        }

        // Monitor cache saved
        {
            if (saverReceiver == null) {

                IntentFilter filter;
                filter = new IntentFilter("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    // The field is null until here; an empty string means no save in flight.
                    savingFileName = "";
                }
            }
        }

        // Monitor cache loaded
        {
            if (loaderReceiver == null) {

                IntentFilter filter;
                filter = new IntentFilter("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    // Same reset for loads: an empty string means no load in flight.
                    loadingFileName = "";
                }
            }
        }

        // Monitor updated data saved
        {
            if (updaterReceiver == null) {

                IntentFilter filter;
                filter = new IntentFilter("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }
    }

    /**
     * Dispatches action intents; an unknown action, ACTION_START and ACTION_SET_ITEM have no
     * effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Get the cache file name.
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                // No name given: save under the current name. If both are empty, startSaver
                // ignores the request.
                cacheFileName = currentFileName;
            }

            // Save the cache
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false)
                    || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // Get the cache file name.
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                // Same fallback as for saving: an empty name loads the current cache again, unless
                // that load is already running.
                cacheFileName = currentFileName;
            }

            // Load the cache
            startLoader(cacheFileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // The system will not restart the service after killing it, so onStartCommand is not
        // called again with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed first, so no report reaches a service that is being torn down.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before the map is nulled: saveCache hands the current map to startSaver.
        saveIfChanged();

        // Clear out listeners so they will not be called after being released.
        if (cache != null) {
            // The map may stay reachable through the static registry, so its listeners are cut to
            // stop it calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    // === Actions

    public final static String ACTION_START =
            "net.mivorio.dev24266.app223441.AudioCache.action.START";
    /**
     * Actions handled by onStartCommand: SAVE_CACHE and LOAD_CACHE take EXTRA_FILENAME, while
     * DOWNLOAD and DELETE take EXTRA_FROM_URI.
     */
    public final static String ACTION_SAVE_CACHE =
            "net.mivorio.dev24266.app223441.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE =
            "net.mivorio.dev24266.app223441.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand but has no effect.
     */
    public final static String ACTION_SET_ITEM =
            "net.mivorio.dev24266.app223441.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD =
            "net.mivorio.dev24266.app223441.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE =
            "net.mivorio.dev24266.app223441.AudioCache.action.DELETE";

    // === Extras

    public final static String EXTRA_FILENAME =
            "net.mivorio.dev24266.app223441.extra.FILENAME";
    /**
     * When true, SAVE_CACHE saves only if hasUnsavedChanges.
     */
    public final static String EXTRA_ONLY_IF_CHANGED =
            "net.mivorio.dev24266.app223441.extra.ONLY_IF_CHANGED";
    /**
     * The url of an item, which is also the key of its entry in the cache map.
     */
    public final static String EXTRA_FROM_URI =
            "net.mivorio.dev24266.app223441.extra.FROM_URI";

    // === Broadcasts

    // Broadcast actions to notify the service status
    public final static String BROADCAST_DOWNLOADED =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent instead of DOWNLOADED when requestDownload finds the file already cached and present.
     */
    public final static String BROADCAST_ALREADY_IN_CACHE =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Re-announces the saver's SAVED report for the tracked name.
     */
    public final static String BROADCAST_SAVED =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_DOWNLOADING =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DELETED =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_ERROR =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_CANCELLED =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.CANCELLED";
    /**
     * Sent on every item state change, with EXTRA_STATUS holding the state's enum name and
     * EXTRA_FILE the url.
     */
    public final static String BROADCAST_STATUS_CHANGE =
            "net.mivorio.dev24266.app223441.AudioCache.broadcast.STATUS_CHANGE";

    // Extras for broadcast actions
    public final static String EXTRA_TO_PATH =
            "net.mivorio.dev24266.app223441.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE =
            "net.mivorio.dev24266.app223441.extra.ERROR_MESSAGE";
    /**
     * Carries the url for status changes and errors, or an empty string for a generic error.
     */
    public final static String EXTRA_FILE =
            "net.mivorio.dev24266.app223441.extra.FILE";
    public final static String EXTRA_STATUS =
            "net.mivorio.dev24266.app223441.extra.STATUS";

    // Extras provided by this service in the download request
    public final static String EXTRA_OVERWRITE =
            "net.mivorio.dev24266.app223441.extra.OVERWRITE";
    /**
     * When true, the receivers send EXTRA_AUTOPLAY_INTENT once the file is stored.
     */
    public final static String EXTRA_AUTOPLAY =
            "net.mivorio.dev24266.app223441.extra.AUTOPLAY";
    /**
     * The cache name a download was requested for; downloader reports carry it back so the
     * receiver can tell current-cache downloads from others.
     */
    public final static String EXTRA_AUDIO_CACHE_FILENAME =
            "net.mivorio.dev24266.app223441.extra.AUDIO_CACHE_FILENAME";
    /**
     * The time in milliseconds at which a download request or cancel was sent.
     */
    public final static String EXTRA_TIMESTAMP =
            "net.mivorio.dev24266.app223441.extra.TIMESTAMP";
    public final static String EXTRA_AUTOPLAY_INTENT =
            "net.mivorio.dev24266.app223441.extra.AUTOPLAY_INTENT";

    // Broadcast receivers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only outcomes for the save in flight count; reports for any other name are dropped. Each
         * outcome clears savingFileName, which lets the next save of that name start, and starts a
         * queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only success marks the cache saved; after CANCELLED or ERROR it stays dirty,
                    // so the next saveIfChanged saves it again.
                    markSaved();

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns loader reports into cache switches, merges and broadcasts. Reports that carry
     * MERGE_AND_DELETE belong to requestMergeAndDelete and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // A merge report: when mergeAndDelete folds that cache in, the merged map
                    // counts as changed and the name is announced as loaded.
                    if (intent.getBooleanExtra("net.mivorio.dev24266.app223441.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With merging on, switchCache folds the placeholder's entries, gathered
                        // during the load, into the loaded map.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marked changed so the merged result is saved by the next saveIfChanged.
                        markChanged();
                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("net.mivorio.dev24266.app223441.extra.MERGE_AND_DELETE", false)) {
                    // The merge source has no file, so later requestMergeAndDelete calls for it
                    // stop at once.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge load is not reported further.
                if (!intent.getBooleanExtra("net.mivorio.dev24266.app223441.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of startUpdater, which stores a download into a cache other than the
     * current one. A url still pending here ends its counted download; the pending check keeps a
     * second report for the same url from ending another count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileUrl;
            String path;

            if ("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fileUrl = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.KEY");

                if (fileUrl != null && fileUrl.length() > 0) {
                    path = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.PATH");

                    // Run the autoplay intent if applicable.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored if the sender cancelled it.
                            }
                        }
                    }

                    if (isPending(fileUrl)) {
                        removePendingDownload(fileUrl);
                        broadcastDownloaded(fileUrl, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fileUrl, path);
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fileUrl = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    // Cancel and error are not broadcast further; they only end the count for a
                    // url still pending here.
                    if (isPending(fileUrl)) {
                        removePendingDownload(fileUrl);
                        finishDownload();
                    }
                }
            } else if ("net.mivorio.dev24266.app223441.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fileUrl = intent.getStringExtra("net.mivorio.dev24266.app223441.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (isPending(fileUrl)) {
                        removePendingDownload(fileUrl);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader report. A report applies to the current map when it was
     * requested for the current cache name, or when the current map already has an entry for the
     * url; each action block checks its own action, so one report runs at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fromUri;
            String path;
            String audioCacheFileName;

            audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download requested under cache A while A was current, reported after a
            // switch to B, has sameCache false; it updates B only if B holds that url, and is
            // handed to an updater for A.
            boolean sameCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items that belong to the current cache.
                    if (sameCache || cache.contains(fromUri)) {

                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Marks the url pending without raising activeDownloads; only
                        // showForegroundNotification raises the counter.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean pending = false;

                    if (sameCache || cache.contains(fromUri)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored if the sender cancelled it.
                                }
                            }
                        }

                        // For the current cache the outcome always ends one count; for another
                        // cache, only when the url is still pending here. Read before
                        // removePendingDownload clears the mark.
                        pending = sameCache || isPending(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (pending) {
                            finishDownload();
                        }
                    }

                    // If it was requested for a different cache, hand it off to an updater
                    // to be saved into that cache.
                    if (!sameCache) {
                        // Runs even when the block above updated the current map, so the file is
                        // also recorded in the cache it was requested for; with no cache name in
                        // the report, startUpdater does nothing.
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFileName, fromUri, path, intent);
                    }
                }
            }

            if ("net.mivorio.dev24266.app223441.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items that belong to the current cache.
                    if (sameCache || cache.contains(fromUri)) {
                        // Both sizes default to 0 when the report leaves them out.
                        long progressBytes = intent.getLongExtra("net.mivorio.dev24266.app223441.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev24266.app223441.extra.TOTAL_BYTES", 0);
                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Show just the file name.
                        String filename = "";
                        if (path != null) {
                            filename = getFileNameFromPath(path);
                        }

                        NotificationCompat.Builder builder = getProgressNotificationBuilder();
                        builder.setContentText(filename);
                        // Sizes are narrowed from long to int for the notification's progress bar.
                        builder.setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        // Posted under the foreground notification's id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev24266.app223441.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items that belong to the current cache.
                    if (sameCache || cache.contains(fromUri)) {
                        // The state is set for any report this receiver applies, while the count
                        // ends only under the condition below.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Stop the notification if it was the current cache, or stop counting a notification from another cache.
                        if (sameCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            if ("net.mivorio.dev24266.app223441.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Only handle items that belong to the current cache.
                    if (sameCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A report with a message is passed on together with the url; without one,
                        // a generic error goes out.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carried as broadcastErrorMessage carries it: the message and the url.
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcast.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Stop the notification if it was the current cache, or stop counting a notification from another cache.
                        if (sameCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
}
