/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistStore
 * and keeps the result in the static loadedPlaylist. EXPAND rebuilds that playlist with a
 * Playlist.PlaylistBuilder from four string-array resources and may then save it, while SAVE
 * writes loadedPlaylist to a file. Every stage writes a PlaylistStatus into a private
 * SharedPreferences file, which the static helpers read so other components can check progress. A
 * CANCEL intent is acted on in onStartCommand, outside the worker queue, by flagging the service
 * and telling the running store or builder to stop.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for loading and caching playlists and for expanding
 * them using populated arrays of track filenames, titles, and descriptions.
 */
public class Podcast24214_PlaylistManager extends IntentService {
    /**
     * Used for both loads and saves. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and onDestroy read
     * this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared. As a result, each later LOAD or EXPAND
     * handled by this service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
    public Podcast24214_PlaylistManager() {
        super("Podcast24214_PlaylistManager");
    }

    /**
     * Shared across intents: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
     * Because it is static, it outlives a single service instance within the process.
     */
    private static Playlist loadedPlaylist;
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        Podcast24214_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Returns the status last committed by setStatus, or UNKNOWN when nothing has been stored yet.
     * The value is stored as an enum name, so valueOf maps it straight back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mgrPrefs = context.getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager", Context.MODE_PRIVATE);
        if (mgrPrefs != null && mgrPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(mgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Each status helper re-reads the preferences on every call, so callers see the latest
     * committed status rather than a cached one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast24214_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast24214_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast24214_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A store in the SAVING state is not flagged to cancel. A store that is loading is
        // flagged, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
    	super.onDestroy();
    }
    
    /**
     * Updates the field and then persists the name with commit(), which writes synchronously. A
     * readStatus call made right afterwards therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences mgrPrefs = getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager", Context.MODE_PRIVATE);
        if (mgrPrefs != null) {
            SharedPreferences.Editor mgrEditor = mgrPrefs.edit();
            if (mgrEditor != null) {
                mgrEditor.putString("STATUS", status.name());
                mgrEditor.commit();
            }
        }
    }
    
    /**
     * Returns null unless the file loads and is fresh enough. A maxAge of zero or less disables
     * the age check. A timestamp in the future gives a negative age and counts as STALE. For
     * example, with maxAge 86400000 and a file saved 25 hours ago, the age is 90000000, so the
     * status is STALE. On cancel no status is set here; a load the store reports as failed gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // towards the age.
                long now = System.currentTimeMillis();
                this.loader.load(Podcast24214_PlaylistManager.this, filename);
                // A cancelled load sets no status here. onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.getPlaylist(Podcast24214_PlaylistManager.this);
                        // If the file loaded but the store returns no Playlist, the status is
                        // ERROR_LOADING rather than FRESH.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!this.loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String saveAs) {
        // A null playlist, a null name or an empty name skips straight to ERROR_SAVING and the
        // error broadcast at the end.
        if (playlist != null && saveAs != null && !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(Podcast24214_PlaylistManager.this, saveAs);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", saveAs);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps the success path away from the error reporting below.
                    // That reporting handles both rejected input and an IOException from save.
                    return;
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAs, null);
    }
    
    /**
     * Sends the current status field, so callers must call setStatus first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD first sets LOADING, then validates the filename and loads the file. It ends
            // with one broadcast: ERROR, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFrom = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", /** Default = one day */ DateUtils.DAY_IN_MILLIS);
                if (loadFrom == null || "".equals(loadFrom)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFrom, null);
                } else {
                    Playlist playlist = loadPlaylist(loadFrom, maxAge);
                    // Cancellation wins over any result, including a playlist that did load. The
                    // expander check also covers a builder left over from an earlier EXPAND in
                    // this instance.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFrom, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist. The status stays FRESH, as
                            // loadPlaylist set it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", loadFrom);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", loadFrom);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so the whole expansion works on one playlist even if
                // setLoadedPlaylist replaces the static field meanwhile.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    // Kept so the error broadcasts below still name the playlist that was being
                    // expanded.
                    String playlistId = playlistToExpand.id;
                    Playlist expanded = null;
                    String[] fileList = null, titleList = null, descList = null;
                    String[] trackTypeList = null;
                    boolean saveAfter = false;
                    int filesRes = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRes = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveTo = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
                    // A null FILENAME still reads the flag. savePlaylist then reports ERROR_SAVING
                    // for the null name.
                    if (!"".equals(saveTo))
                        saveAfter = intent.getBooleanExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", /** Default = */ false);
                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Reported once here; the checks below are for an expander that ran.
                        return;
                    } else if (playlistToExpand != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                fileList = rsrc.getStringArray(filesRes);
                                titleList = rsrc.getStringArray(titlesRes);
                                descList = rsrc.getStringArray(descRes);
                                trackTypeList = rsrc.getStringArray(trackTypesRes);
                                // Copy the configuration items from the loaded playlist.
                                this.expander.basePath = playlistToExpand.basePath;
                                this.expander.defaultTrackType = playlistToExpand.defaultTrackType;
                                this.expander.description = playlistToExpand.description;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                // The result keeps the loaded playlist's id and title from the
                                // constructor. Its tracks come only from the resource arrays, and
                                // only the four copied settings carry over from the loaded
                                // playlist.
                                expanded = this.expander.addTracks(fileList, titleList, descList, trackTypeList).build();
                            }
                        }
                    }
                    // A builder cancelled during the run takes priority over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is stored before the broadcast and the optional save. A save
                        // then moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces loadedPlaylist, so a later EXPAND or
                            // SAVE uses it.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter)
                            savePlaylist(expanded, saveTo);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds. If it is null, this ends in ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is checked here because onStartCommand runs on the main thread as each intent
        // arrives. onHandleIntent takes intents one by one and would only see it after the current
        // job.
        if (intent != null && "net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null)
                this.loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            if (this.expander != null)
                this.expander.cancel();
            // Stopping the service leads to onDestroy, which also cancels any store or builder
            // still running.
            this.stopSelf();
        }
        // The CANCEL intent is still passed to the superclass. If it is later handled,
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
