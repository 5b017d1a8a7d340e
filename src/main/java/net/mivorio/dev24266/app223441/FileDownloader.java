package net.mivorio.dev24266.app223441;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/******************************************************************
 * A simple file download service.
 * Handles the download of a file from the specified URI, and
 *   sends a broadcast on completion.
 * Reads the following parameters from the incoming intent:
 *     net.mivorio.dev24266.app223441.extra.FROM_URI:  the URI of the file to be downloaded (mandatory)
 *     net.mivorio.dev24266.app223441.extra.TO_PATH:   either a directory in which a file whose name must be
 *                     determined, or the full absolute path for the downloaded file (mandatory)
 *                     NOTE: when specifying a directory, the file name is automatically determined on the basis of the URI:
 *                     in case of failure an exception will be thrown;
 *     net.mivorio.dev24266.app223441.extra.OVERWRITE: (optional, defaults to true) whether the file should be downloaded
 *                      and written again if it already exists;
 *                      whenever the file exists and this parameter is set to false, the file is not downloaded again
 *     net.mivorio.dev24266.app223441.extra.ACCEPT_HEADER: (optional) a value for the "Accept" header
 *                      of the download
 *     net.mivorio.dev24266.app223441.extra.UNACCEPTABLE_MIME_TYPES: (optional) a collection of strings
 *                      representing mime types which must be rejected
 * This service will trigger these broadcast intents:
 *     FileDownloader.broadcast.DOWNLOADING, when the download starts
 *     FileDownloader.broadcast.PROGRESS, to inform of the progress of the download
 *     FileDownloader.broadcast.DOWNLOADED, when the file has been downloaded
 *     FileDownloader.broadcast.CANCELLED, when the download has been cancelled
 *     FileDownloader.broadcast.ERROR, in case of an error which makes this service unable to perform the download
 * The caller may therefore register broadcast receivers for any of these.
 ******************************************************************/
public class FileDownloader extends IntentService {

    //----------------------------------------------------------------------------------------------
    //                                         CONSTANTS
    //----------------------------------------------------------------------------------------------
    //Incoming intent actions and extras ----------------
    private static final String ACTION_CANCEL             = "net.mivorio.dev24266.app223441.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI            = "net.mivorio.dev24266.app223441.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP            = "net.mivorio.dev24266.app223441.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH             = "net.mivorio.dev24266.app223441.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE           = "net.mivorio.dev24266.app223441.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER       = "net.mivorio.dev24266.app223441.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev24266.app223441.extra.UNACCEPTABLE_MIME_TYPES";

    //Resulting intent actions and extras
    private static final String ACTION_CANCELLED          = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADED         = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING        = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_ERROR              = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS           = "net.mivorio.dev24266.app223441.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_PROGRESS_BYTES      = "net.mivorio.dev24266.app223441.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES         = "net.mivorio.dev24266.app223441.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE       = "net.mivorio.dev24266.app223441.extra.ERROR_MESSAGE";

    //----------------------------------------------------------------------------------------------
    //                                          FIELDS
    //----------------------------------------------------------------------------------------------
    LocalBroadcastManager broadcastManager;
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressReporter progressReporter;

    //----------------------------------------------------------------------------------------------
    //                                         INNER CLASS
    //----------------------------------------------------------------------------------------------
    final class ProgressReporter implements Fetcher.Listener {
        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        @Override public final int getChunkSize() {
            double bytes = (double) totalBytes * 0.05;
            // Example: 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so the 2 MB floor applies. A
            // zero or negative length also yields 2 MB, and the int cast caps very large sizes at
            // Integer.MAX_VALUE.
            return Math.max((int)bytes, 2 * 1024 * 1024); // 5% of totalBytes with a minimum of 2 MB
        }

        @Override public final boolean onProgress(long bytesWritten) {
            if (!cancelled)
                broadcastProgress(fromUri, totalBytes, bytesWritten, sourceIntent);
            // Returns true once cancelled, and from then on no PROGRESS broadcast is sent. A cancel
            // that came before this reporter was made is on the service's flag.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long length) {
            totalBytes = length;
        }
    }

    //----------------------------------------------------------------------------------------------
    //                                         CONSTRUCTORS
    //----------------------------------------------------------------------------------------------
    public FileDownloader() {
        super("FileDownloader");
    }

    //----------------------------------------------------------------------------------------------
    //                                       PRIVATE METHODS
    //----------------------------------------------------------------------------------------------
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        // Returns the written or already existing file, or null on a null argument or I/O failure.
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // The name comes from the URI alone, since no content disposition or mime type is
                // passed.
                String outputFileName = URLUtil.guessFileName(fromUri, null, null);
                if (outputFileName == null)
                    throw new java.lang.IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, outputFileName);
            }
            // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
            // still reports it as DOWNLOADED.
            if (toFile.exists() && !overwrite)
                return toFile;
            // Keep the WiFi on while downloading
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        // A device that refuses the lock still downloads, only without it.
                        lock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }
                try {
                    String fullPathName = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, fullPathName, sourceIntent);
                    // The reporter gets its own copy of the source intent, so PROGRESS broadcasts
                    // carry the caller's extras.
                    progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
                    Fetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                    return toFile;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), sourceIntent);
                }
            } finally {
                // Runs on every exit, including the return above and thrown exceptions.
                if (lock != null && lock.isHeld())
                    lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_CANCELLED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras are copied first so the FROM_URI put afterwards overrides any value
        // among them.
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent);
        resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastDownloading(String fromUri, String fullPathName, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_DOWNLOADING);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
        resultIntent.putExtra(EXTRA_TO_PATH, fullPathName);
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent);
        resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
        resultIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastProgress(String fromUri, long totalBytes, long bytesWritten, Intent sourceIntent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PROGRESS);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            resultIntent.putExtras(sourceIntent.getExtras());
        resultIntent.putExtra(EXTRA_FROM_URI, fromUri);
        resultIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesWritten);
        resultIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(resultIntent);
    }
    
    //----------------------------------------------------------------------------------------------
    //                                     OVERRIDDEN METHODS
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download before the service goes away; onHandleIntent then broadcasts
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    // This method is not run in the UI thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops once
        // the queue is done.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Each queued download starts uncancelled; a cancel names the download it stops.
        cancelled = false;
        // Kept in volatile fields so onStartCommand, on another thread, can match cancel requests
        // against the download in progress.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp was given, and then any cancel for this URI matches.
        timestamp  = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both are required; a missing one yields ERROR, where FROM_URI may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result so a cancelled download reports CANCELLED even when a file
            // came back.
            if (cancelled) {
                broadcastCancelled(currentUri, intent);
            }
            else if (downloadedFile != null) {
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_DOWNLOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    resultIntent.putExtras(intent.getExtras());
                resultIntent.putExtra(EXTRA_FROM_URI, currentUri);
                resultIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(resultIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Cancels are handled here, on the main thread, because onHandleIntent runs queued
                // intents one at a time and would only reach this one after the current download
                // ends.
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side counts as a match; otherwise the cancel must
                    // not predate the running download, e.g. download 1000, cancel 900 is ignored,
                    // cancel 1000 or 1200 cancels.
                    boolean tsMatch = timeStamp == 0 || timestamp == 0 || timeStamp >= timestamp;
                    // A cancel without FROM_URI stops whatever is running; an empty FROM_URI stops
                    // nothing; any other value must equal the URI being downloaded.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && tsMatch)) {
                        // Only the running download stops; the queued ones follow. onHandleIntent
                        // broadcasts its CANCELLED once it has ended.
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }
}
