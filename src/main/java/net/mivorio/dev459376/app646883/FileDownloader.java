/*
 * Downloads files one queued request at a time on the IntentService worker thread and reports each
 * stage as a broadcast. onHandleIntent reads the uri, target path and options from the intent
 * extras and drops any request whose uri was cancelled while it waited in the queue. It then calls
 * downloadFile, which holds a Wi-Fi lock and streams the response through HttpUtils with a
 * DownloadProgressListener. onStartCommand runs on the main thread before an intent is queued, so
 * a CANCEL is handled at once: it either flags the running download through stopRequested and the
 * listener, or records the uri in cancelledUris. A download that reaches the network broadcasts
 * DOWNLOADING and then PROGRESS, followed by DOWNLOADED on success, ERROR on an I/O failure or
 * CANCELLED after a stop request.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Uri of the request the worker thread is handling; onStartCommand compares CANCEL uris
     * against it on the main thread, hence volatile.
     */
    private  volatile String currentUri;
    /**
     * Set by a cancel of the running download or by onDestroy; onHandleIntent checks it after
     * downloadFile returns and then broadcasts CANCELLED instead of DOWNLOADED.
     */
    private  volatile boolean stopRequested;
    // Uris cancelled while their download still waits in the queue; the worker skips them.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Listener of the latest download, replaced on each downloadFile call; the main thread sets
     * its cancelled flag so that the next onProgress call returns true to HttpUtils.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, the existing file when overwrite is false, or null on null
     * arguments or an I/O failure; in the I/O case ERROR has already been broadcast.
     */
    private File downloadFile(String spec, String filePath, String acceptHeaderValue, Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (spec == null || filePath == null) {
            return null;
        }

        File destFile = new File(filePath);
        // A directory path gets a file name guessed from the url, e.g. a spec ending in /song.mp3
        // with a directory path gives directory/song.mp3.
        if (destFile.isDirectory()) {
            String defFileName = URLUtil.guessFileName(spec, null, null);
            if (defFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, defFileName);
        }

        // An existing file is returned untouched and without a DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPath = destFile.getAbsolutePath();

            // broadcast begin download
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", spec);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.TO_PATH", toPath);
            sendBroadcast(intent);

            // download
            progressListener = new DownloadProgressListener(spec);
            if (spec == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeaderValue, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the rejected list is disconnected and turned
                // into a FileNotFoundException, so it reaches the IOException handler and is
                // broadcast as ERROR with that message.
                if (unacceptableMimeTypes != null && HttpUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, destFile, progressListener);
            }

            return destFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage());
            return null;
        }
        finally {
            // Runs on success, on I/O failure and on any other exception thrown inside the try.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent errIntent = new Intent();
        errIntent.setAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", fromUri);
        errIntent.putExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errIntent);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as stopped, so onHandleIntent reports it as CANCELLED and the
        // listener returns true from its next onProgress.
        stopRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand. They reach this queue only
        // because that method passes every intent to super, so the worker ignores them here.
        if ("net.mivorio.dev459376.app646883.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        currentUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
        String filePath = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.TO_PATH");
        String acceptHeaderValue = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev459376.app646883.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.OVERWRITE", true);
        if (currentUri == null || filePath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        // remove consumes the queued cancel, so a later request for the same uri downloads
        // normally.
        if (cancelledUris.remove(currentUri)) {
            broadcastCancelled(currentUri);
            return;
        }

        File localFile = downloadFile(currentUri, filePath, acceptHeaderValue, unacceptableMimeTypes, overwrite);

        // Checked before localFile, so a stopped download is reported as cancelled even when a
        // file was returned.
        if (stopRequested) {
            broadcastCancelled(currentUri);
        }
        else if (localFile != null) {
            // AUTOPLAY is passed unchanged into DOWNLOADED and is false if absent.
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);

            // broadcast end download
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("net.mivorio.dev459376.app646883.extra.TO_PATH", localFile.getAbsolutePath());
            downloadedIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloadedIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev459376.app646883.FileDownloader.action.CANCEL")) {
                String fromUri =  intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                // A missing FROM_URI cancels whatever is running. An empty one never matches. Any
                // other uri is taken as still queued and is skipped when its turn comes.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
                    stopRequested = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(currentUri);
                    stopSelf();
                } else if (fromUri.length() > 0) {
                    cancelledUris.add(fromUri);
                }
            }
        }

        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils progress callbacks to PROGRESS broadcasts for one uri and carries the
     * cancel flag back as the return value of onProgress.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressListener {

        private String uri;
        private long totalBytes;
        /**
         * Written from the main thread and read on the worker thread during the transfer, hence
         * volatile.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String uri) {
            this.uri = uri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", uri);
                progressIntent.putExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", progressBytes);
                // TOTAL_BYTES carries the running sum from addTotalBytes. PROGRESS_BYTES
                // carries the value passed to onProgress.
                progressIntent.putExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(progressIntent);
            }
            // Once cancelled, no PROGRESS is sent and true is returned on every later call.
            return cancelled;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            // Accumulates, so calls with 1000 and then 500 make later PROGRESS broadcasts carry
            // TOTAL_BYTES 1500.
            totalBytes += bytes;
        }
    }
}
