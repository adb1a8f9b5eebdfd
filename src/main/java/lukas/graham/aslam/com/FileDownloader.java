/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage by
 * local broadcast: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, CANCELLED
 * or ERROR. Each broadcast copies the request intent's extras and then sets the URL, so a receiver
 * can match it to its own request. A CANCEL action is examined in onStartCommand on the main
 * thread, where it sets the volatile cancelled flags that the worker's ProgressReporter hands back
 * to DownloadHelper from onProgress. The volatile downloadUrl and timestamp fields describe the
 * request in progress, so that a cancel can be matched against it.
 */
package lukas.graham.aslam.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    static final String BROADCAST_PROGRESS = "lukas.graham.aslam.com.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADING = "lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "lukas.graham.aslam.com.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "lukas.graham.aslam.com.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "lukas.graham.aslam.com.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCEL = "lukas.graham.aslam.com.FileDownloader.action.CANCEL";

    /**
     * Extras shared by requests and broadcasts; TIMESTAMP lets a cancel be ignored when it is
     * older than the download that is running.
     */
    static final String EXTRA_FROM_URI = "lukas.graham.aslam.com.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "lukas.graham.aslam.com.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "lukas.graham.aslam.com.extra.ERROR_MESSAGE";
    static final String EXTRA_PROGRESS_BYTES = "lukas.graham.aslam.com.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "lukas.graham.aslam.com.extra.TOTAL_BYTES";
    static final String EXTRA_TIMESTAMP = "lukas.graham.aslam.com.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "lukas.graham.aslam.com.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "lukas.graham.aslam.com.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "lukas.graham.aslam.com.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate; every send method relies on it being non-null.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after a download returns.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker at the start of each request and read by onStartCommand to decide
     * whether a cancel applies.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Replaced for each download, and null until the first one starts; a cancel sets the flag on
     * whichever reporter is current.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live reporter, so a transfer still running sees the
        // cancel on its next progress call.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped 900 against a running download stamped 1000 is stale and
                // ignored; a missing stamp on either side (0) always counts as valid.
                boolean validTimestamp = newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp;

                // A cancel without a URL stops whatever is running; an empty URL never matches;
                // any other URL must equal the current download's URL.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUrl) && validTimestamp)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The broadcast names the URL of the running download, not the URL in the
                    // cancel intent, which may be null.
                    sendCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues this intent too, so a cancel also reaches onHandleIntent, where it
        // returns at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued here only as every start is.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Record the request first, so a cancel arriving during the transfer can be matched
        // against it.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (downloadUrl == null || targetPath == null) {
            sendError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File targetFile = downloadFile(downloadUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a stopped transfer reports CANCELLED even if a file
        // was returned; a null file without a cancel means an ERROR has already been sent.
        if (cancelled) {
            sendCancelled(downloadUrl, intent);
        } else if (targetFile != null) {
            sendDownloaded(downloadUrl, targetFile.getAbsolutePath(), intent);
        }
    }

    private void sendCancelled(String url, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String url, String targetPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String url, String error, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Resolves the target file, returns an existing file untouched when overwrite is false, and
     * otherwise downloads under a Wi-Fi lock; returns null after broadcasting ERROR on an
     * IOException, and throws when a directory target yields no file name.
     */
    private File downloadFile(final String url,
                              final String targetPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent requestIntent) {
        if (url == null || targetPath == null) {
            return null;
        }
        File targetFile = new File(targetPath);
        if (targetFile.isDirectory()) {
            // For url ".../song.mp3" and the directory "/sdcard/Music", the target becomes
            // "/sdcard/Music/song.mp3".
            String fileName = URLUtil.guessFileName(url, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, fileName);
        }
        // No DOWNLOADING or PROGRESS broadcast is sent in this case; the caller goes straight to
        // DOWNLOADED.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // whatever acquire did.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock can't be taken, the failure is logged and the download goes on
                    // without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String absolutePath = targetFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(intent);

            // Stored in the field before the transfer starts, so a cancel on the main thread can
            // reach it while DownloadHelper is running.
            progressReporter = new ProgressReporter(url, new Intent(requestIntent));
            DownloadHelper.download(url, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The ERROR broadcast carries the exception's message as the error text.
            sendError(url, ex.getMessage(), requestIntent);
            return null;
        } finally {
            // Runs on success, on error and on an unchecked exception alike, so the lock never
            // outlives the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return targetFile;
    }

    /**
     * Bridges DownloadHelper callbacks to PROGRESS broadcasts and passes the cancel flag back to
     * the helper.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {
        private long totalBytes;
        private String url;
        private Intent requestIntent;
        // Set by a cancel on the main thread and read by the worker thread.
        volatile boolean cancelled;

        ProgressReporter(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Kept for the progress broadcasts and for sizing the progress step.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and the true return value passes
            // the cancel back to DownloadHelper.
            if (!cancelled) {
                FileDownloader.this.sendProgress(url, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        // bytes between progress updates: 5% of the total, at least 2 MB
        @Override
        public final int getProgressStep() {
            // A 100 MB total gives a 5 MB step; a 10 MB total gives 0.5 MB, raised to 2 MB; a
            // total of 0 also gives 2 MB. A product above the int range is narrowed to
            // Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void sendProgress(String url, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
