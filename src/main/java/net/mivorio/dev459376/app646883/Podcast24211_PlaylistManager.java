/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. A
 * CANCEL request is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the current store or builder. Every state change goes through setStatus, which saves it to
 * SharedPreferences under STATUS, so the static readStatus helpers can poll it from other
 * components. Results go out as broadcasts in the DEFAULT category. The working playlist lives in
 * a static field: LOAD fills it, EXPAND builds on and replaces it, and SAVE writes it. EXPAND and
 * SAVE therefore need an earlier LOAD or setLoadedPlaylist.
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

public class Podcast24211_PlaylistManager extends IntentService
{

    /**
     * Returns the static playlist last set by LOAD, EXPAND or setLoadedPlaylist; null until one of
     * them has run in this process.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Returns a playlist only when the store loads without cancelling or failing and the data is
     * young enough. A cancelled store that has not failed leaves the status unchanged, so it stays
     * LOADING from the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field so onDestroy and onStartCommand can cancel this load.
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            long now = System.currentTimeMillis();
            try{
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed())
                {
                    long age = now - store.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. With one day (86,400,000
                    // ms), data saved 25 hours ago has an age of 90,000,000 ms, so it is STALE and
                    // null is returned. A timestamp in the future gives a negative age, which also
                    // counts as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = store.getPlaylist(this);
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    }
                }
                else if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException fe){ setStatus(PlaylistStatus.NOT_FOUND); }
            catch(IOException ie){
                ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same file and key as setStatus.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;

    }

    /**
     * Sends the current status name, and adds filename and playlistId only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null)
            try{
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
            catch(IOException ie){
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * commit writes synchronously, so the new status can be read through readStatus once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean flag;
        if(readStatus(context) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag= false;
        return flag;

    }

    /**
     * True for LOADING or EXPANDING, as stored in preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus current = readStatus(context);
        if(current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING)
        return true;
        return false;


    }

    /**
     * True for SAVING or EXPANDING, as stored in preferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus current = readStatus(context);
        if(current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING)
        return true;
        return  false;

    }

    public void onCreate()
    {
        super.onCreate();
    }

    public void onDestroy()
    {
        // A save in progress is left to finish; a running or pending load is asked to cancel.
        if(status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
        store.action = net.mivorio.dev459376.app646883.Playlist.PlaylistStore.StoreAction.CANCEL;
        if(builder != null && (builder.isRunning() || builder.isPending()))
        builder.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if ("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.LOAD".equals(action)){
        // LOADING is set before the filename is checked, so pollers see the request at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAgeMillis = intent.getLongExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if(filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any cancel signal wins over a loaded result and is reported as CANCELLED_LOADING.
        if(cancelled || store != null && store.isCancelled() || builder != null && builder.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }else if (playlist != null){
            if(playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers can read it through getLoadedPlaylist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
            }
        }else{
            // The status sent here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, or LOADING if the store was cancelled.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
        }
        }else if ("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPAND builds a new playlist with the loaded playlist's id, title and metadata. Its
            // tracks come from four string-array resources named by the extras.
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist current = loadedPlaylist;
            String playlistId = null;
            String filename = null;
            if(current != null)
            {
                playlistId = current.id;
                // Missing resource extras default to 0, and getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so all four ids are
                // required.
                int filesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
                // A save happens only when the flag extra is true and the filename is not empty; a
                // null filename passes here and is then rejected by savePlaylist with
                // ERROR_SAVING.
                if(!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding))
                saveAfterExpanding = true;
                Playlist expanded = null;
                // Cancellation is checked once here, before the build starts.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }else
                if(current != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        builder = new Playlist.PlaylistBuilder(current.id, current.title);
                        if(builder != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistbuilder = builder;
                            playlistbuilder.description = current.description;
                            playlistbuilder.imageUrl = current.imageUrl;
                            playlistbuilder.author = current.author;
                            playlistbuilder.link = current.link;
                            expanded = playlistbuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if(builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }else
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the static one before receivers are told.
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then goes on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
                }else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }else
            {
                // No playlist was loaded, so the error carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }  else
        if("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static playlist; if none is loaded, savePlaylist sets ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME"));
        }else
        "net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.CANCEL".equals(action);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled before the request is queued, so it can interrupt work in progress on the worker
        // thread; the intent is still handed to super afterwards.
        if(intent != null && "net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(store != null)
            store.action = net.mivorio.dev459376.app646883.Playlist.PlaylistStore.StoreAction.CANCEL;
            if(builder != null)
            builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared between the worker thread, which creates them, and main-thread callbacks that cancel
     * them, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistStore store;
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance and is shared with the rest of the process.
     */
    private static Playlist loadedPlaylist = null;
    public Podcast24211_PlaylistManager()
    {
        super("Podcast24211_PlaylistManager");
        // Starts as UNKNOWN in memory only; nothing is written to preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
}
