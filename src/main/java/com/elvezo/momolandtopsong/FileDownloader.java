/*
 * Downloads one file per queued request from a URL to a local path, and reports each stage as a
 * local broadcast. onHandleIntent reads the request extras and calls downloadFile, which resolves
 * the target file, holds a Wi-Fi lock, announces DOWNLOADING and passes a ProgressListener to
 * HttpDownloader.download. Cancel intents are acted on in onStartCommand before they are queued,
 * so they can reach a download that is already running. They set the shared volatile flags that
 * the listener and onHandleIntent check. Each broadcast carries the original request's extras so
 * receivers can match it to their own request.
 */
package com.elvezo.momolandtopsong;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.elvezo.momolandtopsong.FileDownloader.broadcast.";

    public static final String ACTION_CANCEL = "com.elvezo.momolandtopsong.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    public static final String EXTRA_FROM_URI = "com.elvezo.momolandtopsong.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.elvezo.momolandtopsong.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.elvezo.momolandtopsong.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvezo.momolandtopsong.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.elvezo.momolandtopsong.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.elvezo.momolandtopsong.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.elvezo.momolandtopsong.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.elvezo.momolandtopsong.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.elvezo.momolandtopsong.extra.TIMESTAMP";

    /**
     * Set for each request in onHandleIntent and read by onStartCommand to decide whether a cancel
     * targets the running download.
     */
    private volatile String sourceUrl;
    private volatile long requestTimestamp; // the timestamp of the download request being handled
    private volatile boolean cancelled;
    private volatile boolean cancelBroadcast; // a cancel request reports CANCELLED itself
    /**
     * Replaced for each download. onStartCommand and onDestroy set its cancelled flag so that its
     * next onProgress returns true.
     */
    volatile ProgressListener progressListener;

    /**
     * Created in onCreate. Every broadcast helper uses it, so none of them can run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when the
     * URI or path is missing, or on an IOException, which is first reported as ERROR. A directory
     * path gets a file name from URLUtil.guessFileName, so a URI ending in song.mp3 saves to that
     * directory's song.mp3.
     */
    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || path == null) {
            // nothing to download
            return null;
        }
        File to = new File(path);
        if (to.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, fileName);
        }
        // With overwrite off, an existing file is returned without a DOWNLOADING broadcast, so the
        // caller's next event is DOWNLOADED.
        if (overwrite == false && to.exists()) {
            // already downloaded and we were told not to overwrite
            return to;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the one release in finally frees the lock fully.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // ignore; just don't acquire lock
                    e.printStackTrace();
                }
            }

            String toPath = to.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // add original extras
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(broadcast);

            // A fresh listener for each download, holding a copy of the request intent so its
            // progress broadcasts carry the same extras.
            progressListener = new ProgressListener(uri, new Intent(intent));

            HttpDownloader.download(uri, to, acceptHeader, unacceptableMimeTypes, progressListener);
            return to;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
            return null;

        } finally {
            // Runs in finally so the lock is dropped after success, an IOException or any runtime
            // exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // add original extras
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // add original extras
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A destroyed service marks the download cancelled, so the listener's next onProgress
        // returns true and no DOWNLOADED is sent.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has acted on a cancel; one that queued behind a download is no request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // sourceUrl and requestTimestamp are stored before the checks below, so a cancel arriving
        // in onStartCommand can compare against them.
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent. A missing timestamp reads as 0, and
        // then any cancel for this URL matches.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path is reported as ERROR and never reaches downloadFile.
        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloaded = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled request never reports DOWNLOADED even if a
        // file came back. A cancel request has reported CANCELLED itself.
        if (cancelled) {
            if (!cancelBroadcast) {
                broadcastCancelled(sourceUrl, intent);
            }
            return;
        }
        if (downloaded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // add original extras
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, sourceUrl);
            broadcast.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A cancel matches when either timestamp is 0 (unknown), or when it was issued
                    // at or after the running request. For example, with the request at 1000, a
                    // cancel stamped 900 is ignored as aimed at an earlier request, while one
                    // stamped 1000 or 0 stops it.
                    boolean timestampMatches = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;

                    // A null URI cancels whatever is running. An empty URI never matches. Any
                    // other URI must equal the current sourceUrl.
                    if (fromUri == null ||
                            (fromUri.length() > 0 && fromUri.equals(sourceUrl) && timestampMatches)) {

                        // Set first so that onHandleIntent does not send a second CANCELLED after
                        // the one sent here.
                        cancelBroadcast = true;
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(sourceUrl, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed to super and so gets queued. onHandleIntent
        // then ignores the queued cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects HttpDownloader callbacks to PROGRESS broadcasts. Its cancelled flag is how a cancel
     * reaches the transfer, since onProgress returns it.
     */
    private final class ProgressListener implements HttpDownloader.Listener {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Progress is reported every 5% of the total or every 2 MiB, whichever is larger. A
            // 100,000,000-byte total gives 5,000,000-byte steps, while a 10,000,000-byte total
            // gives 2 MiB steps. With the total unset (0), the step is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned on every
            // call.
            if (cancelled == false) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Sends both byte counts so receivers can compute a fraction. totalBytes stays 0 until
     * setTotalBytes has been called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // add original extras
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

}
