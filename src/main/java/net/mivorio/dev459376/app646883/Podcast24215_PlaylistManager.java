/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A static current playlist carries results between
 * requests: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so EXPAND or SAVE needs an
 * earlier successful LOAD or a setCurrentPlaylist call. Every state change goes through setStatus,
 * which also writes the status to private SharedPreferences so other components can poll it
 * through the static helpers. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it flags the running store or builder and stops the service.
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
 * <p/>
 * Normally in an <code>Activity</code> you would bind to a <code>Service</code>
 * so that you have a direct link to it and can access it directly.  However this
 * <code>Service</code> is designed to be quickly started, get its job done and
 * stop automatically.  It gets its requests from intents and uses broadcasts
 * so that the UI can keep up to date.
 */
public class Podcast24215_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is the hand-off point between a LOAD or
     * EXPAND and a later SAVE or EXPAND, and with any caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent; volatile makes the write visible there. It is never reset, so once set it
     * applies to every later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, reach into whichever
     * builder or store the worker thread created most recently.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read this field, while
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24215_PlaylistManager() {
        super("Podcast24215_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the stored playlist is fresh. The status records why: STALE, NOT_FOUND
     * or ERROR_LOADING, also for content the store could not read. If the load is cancelled, the
     * status stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A new store for each load, published to the field before loading starts so a CANCEL
        // arriving meanwhile can flag this store.
        this.playlistStore = new Playlist.PlaylistStore();

        if (this.playlistStore != null) {
            try {
                // now is taken before the load, so the time spent reading is not counted in the
                // age. Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                // before now gives an age over the limit, so the status is STALE.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);

                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // has an upper bound been specified
                    long age = now - this.playlistStore.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off. A negative age, meaning
                    // a timestamp later than now, also counts as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.getPlaylist(this);
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    }
                }
                // Catches failures that the store reports through hasFailed rather than by
                // throwing.
                if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus through any ContextWrapper, without a service
     * instance, and returns UNKNOWN when nothing is stored yet. setStatus only ever stores an enum
     * name(), so valueOf maps it back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends one ERROR broadcast whose STATUS extra is the current status name, so a receiver tells
     * causes such as NOT_FOUND and CANCELLED_LOADING apart with a single action. Callers set the
     * status first, and the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage. Otherwise the status goes SAVING then SAVED and a PLAYLIST_SAVED broadcast carries
     * the filename; an IOException instead gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field before save runs, so onDestroy sees this store while the status
            // is SAVING and leaves it alone.
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so the status is stored before any broadcast that follows, and a receiver calling getStatus
     * sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each helper rereads the persisted status, so the answer reflects the last setStatus from any
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is cancelled on destroy only while no save is in progress, so a save can finish.
        // A running or pending builder is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                this.playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands queued intents to this method one at a time on its worker thread; a
        // null intent is ignored.
        if (intent != null) {

            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename check, so even a bad request shows as
                // loading until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day, DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A load counts as cancelled if CANCEL arrived, the store was cancelled, or a
                    // builder from an earlier expand was cancelled.
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one. The status
                            // stays FRESH, as loadPlaylist set it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept here so that later error broadcasts can name the playlist.
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
                    // saveAfter needs both a non-empty filename and the extra set to true. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (
                            !"".equals(fileName)
                                    && intent.getBooleanExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    );

                    // Cancellation is checked before any resource work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        // reported once here; no builder ran, so the outcome below does not apply
                        return;
                    } else if (oldPlaylist == null) {
                        // nothing to expand
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the old playlist's id and title, but the
                            // tracks are replaced by the resource arrays.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (this.playlistBuilder != null) {
                                // The four string arrays come from the resource ids in the intent
                                // extras and go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // get control properties from old playlist
                                this.playlistBuilder.playMode = oldPlaylist.playMode;
                                this.playlistBuilder.repeatFlag = oldPlaylist.repeatFlag;
                                this.playlistBuilder.shuffleFlag = oldPlaylist.shuffleFlag;
                                this.playlistBuilder.sortOrder = oldPlaylist.sortOrder;

                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins: a builder cancelled during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist, and that playlist is
                    // not made current.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with LOAD, the playlist becomes current before receivers hear
                            // about it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then a SAVED or ERROR broadcast.
                        if (saveAfter) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.CANCEL".equals(action)) {
                // set cancel and stop service, may or not be cancelled yet
                cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the store and builder
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
