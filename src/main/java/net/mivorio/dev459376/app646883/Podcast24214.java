/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, ringtone
 * export and sharing through AudioService and AudioCacheService. The Playlist is either built
 * directly from four resource arrays or, when Playlist.isExpandable says so, obtained from
 * Podcast24214_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through broadcasts caught by PlaylistManagerReceiver. onStart binds both services and registers
 * four receivers, and onStop saves the playlist, cancels background work, unbinds and unregisters
 * in turn, so the receivers only react between those two calls. The playlist field is the shared
 * state: manager broadcasts replace it, the audio service connection may swap in the service's own
 * instance, and CacheStatusTask reconciles cache entries against it after each connection. Button
 * clicks, options items and context menu items become service intents or direct calls on the bound
 * services.
 */
package net.mivorio.dev459376.app646883;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev459376.app646883.AudioService.PlaybackState;
import net.mivorio.dev459376.app646883.CacheItem.CacheStatus;
import net.mivorio.dev459376.app646883.Playlist.AddMode;
import net.mivorio.dev459376.app646883.Playlist.PlaybackOrder;
import net.mivorio.dev459376.app646883.Playlist.PlaylistSource;
import net.mivorio.dev459376.app646883.Playlist.RepeatMode;

/**
 * Its onClick handles the play, pause, stop, prev, next, shuffle and repeat views, and
 * refreshAdapter passes this activity twice to the EpisodeAdapter constructor, so list row clicks
 * arrive in onEpisodeClick and the long-press menu is built by populateContextMenu and answered by
 * onContextItemSelected.
 */
public class Podcast24214 extends MivorioActivity implements View.OnClickListener,
        EpisodeAdapter.OnEpisodeClickListener,
        EpisodeAdapter.OnEpisodeMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the key "material" each time the superclass calls it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView and handed to the audio service. It is null until
     * onCreate builds it or a PlaylistManagerReceiver broadcast delivers one, and the audio
     * service connection may replace it with the service's own instance when the two pass
     * isSameAs, so other code must not hold on to an older reference.
     */
    private Playlist playlist;

    /**
     * -1 means the scheme is not yet known; onCreate fills it from AppRegistry only in that case,
     * and the share paths pass it to AppRegistry.getAppName for the fallback share text.
     */
    int colorScheme = -1;
    /**
     * Updated by onToolbarSwatchReady whenever the reported colour is not -1, so the last real
     * swatch colour is kept.
     */
    private int toolbarColor;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction is true and null otherwise;
     * showRefreshProgress and hideRefreshProgress swap its action view between the progress layout
     * and the plain icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu exists;
     * onCreateOptionsMenu replays it and it survives recreation through the
     * "StartProgressWhenActionReady" bundle key.
     */
    private boolean progressPending;

    /**
     * When true the share menu item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Result of Playlist.isExpandable for this podcast's type and file arrays; it decides whether
     * the playlist goes through the manager service, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, refreshAdapter or the audio service connection starts track 0
     * and clears it again.
     */
    private boolean refreshPending;
    /**
     * Controls whether the refresh item stays in the options menu; it is true whenever the
     * playlist is expandable and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    // Context menu and permissions
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this holds one ringtone request (type code 1 to 3 and track
     * index) across the storage permission dialog, the system permission request and the write
     * settings screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestItem = -1;
    /**
     * The ringtone, notification and alarm flags gate context menu groups 1, 2 and 3; with these
     * initial values those groups do nothing when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates both adding the share entry (group 4) to each row's context menu and acting on it.
     */
    private boolean shareEnabled = true;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Static switch shared by all instances; when false populateContextMenu leaves out the
     * download and download-and-play entries.
     */
    private static boolean cacheActionsEnabled = true;

    // Playback and seeking
    private int playPosition = -536870913;
    private int lastSeekPosition = -536870913;

    /**
     * Created on first use by setRepeatMode and reused, so a new repeat message replaces the text
     * of the one still showing instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Set as soon as a bind to AudioService is requested and cleared only in onStop; together with
     * audioServiceBound it stops bindAudioService from binding twice and tells onStop that a bind,
     * even one still pending, must be undone.
     */
    private boolean audioServiceStarting = false;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * The last message written to the track title view by setStatusText; it is saved and restored
     * so the message reappears after recreation.
     */
    private String statusText;

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no default display is
     * available.
     */
    private int lastRotation = -1;

    // Services and receivers
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; audioService itself is
     * not cleared by either.
     */
    private boolean audioServiceBound = false;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheBound and audioCacheConnecting mirror the audio service pair: connecting blocks a
     * second bind in onStart, bound is set on connect, and onStop unbinds if either is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheConnecting;
    /**
     * The most recently started CacheStatusTask; new tasks are started on each service connection
     * and on the cache LOADED broadcast, and onStop cancels the one held here.
     */
    private CacheStatusTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSnapshot pendingCacheItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The track info fields hold the state of dialogs 2 and 3: showingTrackInfo says the info
     * dialog is open, pendingTrackItem is the item whose metadata is being fetched, and the
     * trackInfo strings are its rendered sections. All are saved in onSaveInstanceState and read
     * back in onCreate so the dialogs can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    private TextView trackTitleView;

    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * The running metadata lookup for dialog 3; cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo or an error clears it.
     */
    CancellableTask trackInfoTask;
    /**
     * URI of the last live stream that produced no metadata; isNewStatusHtml compares against it
     * so that stream is not queried again. volatile because metadata callbacks may read and write
     * it from other threads.
     */
    volatile String lastStatusHtml;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker each time it is asked.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, then chooses one of three
     * playlist paths: request a load from the manager when the playlist is expandable, build it
     * directly from resources when it is not, or wait for the manager's broadcast when it is
     * already loading or expanding. Finally it routes volume keys to music, loads the banner and
     * records the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24214_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, so it can skip a full layout pass when
        // adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = AppRegistry.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // The key names here must stay identical to those written in onSaveInstanceState, or
            // the value silently comes back as null, false or the given default.
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the message through setStatusText both restores the field and writes it
            // into the track_title view, which onCreate's layout already contains.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restored activity never inherits an automatic play request; only code that sets this
        // later can trigger playItem(0).
        refreshPending = false;

        // Only when the manager service is idle is it safe to decide the source here; otherwise
        // its pending broadcast will supply the playlist.
        if (!Podcast24214_PlaylistManager.isLoadingOrExpanding(Podcast24214.this)) {
            playlistExpandable = Playlist.isExpandable(Podcast24214.this, R.array.Podcast24214_track_types, R.array.Podcast24214_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead
                // while the track info dialog is showing or a track info lookup is pending.
                loadPlaylistIfStale(!showingTrackInfo && pendingTrackItem == null ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays and shown at once, with manual source, the current
                // playback order (SEQUENTIAL at this point, since neither playlist nor service
                // exists yet) and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast24214/podcast_playlist_646883_459376_24214";
                builder = builder.addTracks(this, R.array.Podcast24214_track_files, R.array.Podcast24214_track_titles,
                        R.array.Podcast24214_track_descriptions, R.array.Podcast24214_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24214_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed; on
            // recreation the restored flags are kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast24214.this, R.array.Podcast24214_track_types, R.array.Podcast24214_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress shows immediately if an expansion is running; since the menu may not exist
            // yet, showRefreshProgress may only set progressPending.
            if (Podcast24214_PlaylistManager.isExpanding(Podcast24214.this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation keeps its -1 initial
        // value.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Pulls the current position from the audio service and writes it to the seek bar and the
     * current time label. A position of -1 is passed to the seek bar as is while the label shows
     * 0:00. The runnable reposts itself on the seek bar every 1000 ms only while the service
     * reports playing, so the chain ends on pause or stop and also once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String curTime = TimeFormatter.formatTime(pos);
                        // The label is looked up lazily and cached; if the layout has no
                        // time_current view the lookup repeats on each tick and the text update is
                        // skipped.
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(curTime);
                    } else {
                        seekBar.setProgress(pos);
                        String curTime = "0:00";
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(curTime);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies a repeat mode to the service and the playlist, persists it and optionally shows the
     * given text. Either target may be null and is then skipped, so the mode can be stored before
     * the service connects. The mode is written as its enum name under REPEAT_MODE in the
     * preferences file named by the literal, and commit writes synchronously before returning.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs =
            getSharedPreferences("net.mivorio.dev459376.app646883.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // A null or empty text (as the options menu passes) stores the mode silently without a
        // toast.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Each run flips the current time label between visible and invisible; blinkVisible tracks
     * which state the next run applies, and nothing happens while the label has not been looked up
     * yet.
     */
    private BlinkRunner blinkTask = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; metadata callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop;
     * neither action changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts while the activity is started: status changes redraw the
     * list, completed or already cached downloads may start playback, deletions and errors show
     * toasts, and a loaded cache file triggers a fresh CacheStatusTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                // The adapter reads cache status per row, so a full redraw is enough to show the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED"
                .equals(action)
                    || "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE"
                        .equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE share one path; the URI must belong to the
                // current playlist, otherwise the broadcast is ignored.
                String itemPath = intent
                        .getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (itemPath != null && itemPath.length() > 0 ) {
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(itemPath);
                    }
                    if (index != -1) {
                        boolean autoplay = intent.getBooleanExtra(
                    "net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                        // Playback starts only when the broadcast carries AUTOPLAY, which the
                        // download-and-play path requests.
                        if (autoplay) {
                            // The service gets this playlist before the PLAY intent so that
                            // TRACK_INDEX refers to a position in it; if the service is not
                            // connected yet the intent still goes out and the bind follows.
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            Intent service = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                    null, Podcast24214.this, AudioService.class);
                            service.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", index);
                            service.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                            // Resumes from the stored progress, as playItem does.
                            if (audioCacheService != null) {
                                service.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO",
                                        audioCacheService.getProgress(itemPath));
                            }
                            startService(service);
                            // bindAudioService does nothing when a bind already exists or is
                            // pending, so calling it here is harmless when already connected.
                            bindAudioService();
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String itemPath = intent
                        .getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (itemPath != null && itemPath.length() > 0) {
                    if (playlist != null
                            && playlist.indexOfUri(itemPath) != -1) {
                        // The toast is only shown for files that belong to this podcast's
                        // playlist.
                        Toast.makeText(Podcast24214.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                // Only the load of this activity's own cache file matters; once it is in memory
                // the task can compare entries with the playlist.
                if (filename != null && filename.equals("Podcast24214_cache.dat")) {
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[] {});
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                // Errors without a message are ignored.
                String msg = intent
                        .getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast24214.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts into the UI, but only while the service is playing from
     * this activity's playlist; broadcasts about any other playlist are dropped as a whole.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayerOnPlaylist()) {
                if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE",
                            0);

                    // The player state and type extras are read but the list is simply redrawn,
                    // since rows query status when bound.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // seekBar is null after onStop, so position updates arriving later are
                    // skipped.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(pos);
                        String curTime = TimeFormatter.formatTime(pos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(curTime);
                    }
                } else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                } else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                } else if ("net.mivorio.dev459376.app646883.broadcast.ERROR"
                        .equals(action)) {
                    // The service's error text replaces the track title view's text and is kept in
                    // statusText for recreation.
                    String msg = intent
                            .getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Podcast24214_PlaylistManager. LOADED and EXPANDED both install the
     * delivered playlist; LOADED also saves it, EXPANDED also hides refresh progress. NOT_LOADED
     * triggers an expansion, and ERROR hides progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the field is replaced so it compares against the playlist that
                // was shown; a service without any playlist also counts as being on this one.
                boolean playerOnPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF, while getPlaybackOrder still sees the old playlist at
                // this point, so the user's shuffle choice carries over: an old SHUFFLE playlist
                // yields a new SHUFFLE one.
                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast24214_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;
                    // The field is assigned before this call, and syncServicePlaylist relies on
                    // that when it compares the service's playlist with the field.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Hands the freshly loaded playlist back to the manager to be written to
                    // Podcast24214_playlist.json.
                    savePlaylist();

                    if (playerOnPlaylist) {
                        // Repeats the hand-over unconditionally when the service was on the old
                        // list, so it is on the new instance even when syncServicePlaylist
                        // returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the menu so the go-to-current-track item reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // We may need to expand the playlist.
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation sequence as for LOADED, without saving, because the EXPAND
                // intent already asks the manager to save after expanding.
                boolean playerOnPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Podcast24214_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playerOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist was delivered, so the progress indicator cannot stay
                // stuck.
                hideRefreshProgress();
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String strStatus = intent.getStringExtra(
                        "net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant name, so the manager must send enum names.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the refresh progress; other error
                            // statuses leave the UI as is.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    // when the service is already playing from an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; a service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the new one, the service's current
                // track is carried over, but only if the two pass isSameAs; otherwise the method
                // returns without touching the service.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. Example: service index 3 holds a different
                    // item than the one playing, which sits at 5 in the new list, so 5 is used.
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new playlist takes over the service's playback state so rows and context
                // menus read the right one.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the manager to load Podcast24214_playlist.json, subject to the given age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent service = new Intent(
                "net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.LOAD", null,
                this, Podcast24214_PlaylistManager.class);
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
                "Podcast24214_playlist.json");
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(service);
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. It clears
     * the downloaded flag on entries whose files are no longer kept, starts queued downloads when
     * auto-download is allowed, resets stale playing or streaming statuses, and stamps the current
     * track with the live player state. It returns whether anything changed so the list is only
     * redrawn when needed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // A local copy, so the pass keeps one list even if a broadcast replaces the field.
            final Playlist playlist = Podcast24214.this.playlist;

            // With no playlist or no connected cache there is nothing to compare, and the task
            // returns false.
            if (playlist != null && audioCacheService != null) {

                // Both settings are read once per pass, so a change made during the pass applies
                // to the next one.
                boolean keepFilesInCache = CacheSettings.isCachingAllowed();
                boolean autoDownloadOnRefresh = CacheSettings.isAutoDownloadAllowed();

                if (audioService != null) {
                    boolean playerOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the player is on another playlist, the empty item matches nothing, so
                    // no track here counts as current.
                    AudioItem currentItem = playerOnPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        // onStop cancels with interruption; the check before each item ends the
                        // loop promptly instead of finishing a long playlist.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item
                                    .isSameAs(currentItem);
                            if (audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fileName);
                                // A downloaded entry is marked not cached when caching is
                                // disallowed or its file is missing on disk; for example with
                                // keepFilesInCache false every downloaded entry in the playlist is
                                // reset.
                                if (cacheItem.downloaded
                                        && (!keepFilesInCache
                                                || audioCacheService == null
                                                || fileName == null
                                                || fileName.length() == 0
                                                || !new File(
                                                        audioCacheService.getFilePath(fileName))
                                                                .exists())) {
                                    audioCacheService.setCached(fileName,
                                            false);
                                    changed = true;
                                }
                                CacheStatus status = cacheItem.status;

                                // Queued items start downloading only when auto download is
                                // allowed and the item is downloadable and not a live stream.
                                if (autoDownloadOnRefresh
                                        && status == CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(
                                                item.uri, false, false);
                                    }
                                } else if (status == CacheStatus.PLAYING
                                        || status == CacheStatus.STREAMING) {
                                    if (!playerOnPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(fileName,
                                                CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in other states its status is
                            // left as it was.
                            if (playerOnPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName,
                                                CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fileName,
                                                CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName,
                                            CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs; no statuses or downloads
                    // are touched.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = audioCacheService
                                        .getItem(fileName);
                                if (cacheItem.downloaded
                                        && (!keepFilesInCache
                                                || audioCacheService == null
                                                || fileName == null
                                                || fileName.length() == 0
                                                || !new File(
                                                        audioCacheService.getFilePath(fileName))
                                                                .exists())) {
                                    audioCacheService.setCached(fileName,
                                            false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            if (!isCancelled() && b.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Seeds the manager with an empty, correctly named playlist, then asks it to fill that
     * playlist from the four resource arrays and save the result to Podcast24214_playlist.json.
     * The result arrives as PLAYLIST_EXPANDED or ERROR, both of which end the progress shown at
     * the end of this method.
     */
    private void expandPlaylist() {
        // The application context is used for the intent's component, so it does not depend on
        // this activity instance.
        Intent service = new Intent(
                "net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24214_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast24214/podcast_playlist_646883_459376_24214";
        builder.source = PlaylistSource.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24214_Episode";
        // The seed keeps the name, manual source, current playback order and repeat off, so the
        // expanded list comes back with the same settings.
        Podcast24214_PlaylistManager.setLoadedPlaylist(builder.build());

        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24214_track_files);
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24214_track_titles);
        service.putExtra(
                "net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24214_track_descriptions);
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24214_track_types);
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
                "Podcast24214_playlist.json");
        service.putExtra(
                "net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(service);
        showRefreshProgress();
    }

    /**
     * Creates the EpisodeAdapter on first use, otherwise swaps in the current playlist and, when
     * connected, the cache service. It then restores the scroll position and, if a play request is
     * pending, starts track 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // The cache service may still be null here; the cache connection later attaches it
                // with setCache.
                recyclerView.setAdapter(new EpisodeAdapter(Podcast24214.this,
                        this, Podcast24214.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24214));
            } else {
                EpisodeAdapter epAdapter =
                    (EpisodeAdapter)recyclerView.getAdapter();
                if (epAdapter != null) {
                    epAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        epAdapter.setCache(audioCacheService);
                    }
                }
            }
            // Reads the position savePlaybackState stored under "listIndex"; without a stored
            // value the list scrolls to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The pending play only fires when the player is stopped, or paused on another
            // playlist; in every case the request is cleared once a playlist and service exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playerOnPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playerOnPlaylist))
                    playItem(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Order of precedence: the shown playlist's order, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private PlaybackOrder getPlaybackOrder() {
        PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Saves the list scroll position and, when a playlist exists, its playback state name and
     * current index in the activity's private preferences; refreshAdapter reads the position back.
     */
    private void savePlaybackState() {
        // Save the current position.
        if (layoutManager != null) {
            int firstVisible = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible (for
            // example a single row taller than the screen), which is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist is shown and it isSameAs the service's
     * playlist; the receiver and the prev and next buttons branch on it.
     */
    private boolean isPlayerOnPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the app must be granted write settings access at run time; on older versions the
     * install-time permission is assumed and true is returned.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Podcast24214.this);
        } else {
            return true;
        }
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view; before the menu exists the
     * request is only remembered in progressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon when the item exists and always drops any remembered
     * request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is published through the
     * manager's static setLoadedPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent service = new Intent("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.action.SAVE",
                null, this, Podcast24214_PlaylistManager.class);
        service.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
                "Podcast24214_playlist.json");
        Podcast24214_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    /**
     * Binds at most once: the starting flag is set before bindService, so a second call before
     * onServiceConnected arrives is ignored.
     */
    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even when nothing is playing.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Reads the play mode preference, binds both services and registers the four receivers. Each
     * receiver is created only when its field is null, so a second onStart without an onStop in
     * between does not register twice; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        // The connecting flag prevents a second bind while the first connection is still pending.
        if (!audioCacheBound && !audioCacheConnecting) {
            audioCacheConnecting = true;
            Intent audioCacheIntent = new Intent(
                    "net.mivorio.dev459376.app646883.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(audioCacheIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache receiver listens for all seven cache actions that AudioCacheServiceReceiver
        // branches on.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter
                    .addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // The playlist receiver must be registered before any LOAD or EXPAND reply can be missed,
        // which is why onRestart's requests follow this onStart.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24214.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }

        }
    }

    /**
     * Only for expandable playlists: a playlist last expanded is expanded again, and a saved one
     * is reloaded if it is older than 24 h (86,400,000 ms); other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast24214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll position and playback state whenever the activity leaves the foreground
     * and clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is in progress before delegating to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every piece of dialog, status and refresh state under the keys onCreate reads back.
     * The track info scroll offset is taken from the live dialog only when the dialog is showing;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is in progress, so a restored activity
        // sees null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Tears down in a fixed order: save an expandable playlist unless the manager is already
     * saving or expanding, cancel the cache task, unbind the audio service, detach the cache from
     * the adapter before unbinding the cache service, unregister the four receivers, drop view
     * references and hide progress.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Podcast24214_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // audioService keeps its reference after unbinding; only onDestroy clears it. A bind still
        // pending is unbound as well.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter is only ever set to an EpisodeAdapter by refreshAdapter, so the cast holds;
        // detaching the cache keeps rows from querying a service about to be unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        if (audioCacheBound || audioCacheConnecting) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheConnecting = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain and makes later position broadcasts skip
        // the seek bar; the views are looked up again on demand.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code showWriteSettingsDialog uses. If write access is now granted, the
        // remembered ringtone request resumes through retryWithPermission, which next checks
        // storage permission; otherwise the request is dropped.
        if (requestCode == 50) { // As specified in startActivityForResult()
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    retryWithPermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 shows track information and dialog 3 shows progress while it is fetched; any other
     * id goes to the superclass. Both dialogs are managed, so onPrepareDialog fills them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancelling close the info dialog, and each clears
                                // the flag so a recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup; with
                // no task running, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Podcast24214.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the title and the artist, album, year, stream and description sections
     * from the trackInfo fields. For dialog 3 it starts the metadata lookup for pendingTrackItem,
     * so each showing of the progress dialog launches a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Sections are only filled while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string
                        // instead of showing a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section is shown or hidden as a unit: an empty value hides its heading,
                    // divider line and text. showTrackInfo always passes empty artist, album and
                    // year, so those three sections stay hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; restoring it immediately would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried only when their URI differs from lastStatusHtml; a
                    // stream already known to give no metadata is shown at once with the empty
                    // metadata object.
                    if (item.type.isLiveStream()) {
                        if (isNewStatusHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackMetadataListener listener = new TrackMetadataListener() {
                                @Override
                                public void onMetadataCompleted(final AudioItem item, final TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataError(final AudioItem item,
                                                            final String errorMessage) {
                                    // The error path clears the lookup state right away, then
                                    // removes the progress dialog and shows the error with the
                                    // item's URI and title on the main thread through handler.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(
                                                        Podcast24214.this,
                                                        errorMessage
                                                                + " ("
                                                                + item.uri
                                                                + ") - "
                                                                + item.title,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // Loader receives the stream URI and reports back through the
                            // listener.
                            Loader task = new Loader(
                                    item, listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackMetadataListener listener = new TrackMetadataListener() {
                            @Override
                            public void onMetadataCompleted(final AudioItem item, final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onMetadataError(final AudioItem item, final String errorMessage) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast24214.this, errorMessage
                                                            + " (" + item.uri
                                                            + ") - "
                                                            + item.title,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through a file descriptor from the APK's assets,
                        // with the playlist folder prefixed when set: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(
                                    item, listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(
                                                    Podcast24214.this,
                                                    R.string.unexpected_error,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is queried through RemoteMetadataTask with
                            // its URI.
                            RemoteMetadataTask task = new RemoteMetadataTask(item, listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed again with a generic error.
                    final Handler h = handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast24214.this,
                                        R.string.unexpected_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, pins or removes the share item and keeps the refresh item only
     * when needRefreshAction is set, replaying any progress request that came before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload taking the inflater and a flag finishes building the menu and
        // decides the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each handled item leaves result true; unknown items and the playlist-dependent ones when no
     * playlist exists leave it false and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the refresh so refreshAdapter can restore it
                // once the expanded list arrives.
                savePlaybackState();

                expandPlaylist();
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(Podcast24214.this,
                        PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.share: {
                // The share text prefers what an active service is playing (now-playing text,
                // unless it is the no_track string, followed by the URI), then the playlist's
                // current item via describeItem, and finally the app name.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                } else {
                    shareText = "";
                }
                if (shareText.length() == 0) {
                    String appName = AppRegistry
                            .getAppName(this, colorScheme);
                    shareText = getString(R.string.listening_to,
                            appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track: {

                // The shortcut works only when the service plays this playlist and it has a
                // current index; the playlist is published through the manager so the episode
                // screen can read it.
                boolean playerOnPlaylist = playlist != null
                        && (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                int currentIndex = playlist == null ? -1 : playlist.getCurrentIndex();

                if (playerOnPlaylist && currentIndex != -1) {
                    Intent intent = new Intent(Podcast24214.this,
                            Podcast24214_Episode.class);

                    // CLEAR_TOP reuses an episode screen already on the stack instead of stacking
                    // another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",
                            currentIndex);

                    Podcast24214_PlaylistManager.setLoadedPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
                break;
            }
            // Shuffle items change only the shown playlist's order; the service sees it through
            // the playlist object it shares.
            case R.id.shuffle_mode_on: {
                PlaybackOrder newPlaybackOrder = PlaybackOrder.SHUFFLE;
                if (playlist != null) {
                    playlist.playbackOrder = newPlaybackOrder;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                PlaybackOrder newPlaybackOrder = PlaybackOrder.SEQUENTIAL;
                if (playlist != null) {
                    playlist.playbackOrder = newPlaybackOrder;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            default: {
                result = false;
            }
        }

        // The superclass is consulted only for items this method did not handle.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The go-to-current-track item is visible only under the same condition its handler checks:
     * the service plays this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playerOnPlaylist = playlist != null
                    && (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
            int currentIndex = playlist == null ? -1 : playlist.getCurrentIndex();
            item.setVisible(playerOnPlaylist && currentIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Helpers for the track info state: the first drops a lookup without cancelling it, the second
     * resets the remembered scroll offset.
     */
    void stopTrackInfoLoading() { trackInfoTask = null; pendingTrackItem = null; }
    void removeTrackInfoDialog() { trackInfoScrollY = 0; }
    void startTrackInfoLoading() { }

    /**
     * Clears the lookup state at once and then, on the main thread, swaps the progress dialog for
     * the info dialog built from the item and metadata. Missing or empty metadata gives only the
     * item title and description; real metadata appends the stream title after a blank line and
     * fills the stream section.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";

                    // The empty check compares by reference with TrackMetadata.empty(), which is
                    // the object the live stream shortcut passes.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        title = item.title;
                    } else {
                        // Example: item title "Intro" with stream title "Live" renders as "Intro",
                        // a blank line, then "Live"; an empty stream title leaves just "Intro".
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            title = item.title
                                    + newline + newline
                                    + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        // Any streamStatus other than 0 shows as online. The listener counts and
                        // the bitrate follow, one per line.
                        shoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // All fields are written before showDialog(2) because onPrepareDialog reads
                    // them synchronously; the scroll offset is reset so new content starts at the
                    // top.
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no metadata is not queried again next time.
                    if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
                            && isNewStatusHtml(item.uri)) {
                        lastStatusHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * A null path never counts as new, so it is neither queried nor recorded.
     */
    private boolean isNewStatusHtml(String path) {
        if (path == null || path.equals(lastStatusHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The view is looked up lazily and cached; playItem and onStop clear the cache so the next
     * call finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; ids without a branch
     * and a null view are ignored.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is pointed at this playlist first so the index sent refers to
                    // it; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent service = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    service.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);

                    startService(service);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next are sent to it; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                boolean playerOnPlaylist = isPlayerOnPlaylist();
                if (playerOnPlaylist) {
                    Intent service = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(service);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean playerOnPlaylist = isPlayerOnPlaylist();
                if (playerOnPlaylist) {
                    Intent service = new Intent(
                            audioService.getSkipAction(), null,
                            this,
                            audioService.getClass()
                    );
                    startService(service);
                } else if (playlist != null) {
                    playlist.next(AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String toast = null;
                PlaybackOrder newPlaybackOrder;
                // Toggles relative to getPlaybackOrder, so without a playlist the service's order
                // decides, but only the playlist field receives the new value; the toast shows
                // either way.
                if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                    newPlaybackOrder = PlaybackOrder.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);

                } else {
                    newPlaybackOrder = PlaybackOrder.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.playbackOrder = newPlaybackOrder;
                }
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                String toast = null;
                RepeatMode newMode = RepeatMode.OFF;
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a
                // missing playlist as OFF, and setRepeatMode stores and announces the result.
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                }

                setRepeatMode(newMode, toast);
            }

        }
    }

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * On connect it keeps the service and this activity on one playlist object: an empty service
     * receives this playlist, and a service already holding an equivalent one replaces the field
     * and the adapter's list with its instance. It then starts a cache reconciliation pass, fires
     * any pending play, and refreshes the menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; the cast assumes this binder type.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null
                        || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Adopting the service's instance means its current index and state
                        // updates show in the list without copying.
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        EpisodeAdapter episodesAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (episodesAdapter != null) {
                            episodesAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[] {});
                }

                if (refreshPending) {
                    playItem(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference, so later calls
            // still reach the disconnected object.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to this podcast's cache file, enables cache use
     * when the player is on this playlist, gives the cache to the adapter and runs a
     * reconciliation pass. On disconnect the adapter loses the cache so rows stop querying it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef
                    .get();
            audioCacheBound = true;

            // The LOADED broadcast for this same file name later starts another CacheStatusTask
            // once the file is read.
            audioCacheService.switchCache("Podcast24214_cache.dat");

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            EpisodeAdapter epAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (epAdapter != null) {
                epAdapter.setCache(audioCacheService);
            }

            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[] {});
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            pendingCacheItem = null;

            EpisodeAdapter epAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (epAdapter != null) {
                epAdapter.setCache(null);
            }
        }
    };

    /**
     * Negative indexes are ignored. The playlist is published through the manager before the
     * episode screen starts, and the launch is routed through AdManager with an EpisodeLauncher
     * wrapping the intent.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(Podcast24214.this,
                    Podcast24214_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);

            Podcast24214_PlaylistManager.setLoadedPlaylist(playlist);

            AdManager.showInterstitial(Podcast24214.this,
                    new EpisodeLauncher(Podcast24214.this, intent));
        }
    }

    /**
     * Moves the playlist cursor to the track, then, if the adapter has that item and the service
     * is connected, points the service at this playlist and starts it with the index and the
     * stored resume position. Without a service or item only the cursor changes.
     */
    private void playItem(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem currentItem = null;
        EpisodeAdapter epAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (epAdapter != null) {
            currentItem = epAdapter.getItem(trackIndex);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent service = new Intent(audioService
                    .getPlayAction(), null, this, audioService.getClass());
            service.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(
                        currentItem.uri);
                // Only a non-negative stored position is sent as SEEK_TO.
                if (seekPosition >= 0) {
                    service.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO",
                            seekPosition);
                }
            }

            startService(service);

            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // The same PLAY intent is used for binding, so playback can start even before the
            // connection arrives.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(service, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for TYPE_RINGTONE a device with phone capability. Each failure shows its own toast;
     * otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int id, int ringtoneType) {
        String strExternalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(strExternalStorageState)) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(id)) {
                    currentItem = playlist.getItem(id);
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager;
                        boolean phone = true;
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
                        // blocks the ringtone type, while notification and alarm sounds are still
                        // allowed.
                        if (telephonyManager != null
                                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            phone = false;
                        }

                        if (!phone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM",
                                    currentItem);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of these.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * Remembers the request, then makes sure storage write permission is held before setting the
     * sound. Without it, a rationale dialog or the system request is shown, and the result comes
     * back to onRequestPermissionsResult with the same code; with it, codes 1, 2 and 3 map to
     * ringtone, notification and alarm and the pending state is cleared.
     */
    private void retryWithPermission(int permissionRequestCode, int trackIndex) {

        pendingRequestType = permissionRequestCode;
        pendingRequestItem = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is reused as the request code so
                                // onRequestPermissionsResult knows which sound type was asked for.
                                ActivityCompat.requestPermissions(Podcast24214.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, action, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }

        } else {
            switch (permissionRequestCode) {
                case 1:
                case 2:
                case 3: {
                    int requestType = -1;
                    switch (permissionRequestCode) {
                        case 1:
                            requestType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            requestType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            requestType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // pendingRequestItem was set to trackIndex at the top, so the requested track
                    // is used.
                    setAsRingtone(pendingRequestItem, requestType);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Each entry's group id encodes the action and its item id the track index, which
     * onContextItemSelected decodes. Downloadable remote items not yet cached get download and
     * stream entries; other items get play, pause, stop, rewind and delete; share is added
     * independently of the cache service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist
                    .getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean isCurrentItem = false;
            // The item counts as current only when the service plays this playlist and its cursor
            // is on this index.
            if (audioService != null) {
                isCurrentItem = playlist.isSameAs(audioService
                        .getPlaylist())
                        && playlist.isCurrent(index);
            }
            PlaybackState state = playlist.state;
            // Every entry except share needs the cache service, so without a connection only the
            // header and share appear.
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isCached(item.uri)) {
                    if (cacheActionsEnabled) {
                        CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        if (status != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(11, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
                        menu.add(13, index, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    if (streamStatus != CacheStatus.STREAMING
                            && streamStatus != CacheStatus.DOWNLOADING
                            && streamStatus != CacheStatus.DOWNLOADED
                            && streamStatus != CacheStatus.PLAYING) {
                        menu.add(14, index, Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentItem
                            && (audioService.isPlaying() || audioService
                                    .isPaused())) {
                        menu.add(17, index, Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Here the playlist's state decides: play unless this track is current and
                    // playing, pause while playing or preparing, stop unless stopped.
                    if (!isCurrentItem || state != PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentItem) {
                        if (state == PlaybackState.Playing
                                || state == PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Deleting is offered only for items whose file is in the cache.
                    if (item != null
                            && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }

            }

            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id is the track index from populateContextMenu; -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 manage downloads,
            // 14 and 15 play, 16 to 18 pause, stop and rewind, 19 deletes; other groups go to the
            // superclass.
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Without write settings access the user is first sent to the system
                        // settings screen; onActivityResult then continues with
                        // retryWithPermission.
                        if (canWriteSystemSettings()) {
                            retryWithPermission(1, trackIndex);
                        } else {
                            showWriteSettingsDialog(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            retryWithPermission(2, trackIndex);
                        } else {
                            showWriteSettingsDialog(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSystemSettings()) {
                            retryWithPermission(3, trackIndex);
                        } else {
                            showWriteSettingsDialog(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist
                                    .getItem(trackIndex);
                            if (currentItem != null) {
                                String shareText = describeItem(currentItem);
                                if (shareText.length() == 0) {
                                    String appName = AppRegistry
                                            .getAppName(this, colorScheme);
                                    shareText = getString(R.string.listening_to,
                                            appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Storing the item before showDialog(3) lets onPrepareDialog start the
                            // lookup for it.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Differs from group 12 only in the last startDownload argument and
                            // the AUTOPLAY extra; when the download finishes,
                            // AudioCacheServiceReceiver starts playback because the broadcast
                            // carries AUTOPLAY.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        selectedItem.uri, false, true);
                            } else {
                                // Without a bound cache service the request goes through a
                                // DOWNLOAD intent instead, which starts the service if needed.
                                Intent service = new Intent(
                                        "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI",
                                        selectedItem.uri);
                                service.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        selectedItem.uri, false, false);
                            } else {
                                Intent service = new Intent(
                                        "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI",
                                        selectedItem.uri);
                                service.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playItem(trackIndex);
                    break;
                }
                case 15: {
                    playItem(trackIndex);
                    break;
                }
                case 16: {
                    // Pause and stop act only when this row is the service's current track on this
                    // playlist; otherwise the selection is ignored.
                    boolean playerOnPlaylist = audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex);
                    if (playerOnPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        Intent service = new Intent(audioService
                                .getPauseAction(), null, this,
                                audioService.getClass());
                        startService(service);
                    }
                    break;
                }
                case 17: {
                    boolean playerOnPlaylist = audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex);
                    if (playerOnPlaylist) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        Intent service = new Intent(
                                audioService.getStopAction(), null,
                                Podcast24214.this,
                                audioService.getClass()
                        );
                        startService(service);
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track, rewinding seeks the player to 0 and clears the
                        // stored position; for other tracks only the stored position is cleared,
                        // which needs the cache service.
                        boolean playerOnPlaylist = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex);
                        if (playerOnPlaylist) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the bound service or, without one, a DELETE
                                // intent; the resulting DELETED broadcast shows the toast.
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent service = new Intent(
                                        "net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * A colour of -1 is ignored, keeping the previous swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Builds the text inside listening_to: the title, then album, artist and formatted date in
     * parentheses when present, then the URI. Without a title only the URI is used. Example: title
     * "Intro", artist "Host", no album, parseable date gives "Intro (Host, <short date>) <uri>".
     */
    private String describeItem(AudioItem currentItem) {
        String shareText = "";
        String songName = "";
        if (currentItem != null && currentItem.title != null
                && currentItem.title.length() > 0) {
            songName = currentItem.title;
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            // A date counts only when DateParser can parse it; an unparseable date string is left
            // out instead of shown raw.
            boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;
            if (hasAlbum || hasArtist || hasYear) {
                songName += " (";
                if (hasAlbum) {
                    songName += album;
                    if (hasArtist) {
                        songName += ", " + artist;
                    }
                    if (hasYear) {
                        String dateText = DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        songName += ", " + dateText;
                    }
                } else if (hasArtist) {
                    songName += artist;
                    if (hasYear) {
                        String dateText = DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                        songName += ", " + dateText;
                    }
                } else if (hasYear) {
                    String dateText = DateUtils.formatDateTime(this,
                            DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    songName += dateText;
                }
                songName += ")";
            }
            songName = (songName.length() > 0 ? songName + " " : songName) + currentItem.uri;
        } else {
            String filePath = "";
            if (currentItem != null && currentItem.uri != null
                    && currentItem.uri.length() > 0) {
                filePath = currentItem.uri;
            }
            songName = filePath;
        }
        if (songName.length() > 0) {
            shareText += songName;
        }
        shareText = getString(R.string.listening_to,
                shareText);
        return shareText;
    }

    /**
     * The same callback serves OK and Cancel, so it must switch on the button it receives;
     * dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast24214.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Remembers the request, then offers the system's write settings screen for this package; OK
     * starts it with request code 50, which onActivityResult checks, while Cancel or dismissing
     * drops the request.
     */
    private void showWriteSettingsDialog(int permissionRequestCode, int trackIndex) {

        pendingRequestType = permissionRequestCode;
        pendingRequestItem = trackIndex;

        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev459376.app646883"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, action, cancelListener);
    }

    /**
     * Codes 1 to 3 are those sent by retryWithPermission. A grant maps to the matching sound type
     * and sets it for the remembered track; an empty grantResults array, from an interrupted
     * request, or a denial sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                int requestType = -1;
                if (grantResults.length > 0) {
                    switch (requestCode) {
                        case 1:
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                requestType = RingtoneManager.TYPE_RINGTONE;
                            }
                            break;
                        case 2:
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                requestType = RingtoneManager.TYPE_NOTIFICATION;
                            }
                            break;
                        case 3:
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                requestType = RingtoneManager.TYPE_ALARM;
                            }
                            break;
                    }
                }

                if (requestType != -1) {
                    setAsRingtone(pendingRequestItem, requestType);
                }
                pendingRequestType = -1;
                pendingRequestItem = -1;
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                pendingRequestType = -1;
                pendingRequestItem = -1;
                break;
            }
        }
    }

    /**
     * Cancels a running metadata lookup and releases the service reference, which onStop
     * deliberately keeps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
