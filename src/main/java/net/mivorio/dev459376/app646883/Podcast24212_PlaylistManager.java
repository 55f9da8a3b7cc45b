/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying filename, playlist id or status extras. The
 * finished playlist is kept in a static field that the package reads through getPlaylist, and
 * expand and save both start from it, so a load or expand has to succeed first. Every status
 * change is written to private SharedPreferences, which lets the static query methods read
 * progress without a service instance. Cancel intents are handled in onStartCommand on the main
 * thread, so they reach a running loader or expander straight away.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24212_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; it fits in int arithmetic before widening to
     * long.
     */
    public static final long DEFAULT_MAX_AGE_MILLIS = 24 * 3600 * 1000;
    private static final String PREFERENCES_NAME =
            "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package;
     * it is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value last written by setStatus; sendErrorBroadcast and the not-loaded broadcast
     * read it for EXTRA_STATUS, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store from the latest load or save, whichever ran last; onStartCommand and
     * onDestroy reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast24212_PlaylistManager() {
        super("Podcast24212_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads from preferences rather than the field, so it works from any ContextWrapper; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Both save and load keep their store in loader, so an active save is left to finish and
        // only a load is cancelled.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this cancel takes
        // effect while earlier work is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued; when it reaches onHandleIntent it matches
        // ACTION_CANCEL and does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so a playlist loaded just before the
                    // cancel is dropped and never published.
                    if (cancelled || (loader!= null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // With no cancellation, the status here is whatever loadPlaylist left
                        // (STALE, NOT_FOUND or ERROR_LOADING). Receivers get it in EXTRA_STATUS.
                        final Intent playlistNotLoadedBroadcastIntent = new Intent();
                        playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        //noinspection ConstantConditions
                        playlistNotLoadedBroadcastIntent.
                                addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcastIntent.
                                putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcastIntent.
                                putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedBroadcastIntent);
                    } else {
                        //noinspection ConstantConditions
                        if (playlist != null) {
                            final Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.
                                    setAction(BROADCAST_PLAYLIST_LOADED);
                            //noinspection ConstantConditions
                            playlistLoadedBroadcastIntent.
                                    addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getPlaylist see the new one.
                            setPlaylist(playlist);
                            playlistLoadedBroadcastIntent.
                                    putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                final Playlist playlistCopy = getPlaylist();
                String playlistId = null;
                if (playlistCopy != null) {
                    playlistId = playlistCopy.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // An empty filename turns saving off; a null filename still reads the flag and
                    // then fails in savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistCopy.id);
                        // Reported once here; the checks below are for an expander that ran.
                        return;
                    } else {
                        //noinspection ConstantConditions
                        if (playlistCopy != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current playlist's id and title and
                                // has its other metadata copied below, so the expanded playlist
                                // keeps these and gets the tracks from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(playlistCopy.id,
                                        playlistCopy.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.description = playlistCopy.description;
                                    expander.imageUrl = playlistCopy.imageUrl;
                                    expander.author = playlistCopy.author;
                                    expander.link = playlistCopy.link;
                                    expanded = expander.addTracks(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander left from an earlier request is checked here too, since the
                    // field is only replaced when a new builder is created.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.
                                    setAction(BROADCAST_PLAYLIST_EXPANDED);
                            //noinspection ConstantConditions
                            playlistExpandedBroadcastIntent.
                                    addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expanded);
                            playlistExpandedBroadcastIntent.
                                    putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // Saving after expansion moves the status on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING, and it sends its own broadcast.
                        if (saveAfter)
                            savePlaylist(expanded, filename);
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    /**
     * Shared by the save action and by expand-with-save; a null playlist, null filename or empty
     * filename gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for saving lets onDestroy and onStartCommand reach this
            // store too.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an IOException; the broadcast
                    // then carries the filename.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedBroadcastIntent = new Intent();
                    playlistSavedBroadcastIntent.
                            setAction(BROADCAST_PLAYLIST_SAVED);
                    //noinspection ConstantConditions
                    playlistSavedBroadcastIntent.
                            addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcastIntent.
                            putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedBroadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh; every null return leaves STALE,
     * NOT_FOUND or ERROR_LOADING as the status.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
            try {
                // The time is taken before load(), so time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load is also marked ERROR_LOADING here; onHandleIntent then changes
                // it to CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less skips the age check; a timestamp in the future gives a
                    // negative age, which counts as stale. With the default 86,400,000 and a file
                    // saved 90,000,000 ms earlier, age exceeds maxAge and the result is STALE with
                    // a null playlist.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * The field and the preference are updated together, so the instance and the static getStatus
     * readers agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        //noinspection ConstantConditions
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status can be read back as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always added, taken from the current field; filename and playlist id are
     * added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        //noinspection ConstantConditions
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorBroadcastIntent);
    }
}
