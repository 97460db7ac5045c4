/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and reports each stage as a broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onStartCommand handles CANCEL intents on the main thread before they are queued, and
 * sets the shared volatile cancelled flags on the service and on the current progress listener.
 * onHandleIntent reads the extras, calls downloadFile, and picks the final broadcast from the
 * cancelled flag and the returned file. Downloads run one after another, and a cancel stops only
 * the current one.
 */
package com.mivorio.dev137436.app381591;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    
    /**
     * Set by a matching CANCEL or by onDestroy, and read by onHandleIntent after downloadFile
     * returns; volatile because onStartCommand and the downloads run on different threads.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download in progress, compared by onStartCommand to decide whether a CANCEL
     * applies.
     */
    private volatile String currentUri;

    /**
     * Replaced at each download so that a cancel reaches the listener of the transfer that is
     * running now.
     */
    volatile DownloadProgressListener progressListener;

    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns the target file on success, when the file exists and overwrite is false, or when no
     * connection was opened; returns null for null arguments or after an IOException, which is
     * also broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // When the target is a directory, the file name is guessed from the URL alone, with no
            // content-disposition or MIME type.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // An existing file is returned untouched with no DOWNLOADING broadcast, and the caller
        // still reports it as DOWNLOADED.
        if ((!overwrite) && (toFile.exists())) return toFile;
        WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String toPathLongName = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathLongName);
            sendBroadcast(intent);

            progressListener = new DownloadProgressListener(fromUri);
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // Timeouts of 30000 and 60000 are passed to HttpHelper.openConnection; a null
            // connection skips the transfer but still returns the file.
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before the transfer; a rejected type becomes a
                // FileNotFoundException, which the catch below handles like any other IOException.
                if ((unacceptableMimeTypes != null) && (HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes))) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.download(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
            return null;
        } finally {
            // Released only if held, since acquire may have failed with
            // UnsupportedOperationException above.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        DownloadProgressListener listener = progressListener;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Resetting here clears a cancel left from an earlier download or from a CANCEL that
        // matched nothing running.
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((currentUri == null) || (toPath == null)) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // A cancel during the transfer wins over its result, so CANCELLED is sent even if the file
        // finished or an error was already broadcast.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }
        // Null means an error was already broadcast or the arguments were null, so nothing more is
        // sent.
        if (toFile == null) return;
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_DOWNLOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FROM_URI, currentUri);
        notifyIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
        notifyIntent.putExtra(EXTRA_AUTO_PLAY, autoPlay);
        sendBroadcast(notifyIntent);
    }
    
    /**
     * Only CANCEL is received by this service; the other actions are broadcasts it sends, with the
     * EXTRA keys below as their payload.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app381591.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev137436.app381591.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev137436.app381591.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev137436.app381591.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.mivorio.dev137436.app381591.FileDownloader.broadcast.CANCELLED";
    

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app381591.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app381591.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app381591.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTO_PLAY = "com.mivorio.dev137436.app381591.extra.AUTOPLAY";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app381591.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app381591.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app381591.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app381591.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app381591.extra.ERROR_MESSAGE";

    /**
     * Turns each progress callback from HttpHelper.download into a PROGRESS broadcast, and its
     * return value tells the transfer whether the download was cancelled.
     */
    private  final class DownloadProgressListener implements HttpHelper.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesCopied) {
            if (cancelled) return true;
            Intent progressIntent = new Intent();
            progressIntent.setAction(ACTION_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesCopied);
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            sendBroadcast(progressIntent);
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            // totalBytes is the running sum of every addBytes call, so PROGRESS reports a total of
            // 0 until one arrives.
            totalBytes += bytes;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a CANCEL takes effect while a download is still
        // running on the worker thread.
        if ((intent != null)) {
            String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                // A null URI cancels whatever is running, an empty one cancels nothing, and any
                // other URI cancels only a matching current download. The downloads queued behind
                // it still run.
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(currentUri)))) {
                    cancelled = true;
                    DownloadProgressListener listener = progressListener;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast carries currentUri, which is null if no download has started
                    // yet.
                    broadcastCancelled(currentUri);
                }
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
