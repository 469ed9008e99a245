/*
 * Downloads one URL to a local file at a time, on the IntentService worker thread, and reports
 * each step through local broadcasts. onStartCommand runs on the main thread before an intent is
 * queued. That lets a cancel intent flip the cancel flags of the download already in progress. A
 * download sends DOWNLOADING, then PROGRESS updates, then ends with DOWNLOADED, CANCELLED or
 * ERROR. Each broadcast carries a copy of the request's extras, overlaid with the fields for that
 * event.
 */
package com.ixlerel.dev11395.app108560;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Extra keys read from request intents; they are also copied back into every broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev11395.app108560.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev11395.app108560.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev11395.app108560.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev11395.app108560.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev11395.app108560.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev11395.app108560.extra.OVERWRITE";

    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev11395.app108560.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev11395.app108560.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev11395.app108560.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev11395.app108560.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev11395.app108560.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev11395.app108560.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev11395.app108560.extra.ERROR_MESSAGE";

    public static final String ACTION_CANCEL = "com.ixlerel.dev11395.app108560.FileDownloader.action.CANCEL";

    LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread in onHandleIntent and read by the main thread in
     * onStartCommand, hence volatile. They describe the download that is running or that ran last.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download; setting its cancelled flag is how a running transfer learns it
     * should stop, through the return value of onProgress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running transfer to stop when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: for a download started with timestamp 1000, a cancel stamped 900 is
                // ignored, while one stamped 1000, 1200 or 0 matches. A zero stored timestamp
                // accepts any cancel.
                boolean timestampOK = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running. An empty URI never matches. Any other
                // URI must equal the current download's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running download's URI, not the one in the cancel intent,
                    // together with the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // Every intent, cancels included, still goes onto the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued cancel was acted on in onStartCommand; a flag it set ends with the download it
        // was meant for.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // Задание параметров скачки не заполнено верно
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins over a returned file. Receivers can therefore get this CANCELLED as
        // well as the one sent from onStartCommand. A null file without a cancel means download
        // already sent ERROR.
        if (cancelled) {
            //download was cancelled
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            //download was complete
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Begin downloading file at 'fromUri' and save it to 'toPath' local file
     *
     * @param fromUri               the URL to the file
     * @param toPath                the local path to save the downloaded content
     * @param acceptHeader          the Accept header to send (can be null)
     * @param unacceptableMimeTypes a collection of unacceptable mime types (can be null)
     * @param overwrite             indicates if the file should be saved even if it exists
     * @param fromIntent            the source intent to reflect in broadcast
     * @return file pointer or null on error
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent fromIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // The file name is guessed by URLUtil.guessFileName from toPath itself. A null guess
        // throws IllegalArgumentException, which the IOException handler below does not catch.
        if (toFile.isDirectory()) {
            // Определение имени файла из path
            String filename = URLUtil.guessFileName(toPath, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // No network access and no DOWNLOADING broadcast here, yet onHandleIntent still reports
        // DOWNLOADED for the existing file.
        if (!overwrite && toFile.exists()) {
            // Получение файла в случае, если он уже скачен
            return toFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock. If
                // acquire is unsupported, that is logged and the download goes ahead without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();

                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, toFile.getAbsolutePath(), fromIntent);
            // A fresh listener, built with a copy of the request intent, replaces the one from any
            // earlier download before the connection is opened.
            progressListener = new DownloadProgressListener(fromUri, new Intent(fromIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = FileHttpClient.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When no connection is returned, nothing is saved, but toFile is still returned and
            // reported as downloaded.
            if (connection != null) {
                if (unacceptableMimeTypes != null && FileHttpClient.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // Handled by the IOException catch below, so an unwanted content type ends as
                    // an ERROR broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                FileHttpClient.saveToFile(connection, toFile, progressListener);
            }
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            // Sends the exception message as the error text and falls through to return null.
            broadcastError(fromUri, e.getMessage(), fromIntent);

        } finally {
            // Runs on every exit path, including the successful return and uncaught runtime
            // exceptions.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Sends broadcast about cancelled download
     *
     * @param fromUri
     * @param intent
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        // Set after the copied request extras, so it overrides any EXTRA_FROM_URI they contained.
        i.putExtra(EXTRA_FROM_URI, fromUri);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends broadcast about completed download
     *
     * @param fromUri
     * @param toPath
     * @param intent
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        // Replaces the requested path with the resolved absolute file path, which may include a
        // guessed file name.
        i.putExtra(EXTRA_TO_PATH, toPath);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends error broadcast
     *
     * @param fromUri
     * @param error_message
     * @param intent
     */
    private void broadcastError(String fromUri, String error_message, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        // May be null when the exception carried no message.
        i.putExtra(EXTRA_ERROR_MESSAGE, error_message);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends broadcast about starting downloading the file from URL
     *
     * @param fromUri
     * @param toPath
     * @param intent
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        // Sent before the connection opens, so receivers can learn the target file even if the
        // request then fails.
        i.putExtra(EXTRA_TO_PATH, toPath);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Callback notifying subscribers about downloading progress
     */
    final class DownloadProgressListener implements FileHttpClient.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // With a 100 MB total, 5% is 5,242,880 bytes and wins. With 10 MB, 5% is 524,288, so
            // 2,097,152 is used, and that floor also applies while the total is still 0.
            return Math.max((int) (totalBytes * .05d), 2 * 1024 * 1024); // 5% / 2M
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast. Returning true signals the caller
            // to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * Broadcast progress information
     *
     * @param fromUri
     * @param progressBytes
     * @param totalBytes
     * @param intent
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Both are raw byte counts; the total is whatever setTotalBytes last received.
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(i);
    }
}
