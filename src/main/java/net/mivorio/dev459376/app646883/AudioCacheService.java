/*
 * Runs an Android service that holds an in-memory map of audio cache entries keyed by source URI
 * and works with three helper services: a downloader, a saver and a loader. Each helper is started
 * with an intent and answers with broadcasts, which the three inner receivers registered in
 * onCreate turn into cache updates and app-level broadcasts. Status changes in the map pass
 * through a wrapper listener that broadcasts STATUS_CHANGE and then calls the single external
 * listener. Save and load replies are acted on only when they name the file in flight, and
 * switchCache chains a save of the current file with a load of the next one. Once onDestroy has
 * run, the map is null and every accessor returns a neutral default.
 */
package net.mivorio.dev459376.app646883;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Name of the file the current map was loaded from; it is set only when the loader reports
     * LOADED. While it is empty, switchCache loads directly, and the save in onDestroy returns
     * early at its filename check.
     */
    private String cacheFile = "";
    // cache file to load once the current cache has been saved
    private String pendingFile = "";
    /**
     * True from the moment a save intent is sent until the saver answers for that file; it is
     * reset whenever the saver receiver is registered or unregistered.
     */
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File currently being saved, or empty. saveCache uses it to drop a repeated request for the
     * same file, and the saver receiver ignores any reply whose filename differs from it.
     */
    private String savingFile;
    /**
     * The live map that every accessor forwards to. It is replaced wholesale by the parcelled map
     * the loader returns and is set to null in onDestroy, which is why each accessor checks it for
     * null first.
     */
    private CacheSnapshot cache = new AudioCacheMap();
    /**
     * Mirrors saving and savingFile for the loader: set in loadCache and cleared by any matching
     * loader reply.
     */
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;
    /**
     * The single external listener. The wrapper installed on the map reads this field on every
     * change, so a new value takes effect immediately and null stops the forwarding.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a binder wrapping this instance, so bound clients call the CacheSnapshot
        // methods and the public download methods on this service directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // AudioCacheMap.EMPTY is handled like null, so the service never starts with the shared
        // empty instance as its live map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        // Every status change the map reports is first sent to the whole app as a STATUS_CHANGE
        // broadcast and then passed to the external listener, if one is set. The same wrapper is
        // attached again when a loaded map replaces this one.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String path, CacheItem.CacheStatus status) {
                broadcastStatus(path, status);
                if (listener != null) {
                    listener.onStatusChanged(path, status);
                }
            }
        });

        if (downloaderReceiver == null) {

            // Subscribes to all four downloader outcomes; the CATEGORY_DEFAULT category matches
            // the category the helpers are expected to add to their replies.
            IntentFilter filter = new IntentFilter(DL_DOWNLOADED);
            filter.addAction(DL_DOWNLOADING);
            filter.addAction(DL_CANCELLED);
            filter.addAction(DL_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            // Saver replies: SAVED, CANCELLED and ERROR. The save-tracking state is reset whenever
            // this receiver is (re)registered, so a save from an earlier lifetime is never
            // awaited.
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            // Loader replies, handled the same way as the saver's, with the load-tracking state
            // reset on registration.
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, the receiver is registered as not exported, so only this app
     * and the system can deliver to it. Earlier versions have no such flag and use the
     * two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was registered, and the field is then nulled,
        // so a second onDestroy cannot unregister a receiver twice.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFile = "";
        }

        // Starts a final save of the loaded file. The saver receiver is already unregistered at
        // this point, so this service does not act on the reply. If no file was ever loaded,
        // cacheFile is empty and saveCache returns at once.
        saveCache(cacheFile);

        if (cache != null) {
            // The wrapper listener is detached before the map is dropped, so late status changes
            // are neither broadcast nor forwarded.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action must be present. With START_NOT_STICKY the system does not restart the
        // service with a null intent after it is killed.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty EXTRA_FILENAME falls back to DEFAULT_PERSISTENCE_FILE; the
            // LOAD_CACHE branch below does the same, so a plain save and a plain load use the same
            // file.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = DEFAULT_PERSISTENCE_FILE;
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = DEFAULT_PERSISTENCE_FILE;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // EXTRA_OVERWRITE and EXTRA_AUTOPLAY default to false when absent. The boolean result
            // of startDownload is dropped on this path.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

         // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
         // start intents are pending.
         return START_NOT_STICKY;
    }

    /**
     * This and each CacheSnapshot accessor below forwards to the live map. Once the map is null,
     * they return "", an empty item, false, -1 for progress or NONE for status, and the setters do
     * nothing.
     */
    @Override
    final public String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    final public CacheItem getItem(String path) {
        return (cache != null) ? cache.getItem(path) : CacheItem.empty();
    }

    @Override
    final public void setProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    @Override
    final public void setStatusAndProgress(String path, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusAndProgress(path, progress, status);
        }
    }

    @Override
    final public void setPath(String path, String filePath) {
        if (cache != null) {
            cache.setPath(path, filePath);
        }
    }

    @Override
    final public void setStatus(String path, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(path, status);
        }
    }

    @Override
    final public void setCached(String path, boolean isCached) {
        if (cache != null) {
            cache.setCached(path, isCached);
        }
    }

    @Override
    final public void setListener(StatusListener listener) {
        // The listener is stored here and is not passed to the map, because the map's own listener
        // is the wrapper from onCreate or the loader receiver, which forwards to this field.
        this.listener = listener;
    }

    /**
     * Reports a status change app-wide, with the enum constant's name in EXTRA_STATUS and the
     * entry's key in EXTRA_FILE. The status must not be null, because name() is called on it.
     */
    final void broadcastStatus(String path, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String path) {
        return (cache != null) ? cache.hasItem(path) : false;
    }

    @Override
    final public boolean isCached(String path) {
        return (cache != null) ? cache.isCached(path) : false;
    }

    @Override
    final public int getProgress(String path) {
        return (cache != null) ? cache.getProgress(path) : -1;
    }

    @Override
    final public CacheItem.CacheStatus getStatus(String path) {
        return (cache != null) ? cache.getStatus(path) : CacheItem.CacheStatus.NONE;
    }

    @Override
    final public String getFilePath(String path) {
        return (cache != null) ? cache.getFilePath(path) : "";
    }

    @Override
    final public String getFileName(String path) {
        return (cache != null) ? cache.getFileName(path) : "";
    }

    @Override
    final public String getTempPath(String path) {
        return (cache != null) ? cache.getTempPath(path) : "";
    }

    /**
     * Sends the whole current map to the saver service together with the target filename. The
     * result comes back later as a SAVER_* broadcast naming that file.
     */
    final void saveCache(String fileName) {

        if ((fileName == null) || (fileName.length() <= 0)) {
            // cannot start a save without a filename to save it as
            return;
        }

        if (cache == null) {
            // nothing to save
            return;
        }

        // A repeated request for the file already in flight is dropped. A request for a different
        // file replaces savingFile, so only the newest save's reply will be matched.
        if (fileName.equals(savingFile)) {
            // already saving to this file
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map itself travels as an intent extra, so the live map must be an AudioCacheMap at
        // this point, or the cast fails.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // The tracking state is set before startService, so a reply for this file finds savingFile
        // already matching.
        saving = true;
        savingFile = fileName;
        startService(intent);
    }

    /**
     * Asks the loader service to read the named file. The loaded map only replaces the live one
     * when the LOADER_LOADED reply names this file.
     */
    final void loadCache(String fileName) {

        if ((fileName == null) || (fileName.length() <= 0)) {
            // cannot load the cache without a file name
            return;
        }

        // Without a live map (after onDestroy) no load is started, because the reply could not be
        // applied anyway.
        if (cache == null) {
            // nothing is to be loaded
            return;
        }

        if (fileName.equals(loadingFile)) {
            // already loading from this file
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        loading = true;
        loadingFile = fileName;
        startService(intent);

        // A load of the pending file uses up the pending request; for example, switchCache("b")
        // followed by loadCache("b") leaves pendingFile empty.
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * fileName must not be null. Example: with cacheFile "a.dat", switchCache("b.dat") sets
     * pendingFile to "b.dat" and saves "a.dat"; when the saver answers for "a.dat", the receiver
     * loads "b.dat". With no file loaded yet, the load starts at once, and switching to the
     * current file only clears any pending switch.
     */
    final public void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if ((cacheFile == null) || (cacheFile.length() == 0)) {
                loadCache(fileName);
            } else if (!fileName.equals(cacheFile)) {
                pendingFile = fileName;
                saveCache(cacheFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Returns true when a download was started or the file was already on disk, and false when
     * there is no map, the URI is empty, or caching is disabled in CacheSettings.
     */
    final public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {

        if (cache == null) {
            return false;
        }

        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // A cached entry only counts if its file still exists. If the file is missing, control
        // falls through and the file is downloaded again, even without overwrite.
        if (!overwrite && cache.isCached(fromUri)) {
            // check if cached file path exists
            final String toPath = cache.getFilePath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                // Setting READY fires the wrapper listener, so a STATUS_CHANGE broadcast goes out
                // before CACHED. CACHED carries the autoplay flag so that a receiver can start
                // playback at once.
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                // local broadcast already-in-cache
                Intent intent = new Intent();
                intent.setAction(CACHED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (CacheSettings.isEnabled()) {
            // cache is enabled, just start the download
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            // make sure the cache directory exists
            new File(cache.getCacheDirPath()).mkdirs();
            final String tempPath = cache.getTempPath(fromUri);
            // The entry's path is pointed at the temporary path first, so the destination passed
            // to the downloader is whatever getFilePath reports after this update.
            cache.setPath(fromUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader is always told not to overwrite, whatever the caller asked for;
            // overwrite here only decides whether the existing-file shortcut above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);

            // Responses of type text/html are rejected, which keeps an HTML error or login page
            // from being saved as audio.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

            startService(intent);
            return true;
        }

        return false;
    }

    /**
     * A cancel request is sent to the downloader only while the entry is QUEUED or DOWNLOADING; in
     * any other state, or for an unknown URI, nothing is sent. The outcome arrives as
     * DL_CANCELLED.
     */
    final public void cancelDownload(String fromUri) {

        if (cache == null) {
            return;
        }

        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }

        CacheItem.CacheStatus status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no URI, caching is disabled, or nothing is cached for
     * the URI. It returns true when a delete was started or the entry was simply marked uncached;
     * the actual file deletion finishes later in the callback.
     */
    final public boolean deleteCachedFile(final String uri) {

        if (cache == null) {
            return false;
        }

        if ((uri == null) || (uri.length() <= 0)) {
            return false;
        }

        if (!CacheSettings.isEnabled()) {
            // aint got any cache anyway
            return false;
        }

        if (!cache.isCached(uri)) {
            // nothing cached for this uri
            return false;
        }

        final String path = cache.getFilePath(uri);
        // An entry marked cached but with no file path has nothing to delete, so it reports true
        // and leaves the entry as it is.
        if ((path == null) || (path.length() <= 0)) {
            // can't delete nothing
            return true;
        }

        if (new File(path).exists()) {
            // there's a file to delete

            DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean successful) {
                    if (successful) {
                        cache.setCached(uri, false);
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);

                        // local broadcast deleted
                        Intent intent = new Intent();
                        intent.setAction(DELETED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                        sendBroadcast(intent);
                    } else {
                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            task.execute(path);

        } else {
            // The file is already gone, so the entry is marked uncached and READY at once, without
            // any broadcast other than the STATUS_CHANGE the status change triggers.
            setCached(uri, false);
            setStatus(uri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * ERROR broadcast with a message and the URI it concerns. The no-argument form below sends
     * only an empty EXTRA_FILE and no message, for replies that carry none.
     */
    final void broadcastError(String uri, String errorMessage) {
        // local broadcast error
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FROM_URI, uri);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        // local broadcast error
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The value goes under EXTRA_FILENAME whether it is a URI or a persistence filename; the saver
     * and loader receivers pass filenames here.
     */
    final void broadcastCancelled(String uri) {
        // local broadcast cancelled
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, uri);
        sendBroadcast(intent);
    }

    /**
     * Turns downloader replies into status changes and app-level broadcasts. A reply is ignored
     * unless its URI is non-empty and already has an entry in the map, so downloads started
     * elsewhere leave the map untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // local broadcast downloading
            if (DL_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Moving to DOWNLOADING triggers a STATUS_CHANGE broadcast, and the
                    // DOWNLOADING broadcast that follows repeats the URI and the destination the
                    // downloader reported.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    Intent update = new Intent();
                    update.setAction(DOWNLOADING);
                    update.addCategory(Intent.CATEGORY_DEFAULT);
                    update.putExtra(EXTRA_FROM_URI, fromUri);
                    update.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(update);
                }
            }

            // local broadcast downloaded
            if (DL_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // file has been downloaded
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent update = new Intent();
                    update.setAction(AudioCacheService.DOWNLOADED);
                    update.addCategory(Intent.CATEGORY_DEFAULT);
                    update.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    update.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    // The autoplay flag given to startDownload has gone through the downloader and
                    // back, and is passed on here unchanged.
                    update.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(update);
                }
            }
            // local broadcast cancelled
            else if (DL_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                    // A cancelled download only changes the entry's status; no app-level CANCELLED
                    // broadcast is sent for it.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            }
            // local broadcast error
            else if (DL_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // When the downloader sent a message, the ERROR broadcast carries it with the
                    // URI; otherwise the generic ERROR without a message is sent.
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent update = new Intent();
                        update.setAction(ERROR);
                        update.addCategory(Intent.CATEGORY_DEFAULT);
                        update.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        update.putExtra(EXTRA_FROM_URI, fromUri);
                        sendBroadcast(update);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for the file in flight only. All three outcomes, saved, cancelled or
     * failed, clear the save state and then load any pending file, so switchCache goes ahead even
     * when the save of the old file did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // local broadcast saved
            if (SAVER_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastLocalSaved(fileName);

                    // The save state is cleared before loadCache runs, so a later save of the same
                    // file is no longer treated as a duplicate.
                    saving = false;
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // pendingFile is passed to loadCache before it is cleared; loadCache
                        // clears it as well, so the extra reset only matters if the load returned
                        // early.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // local broadcast cancelled
            else if (SAVER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // local broadcast error
            else if (SAVER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tells the app that the named file has been written.
     */
    final void broadcastLocalSaved(String fromFile) {
        // local broadcast saved
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fromFile);
        sendBroadcast(intent);
    }

    /**
     * Handles loader replies for the file in flight only. Only LOADED changes the map; CANCELLED
     * and ERROR keep the current map and cacheFile and just broadcast and reset the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // local broadcast loaded
            if (LOADER_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    cacheFile = fileName;
                    // The live map is replaced by the instance the loader sent back as a parcel,
                    // and the loaded file becomes the one onDestroy and switchCache will save to.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The new map has no listener yet, so the same wrapper as in onCreate is
                    // attached; without it, status changes on the loaded map would be neither
                    // broadcast nor forwarded.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String path, CacheItem.CacheStatus status) {
                            broadcastStatus(path, status);
                            if (listener != null) {
                                listener.onStatusChanged(path, status);
                            }
                        }
                    });

                    // LOADED is broadcast before the load state is cleared; a receiver of LOADED
                    // can already read the new map through the accessors.
                    broadcastLocalLoaded(fileName);

                    loading = false;
                    loadingFile = "";
                }
            }
            // local broadcast cancelled
            else if (LOADER_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFile = "";
                }
            }
            // local broadcast error
            else if (LOADER_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Tells the app that the named file is now the live cache.
     */
    final void broadcastLocalLoaded(String filename) {
        // local broadcast loaded
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    // Service Local Broadcasts
    public static final String LOADER_LOADED = "net.mivorio.dev459376.app646883.AudioCacheLoader.broadcast.LOADED";
    /**
     * Loader replies carry the filename in EXTRA_FILENAME and, for LOADED, the map in
     * EXTRA_AUDIO_CACHE.
     */
    public static final String LOADER_ERROR = "net.mivorio.dev459376.app646883.AudioCacheLoader.broadcast.ERROR";
    public static final String LOADER_CANCELLED = "net.mivorio.dev459376.app646883.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * Saver replies carry the filename that was passed to saveCache, which is matched against
     * savingFile.
     */
    public static final String SAVER_SAVED = "net.mivorio.dev459376.app646883.AudioCacheSaver.broadcast.SAVED";
    public static final String SAVER_ERROR = "net.mivorio.dev459376.app646883.AudioCacheSaver.broadcast.ERROR";
    public static final String SAVER_CANCELLED = "net.mivorio.dev459376.app646883.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Downloader replies are keyed by EXTRA_FROM_URI; DOWNLOADING and DOWNLOADED also carry
     * EXTRA_TO_PATH, and DOWNLOADED carries EXTRA_AUTOPLAY.
     */
    public static final String DL_DOWNLOADING = "net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADING";
    public static final String DL_DOWNLOADED = "net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED";
    public static final String DL_CANCELLED = "net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED";
    public static final String DL_ERROR = "net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR";

    // Activity Local Broadcasts
    public static final String LOADED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED";
    public static final String SAVED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.SAVED";
    public static final String ERROR = "net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR";
    public static final String CANCELLED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED";
    public static final String DOWNLOADING = "net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent instead of starting a download when the cached file is already on disk.
     */
    public static final String CACHED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Carries the status name in EXTRA_STATUS and the entry key in EXTRA_FILE.
     */
    public static final String STATUS_CHANGE = "net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent only after DeleteTask reports that the file was removed.
     */
    public static final String DELETED = "net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED";

    // Service Actions
    public static final String ACTION_START = "net.mivorio.dev459376.app646883.AudioCache.action.START";
    /**
     * LOAD_CACHE and SAVE_CACHE read an optional EXTRA_FILENAME; DOWNLOAD reads EXTRA_FROM_URI,
     * EXTRA_OVERWRITE and EXTRA_AUTOPLAY; DELETE reads EXTRA_FROM_URI.
     */
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev459376.app646883.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD";
    /**
     * Sent to FileDownloader by cancelDownload; onStartCommand here does not handle this action.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev459376.app646883.FileDownloader.action.CANCEL";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev459376.app646883.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "net.mivorio.dev459376.app646883.AudioCache.action.DELETE";

    // Service Extras
    public static final String EXTRA_FROM_URI = "net.mivorio.dev459376.app646883.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev459376.app646883.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev459376.app646883.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev459376.app646883.extra.ACCEPT_HEADER";
    /**
     * A list of content types the downloader is told to reject; startDownload fills it with
     * text/html.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev459376.app646883.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Used for persistence file names in requests and replies, and also as the key in the
     * CANCELLED broadcast.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev459376.app646883.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "net.mivorio.dev459376.app646883.extra.AUDIO_CACHE";

    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev459376.app646883.extra.AUTOPLAY";
    public static final String EXTRA_STATUS = "net.mivorio.dev459376.app646883.extra.STATUS";
    public static final String EXTRA_FILE = "net.mivorio.dev459376.app646883.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE";

    /**
     * File used for save and load requests that come without a filename.
     */
    private static final String DEFAULT_PERSISTENCE_FILE = "net.mivorio.dev459376.app646883_cache.dat";

}
