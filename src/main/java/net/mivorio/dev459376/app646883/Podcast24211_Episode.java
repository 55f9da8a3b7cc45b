/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio service that plays tracks, and a cache service that
 * downloads files and keeps a status and position for each URI. onStart loads the playlist, shows
 * the track, binds both services and registers three broadcast receivers. onStop saves the cache
 * file, unbinds, unregisters and nulls the service fields. User actions (buttons, options and
 * context menus, seek bar) call a service directly when it is bound and send it an intent
 * otherwise. Broadcasts from the services come back to the receivers, which filter on the shown
 * track and refresh the status line, seek bar, download bar and menu items.
 */
package net.mivorio.dev459376.app646883;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * trackIndex is the episode on screen. Most checks compare the playlist and trackIndex with the
 * audio service's playlist and current index to tell whether the service is playing the shown
 * episode or something else.
 */
public class Podcast24211_Episode extends MivorioActivity {
    /**
     * Decides what the play button does for a remote item that has no cached copy: STREAM plays it
     * from the network, and any other mode downloads it with autoplay. onStart overwrites this
     * default with the stored preference, so the initial value holds only until the first start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Broadcast receivers in this activity
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string sent by the audio service. It is registered in onStart
         * and unregistered in onStop, so it runs only while the activity is started. Most branches
         * check that the broadcast concerns this player type, track or file before they touch the
         * UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0. That never equals EPISODE_PLAYER_TYPE,
                // so such a broadcast takes the reset branch below.
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");

                // The state applies to this screen only when three things hold: it comes from this
                // activity's player type, the service's item matches the playlist's current item,
                // and the playlist's current index is the shown track. Any other state clears the
                // progress and shows the play button, for example when another player starts.
                if (playerType == EPISODE_PLAYER_TYPE && playlist != null &&
                        item != null && playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // Enum valueOf throws if state is null or names no PlaybackState constant, so
                    // the service must send an exact constant name as the STATE extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    // The pause button shows only for Playing. Paused, Stopped and Preparing all
                    // show the play button.
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // syncWithService reads duration and position from the prepared service
                        // and, while it plays, schedules seekRunnable, which keeps the seek bar
                        // moving.
                        syncWithService();
                        stopBlinking();
                        // The cache status is preferred, for example STREAMING or DOWNLOADED.
                        // PLAYING is the fallback when the cache service is unbound or reports
                        // NONE.
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // The current time blinks while paused, until a later state calls
                        // stopBlinking.
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the bar and time back to zero but keeps the seek bar's
                        // range.
                        resetProgress();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // While preparing, the buffering message appears only for a downloadable
                        // item with no cached copy, or when the cache service is unbound. A local
                        // or cached file prepares without it.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Playback now runs on the shown track, so updateGoToItem can hide the
                        // go-to-current-track item if it was visible.
                        updateGoToItem();
                    }
                } else {
                    // Reached for any state from another player type or another track. The status
                    // text is left as it is.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                // Positions are applied only to the shown episode's URI. The value goes both to
                // the seek bar and to the cache service's stored progress, so the position can be
                // restored after leaving and returning.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view lazily and fills the seekBar field that the next
                    // line uses.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)) {
                // When a TRACK_CHANGED broadcast carries a different index, the screen follows the
                // service to it. showTrack leaves the screen unchanged if the playlist has no item
                // at that index.
                int newIndex = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
                // This broadcast carries no file, so it is not filtered by URI. The error is shown
                // only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Broadcast receivers in this activity
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Follows the file downloader for the shown URI only: PROGRESS updates the text and bar,
         * while CANCELLED and ERROR hide the bar. DOWNLOADED is in this receiver's filter but has
         * no branch here, so it changes nothing. The cache receiver's DOWNLOADED branch hides the
         * bar instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                // The URI must be non-empty and equal getCurrentUri, which gives an empty string
                // when no track is shown, so a broadcast with no URI never matches.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown. Only the byte count is shown then,
                    // and the bar keeps its last state.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes ints, so both byte counts go through scaleBytes.
                        // Progress and total must use the same conversion for the ratio to hold.
                        int progress = TimeFormatter.scaleBytes(progressBytes);
                        int total = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            // The bar is found on first use and kept in the field. The same lazy
                            // lookup repeats in every branch that hides it.
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides once the scaled progress reaches the scaled total, for
                            // example 5 of 5 units, and is visible below that.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A download's progress can change which of download, cancel and delete should
                    // show. updateDownloadMenuItems invalidates the menu only when a visibility
                    // really changes.
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown through the error_message
                    // format. With no message, the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Broadcast receivers in this activity
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the cache service for the shown URI. Finished downloads hide the bar and may
         * start playback, a deletion shows a notice and then puts back the real status, and status
         * changes relabel the screen. Nearly every branch ends in updateDownloadMenuItems, so the
         * menu follows the cached state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                // LOADED carries a cache file name. Only this activity's file, the one switchCache
                // selects on connect, refreshes the menu.
                if (filename != null && filename.equals(CACHE_FILE_NAME)) {
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: either way a local copy of
                // the current URI now exists.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadMenuItems();

                    // AUTOPLAY is true when the download began as download-and-play: startDownload
                    // with true as its last argument, or the DOWNLOAD intent with AUTOPLAY true. A
                    // true value makes the finished file play at once.
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // An explicit intent to the audio service. TRACK_INDEX and PLAYER_TYPE,
                        // added below, tell the service which item of its playlist to play and tag
                        // the playback as this activity's.
                        Intent playIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
                                getApplicationContext(),
                                AudioService.class);
                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        if (uri != null && audioCacheService != null && playlist != null) {
                            // -1 stands for "no position known", which is the case when the audio
                            // service is not bound or not on this file. Then only the status is
                            // written and the stored progress is kept. Playback starts there.
                            int progress = -1;
                            // Only a service that is on this very file gives a position worth
                            // storing alongside the new status.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setStatusAndProgress(uri, progress,
                                        CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            }
                            // SEEK_TO is read back from the cache after the write above, so
                            // playback resumes at the stored or just-saved position. Without a
                            // bound cache service or a playlist, no SEEK_TO is added.
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", audioCacheService.getProgress(uri));
                        }

                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", EPISODE_PLAYER_TYPE);
                        // startAudioService also binds when not yet connected, so the activity
                        // attaches to the service it has just started.
                        startAudioService(playIntent);
                    } else {
                        // Without autoplay, the status becomes DOWNLOADED and the same progress
                        // rule as above applies, but nothing starts playing.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (uri != null && audioCacheService != null && playlist != null) {
                            int progress = -1;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setStatusAndProgress(uri, progress,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted notice stays for 4500 ms. Then the runnable puts back the
                    // playback status, or the cache status when nothing is playing or paused, and
                    // refreshes the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable reads the service fields when it runs, not when it
                                // was posted. If onStop has unbound the services by then, it falls
                                // to the cache branch or does only the menu refresh.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears right away, alongside the delayed status restore.
                    Toast toast = Toast.makeText(Podcast24211_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A cancelled cache download only relabels the status here. The download bar
                    // is hidden by the downloader's own CANCELLED broadcast.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATUS");
                    if (status != null) {
                        // valueOf throws on a name that is not a CacheStatus constant. The check
                        // above skips a null status.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reads the playMode field at click time, so the preference loaded in onStart applies to
     * clicks after it.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playItem(playMode);
        }
    }

    /**
     * Does something only when the shown episode is the service's current track; see
     * pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // Constants
    private static final String CACHE_FILE_NAME = "Podcast24211_cache.dat";
    /**
     * Shown for a zero or unknown position, and for an unknown duration.
     */
    private static final String TIME_EMPTY = "0:00";

    // Player type sent to the audio service by this activity
    private static final int EPISODE_PLAYER_TYPE = 2;

    // Context menu item ids
    private static final int CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_ID_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_ID_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_ID_GO_TO_BEGINNING = 18;
    private static final int CONTEXT_MENU_ITEM_ID_DELETE = 19;

    // Private member variables
    private boolean showShare = true;
    /**
     * Stays -1 until onCreate looks it up. It is used only to build a name in showTrack.
     */
    int podcastId = -1;

    private AudioService audioService;
    /**
     * serviceConnected is set when the binder arrives. serviceBindRequested marks a bind in
     * progress, so onStart and startAudioService don't bind twice. onStop unbinds if either flag
     * is set and then clears both.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * The same pair of flags for the cache service's connection.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    /**
     * A non-null field means the receiver is registered. onStop unregisters each one and nulls it,
     * so the next onStart creates and registers a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * On connect this may be replaced by the audio service's own playlist object. Activity and
     * service then share one instance, including its current index and state.
     */
    private Playlist playlist;
    /**
     * -1 until a track is shown. showTrack changes it only for an index that has an item. onCreate
     * may also set it from saved state.
     */
    private int trackIndex = -1;

    /**
     * Created together with the activity on the main thread, so the runnables posted to it run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until then, so every
     * update method checks them for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * These view fields are looked up lazily. onStop clears statusText and seekBar, so both are
     * found again after a restart.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * The blinker flips this on each tick. Its value decides whether the next tick shows or hides
     * the current time.
     */
    private boolean blinkVisible;

    /**
     * Default tint until applyColors replaces it with the theme's contrasting color or with the
     * toolbar title color.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Static, so one value is shared by all instances. It gates all three download items in the
     * options menu, and the two download entries in the context menu.
     */
    private static boolean downloadsAllowed = true;

    /**
     * The last vibrant swatch received. It is set only when a swatch arrives and is used as the
     * background of the controls and the header.
     */
    private int swatchColor;

    // Listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Helper objects
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Gets the service from the binder's serviceRef, which may give null. It then reconciles
        // playlists: the service's playlist is adopted when it is the same one. This activity's
        // playlist replaces it only when the service is idle. When the activity has no playlist
        // yet, it takes the service's playlist if that belongs to this activity.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceConnected = true;

                // The UI is synced before the playlists are reconciled, so it reflects the
                // service's state as it was on connect.
                syncWithService();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same playlist: the service's object is adopted, so its current index and
                        // state are read here from then on.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else {
                            // A different playlist replaces the service's only when the service is
                            // not preparing, playing or paused, so playback from another screen is
                            // not cut off.
                            if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                                    (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                                    (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = EPISODE_PLAYER_TYPE;
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so this activity's playlist
                        // and player type become the service's.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = EPISODE_PLAYER_TYPE;
                    }

                    // Rebuilds the options menu, so onPrepareOptionsMenu sees the newly bound
                    // service and the go-to item can appear.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on exactly this episode, the current time starts
                    // blinking, as it would after a Paused broadcast.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null &&
                                item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // With no playlist here yet, the service's playlist is taken only if it was
                    // set by this player type and its owner matches this class, either by full
                    // class name or by containing the owner name. Its current track is then shown.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == EPISODE_PLAYER_TYPE) {
                        String className = Podcast24211_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to this activity's cache file before any status or
            // progress is read from it.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            if (audioCacheService != null) {
                audioCacheService.switchCache(CACHE_FILE_NAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean active = playlist.isSameAs(servicePlaylist);
                            // If the audio service is already on this track, syncWithService
                            // supplies the live position. The cached position is restored only
                            // otherwise.
                            boolean current = active &&
                                    audioService.currentTrackIndex == trackIndex;
                            if (!current) {
                                restoreCachedProgress(item.uri);
                            }
                        } else {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    // Runs once the cache is bound and a playlist exists, since every download
                    // item's visibility depends on cache status.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Finds the seek bar once and keeps it. Returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for uri, or backupStatus when the service is unbound or
     * reports NONE. For example, a stream with no cache entry gives the PLAYING passed in as
     * backup, while a downloaded file gives its own cache status.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus backupStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = backupStatus;
        }
        return status;
    }

    /**
     * -1 means no explicit color. The tint then becomes the color contrasting with the theme's
     * toolbar color, or keeps its old value if the theme has no toolbar_theme. Any other value is
     * used as it is. The tint then goes to the play and pause icons through SRC_IN and to five
     * text views.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(Podcast24211_Episode.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int toolbarColor = ThemeUtils.getThemeColor(Podcast24211_Episode.this, toolbarThemeId);
                iconTint = ThemeUtils.getContrastingColor(toolbarColor);
            }
        } else {
            iconTint = color;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconTint);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(iconTint);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(iconTint);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(iconTint);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(iconTint);
        }
    }

    /**
     * startService delivers the intent to the service. A bind with the same intent follows only
     * when not yet connected; otherwise the UI is synced at once. The flag is set before
     * bindService, so onStop unbinds even if the connection has not arrived yet.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    // Loads the options and actions menus
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so that later code can change their visibility without a Menu reference. Any of
        // them is null if the menu resource lacks that id.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When showShare is set, share becomes a toolbar action with a share icon. Otherwise the
        // item is removed from the menu.
        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Respond to menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Rewind works only when the service holds this playlist. It seeks to 0 and stores 0
            // for the playlist's current item, which may differ from the shown track. The seek bar
            // is reset only when the shown track is the current one.
            case R.id.rewind: {
                                  if (isPlaylistActive()) {
                                      // Set seek to 0
                                      audioService.seekTo(0);

                                      // Update cache
                                      if (audioCacheService != null && playlist != null) {
                                          AudioItem currentItem = playlist.getCurrentItem();
                                          if (currentItem != null) {
                                              audioCacheService.setProgress(currentItem.uri, 0);
                                          }
                                      }

                                      if (getSeekBar() != null && isCurrentTrack()) {
                                          seekBar.setProgress(0);
                                          setCurrentTimeText(TIME_EMPTY);
                                      }
                                  }
                                  return true;
                              }

            // Stop is sent as a STOP intent, and only when this playlist is the service's.
            case R.id.stop: {
                                if (isPlaylistActive()) {
                                    Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null,
                                            getApplicationContext(),
                                            AudioService.class);
                                    startService(intent);
                                }
                                return true;
                            }

            // With the cache bound, the download starts directly without autoplay. Otherwise an
            // explicit DOWNLOAD intent starts the cache service with the URI and AUTOPLAY false.
            case R.id.download: {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(getCurrentUri(), false, false);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentUri());
                                        intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return true;
                                }

            // Cancel needs the bound cache service. When it is unbound, the item does nothing.
            case R.id.cancel_download: {
                                           if (audioCacheService != null) {
                                               audioCacheService.cancelDownload(getCurrentUri());
                                           }
                                           return true;
                                       }

            // Delete works like download: a direct call when the cache is bound, a DELETE intent
            // otherwise. The DELETED broadcast then drives the UI.
            case R.id.delete: {
                                  if (audioCacheService != null) {
                                      audioCacheService.deleteCachedFile(getCurrentUri());
                                  } else {
                                      Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null,
                                              getApplicationContext(), AudioCacheService.class);
                                      intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentUri());
                                      startService(intent);
                                  }
                                  return true;
                              }

            // Jumps to the playlist's current index. -1 means there is no current track, and a
            // toast says so.
            case R.id.goto_current_track: {
                                              if (playlist != null) {
                                                  int currentTrack = playlist.getCurrentIndex();
                                                  if (currentTrack != -1) {
                                                      showTrack(currentTrack);
                                                  } else {
                                                      Toast toast = Toast.makeText(Podcast24211_Episode.this,
                                                              R.string.no_current_track,
                                                              Toast.LENGTH_LONG);
                                                      toast.show();
                                                  }
                                              } else {
                                                  Toast toast = Toast.makeText(Podcast24211_Episode.this,
                                                          R.string.error_no_playlist, Toast.LENGTH_LONG);
                                                  toast.show();
                                              }
                                              return true;
                                          }

            case R.id.share: {
                                 // Builds "title (artist, album, date) uri" from whichever parts
                                 // are present. For example, title "Ep 5", artist "A", no album
                                 // and a parseable date give "Ep 5 (A, formatted date) uri". An
                                 // unparseable date adds nothing. With no playlist, the activity
                                 // title is shared without a URI.
                                 String title = "";
                                 String activityTitle = getTitle().toString();
                                 if (playlist != null) {
                                     AudioItem currentItem = playlist.getItem(trackIndex);

                                     if (currentItem != null) {
                                         // Start a share activity
                                         String trackTitle = currentItem.title;
                                         String artist = currentItem.artist;
                                         String album = currentItem.album;
                                         String pubDate = currentItem.date;
                                         boolean hasArtist = (artist != null && artist.length() > 0);
                                         boolean hasAlbum = (album != null && album.length() > 0);
                                         boolean hasDate = (pubDate != null && pubDate.length() > 0);

                                         if (hasArtist || hasAlbum || hasDate) {
                                             trackTitle += " (";
                                             if (hasArtist) {
                                                 trackTitle += artist;
                                                 if (hasAlbum) {
                                                     trackTitle += ", " + album;
                                                 }
                                                 if (hasDate) {
                                                     Date parsedDate = DateParser.parse(pubDate);
                                                     if (parsedDate != null) {
                                                         trackTitle += ", " + DateUtils.formatDateTime(Podcast24211_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                     }
                                                 }
                                             } else if (hasAlbum) {
                                                 trackTitle += album;
                                                 if (hasDate) {
                                                     Date parsedDate = DateParser.parse(pubDate);
                                                     if (parsedDate != null) {
                                                         trackTitle += ", " + DateUtils.formatDateTime(Podcast24211_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                     }
                                                 }
                                             } else if (hasDate) {
                                                 Date parsedDate = DateParser.parse(pubDate);
                                                 if (parsedDate != null) {
                                                     trackTitle += DateUtils.formatDateTime(Podcast24211_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                 }
                                             }

                                             trackTitle += ")";
                                         }
                                         trackTitle += " ";
                                         title = trackTitle + currentItem.uri;
                                     }
                                 } else {
                                     title = activityTitle;
                                 }
                                 // A plain-text ACTION_SEND intent lets the user pick any app that
                                 // accepts shared text, with the result put into the listening_to
                                 // format.
                                 Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                 shareIntent.setType("text/plain");
                                 shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                                 startActivity(shareIntent);
                                 return true;
                             }

            case R.id.preferences: {
                                       Intent intent = new Intent(this, PodcastPreferences.class);
                                       startActivity(intent);
                                       return true;
                                   }

            default:
                                   break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Prepare the Options menu for display
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows when the service holds this playlist and its current index is
        // neither -1 nor the shown track.
        if (goToTrackItem != null) {
            if (playlist != null &&
                    audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean active = playlist.isSameAs(servicePlaylist);
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(active && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // The download items need downloads allowed, a bound cache service and a playlist.
        // Otherwise all three are hidden.
        if (downloadsAllowed && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            // streamable is the item's isDownloadable(), and canDownload adds that no cached copy
            // exists. Download shows if the cache status also allows a new download, cancel shows
            // while queued or downloading, and delete shows once a copy exists.
            boolean streamable = (item != null) && item.isDownloadable();
            boolean canDownload = streamable &&
                    !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(streamable && audioCacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // Constructs the context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built each time a registered view (play, pause or the button area) is long-pressed.
        // Items are added only when the cache service is bound and a playlist is loaded.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            // Set the menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean streamable = (item != null) && item.isDownloadable();
                boolean canDownload = streamable &&
                        !audioCacheService.isCached(getCurrentUri());

                // With no cached copy, the menu offers download choices, cancel, stream, pause and
                // stop as the state allows. With a cached copy, it offers play, pause and stop
                // instead.
                if (canDownload) {
                    if (downloadsAllowed) {
                        if (isDownloadable(getCurrentUri())) {
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY,
                                    R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DOWNLOAD,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String uri = getCurrentUri();
                    boolean streamAllowed = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // Streaming is offered only when the cache status shows the file is not
                        // already streaming, downloading, downloaded, playing or paused. For
                        // example, NONE or QUEUED allow it.
                        streamAllowed = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED;
                    }
                    if (streamAllowed) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STREAM,
                                R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack is false whenever the service is unbound, so the && keeps
                    // audioService.isPlaying() from being called then.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PAUSE,
                                R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STOP,
                                R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PLAY,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PAUSE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrack() &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_STOP,
                                    R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Here the service is unbound, so isCurrentTrack is false, Play is added,
                        // and isPlaying() is never evaluated.
                        if (!isCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, CONTEXT_MENU_ITEM_ID_PLAY,
                                    R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only when the seek bar holds a position above 0. The field is
                // read directly, so it must have been looked up since the last onStop.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_ID_GO_TO_BEGINNING,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears whenever a cached copy exists, whichever branch ran above.
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_ID_DELETE,
                            R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case CONTEXT_MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
                {
                    if (audioCacheService != null) {
                        // Download-and-play passes true as the last argument, or AUTOPLAY true in
                        // the intent. The cache receiver's DOWNLOADED branch starts playback when
                        // its broadcast carries AUTOPLAY true.
                        audioCacheService.startDownload(getCurrentUri(), false, true);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_DOWNLOAD:
                {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentUri(), false, false);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD:
                {
                    if (audioCacheService != null) {
                        audioCacheService.cancelDownload(getCurrentUri());
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_STREAM:
                {
                    // Always streams, whatever the preferred play mode.
                    playItem(PlayMode.STREAM);
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_PLAY:
                {
                    playItem(this.playMode);
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_PAUSE:
                {
                    // The current track is checked here, and again inside pausePlayback.
                    if (isCurrentTrack()) {
                        pausePlayback();
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_STOP:
                {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null,
                                getApplicationContext(),
                                AudioService.class);
                        startService(intent);
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_GO_TO_BEGINNING:
                {
                    // The same steps as the rewind options item: seek and store 0, and reset the
                    // bar only for the shown current track.
                    if (isPlaylistActive()) {
                        // Set seek to 0
                        audioService.seekTo(0);

                        // Update cache
                        if (audioCacheService != null && playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }

                        if (getSeekBar() != null && isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText(TIME_EMPTY);
                        }
                    }
                    return true;
                }

            case CONTEXT_MENU_ITEM_ID_DELETE:
                {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(getCurrentUri());
                    } else {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentUri());
                        startService(intent);
                    }
                    return true;
                }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Adds an item only if its id is not yet in the menu, so repeated calls for one id leave a
     * single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * True when the cache service is bound and the status is anything but QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example, NONE, CANCELLED or ERROR allow a new download. False
     * when the cache service is unbound.
     */
    private boolean isDownloadable(String uri) {
        boolean isDownloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            if (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING) {
                isDownloadable = true;
            }
        }
        return isDownloadable;
    }

    /**
     * True when the service is bound and holds this activity's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlaylistActive: the service's current index must also equal the shown
     * trackIndex.
     */
    private boolean isCurrentTrack() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Rejects null and empty input, so the empty URI that getCurrentUri gives with no track shown
     * never matches.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * Used for the cancel entries: true only for QUEUED or DOWNLOADING, and false when the cache
     * service is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            queuedOrDownloading = status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return queuedOrDownloading;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Sets up the player controls
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24211_activity_title);

        // Set UI listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Registering these views makes a long press on them call onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Save podcast id to a field
        if (this.podcastId == -1) {
            // Looked up once. The -1 check keeps an id that is already set.
            this.podcastId = AppRegistry.getActivityIndex(this, "net.mivorio.dev459376.app646883.Podcast24211");
        }

        if (savedInstanceState != null) {
            // Restore track index
            trackIndex = savedInstanceState.getInt("Track");

            // A restored index stays in trackIndex even while the playlist is not loaded. onStart
            // shows it once the playlist is available.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Shows the intent's track only if a playlist is already set and no index was restored.
        // onStart handles the same intent when the playlist is loaded there.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24211_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }

        // Show ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up to control music volume specifically
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up theme colors
        applyColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // -1 means no swatch, so the backgrounds stay as they are. The icons and texts are still
        // tinted with titleTextColor, where -1 again falls back to the theme's contrasting color.
        if (vibrantColor != -1) {
            swatchColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }
        applyColors(titleTextColor);
    }


    // Saves the track index
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track" and read back in onCreate, so a recreated activity shows the same
        // episode.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Switches to the playlist and track from the new intent
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, as in onStart, see this intent. A null playlist
        // from the manager keeps the current one. A missing TRACK_INDEX reads as -1 and leaves the
        // shown track unchanged.
        if (intent != null) {
            this.setIntent(intent);

            // Load the playlist (transferred via PlaylistManager)
            Playlist playlist = Podcast24211_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                // Now touch the UI to show the new track
                showTrack(track);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The position to start playing from is the seek bar's progress: a live, restored or dragged
     * position. It is 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    // Pauses the playback
    private void pausePlayback() {
        // The cache status is set to PAUSED before the PAUSE intent goes out, so the stored status
        // matches even before the service broadcasts its new state.
        if (audioService != null && playlist != null) {
            boolean active = playlist.isSameAs(audioService.getPlaylist());
            boolean current = active &&
                    audioService.currentTrackIndex == trackIndex;
            if (active && current) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PAUSE", null,
                        getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    // Starts playing the selected item
    private void playItem(PlayMode playMode) {
        // Needs a playlist and a valid trackIndex. When the service is bound, it first gets this
        // playlist, the player type and cache use, so the TRACK_INDEX in the PLAY intent refers to
        // this list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = EPISODE_PLAYER_TYPE;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets play directly from the seek bar position, with no cache
                // checks. The position is still stored in the cache when the cache service is
                // bound.
                if (item.isLocal() || item.isAsset()) {
                    // Play the item directly
                    Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
                            getApplicationContext(),
                            AudioService.class);

                    intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE",
                            EPISODE_PLAYER_TYPE);

                    int seekToPosition = getSeekPosition();

                    intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekToPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekToPosition);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!item.type.isLiveStream() && item.isDownloadable()) {
                    // Play the file
                    if (audioCacheService != null) {
                        // Remote items that are not live streams go through the cache. A cached
                        // copy plays from disk; otherwise playMode chooses streaming or
                        // download-then-play.
                        boolean playFromCache = audioCacheService.isCached(item.uri);
                        if (playFromCache) {
                            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);

                            intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE",
                                    EPISODE_PLAYER_TYPE);

                            int seekToPosition = getSeekPosition();

                            intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setProgress(item.uri, seekToPosition);

                            // If the service is already streaming this file, the status stays
                            // STREAMING even though a cached copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheStatus.PLAYING);
                            }
                            startAudioService(intent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                // Stream the file
                                Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);

                                intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE",
                                        EPISODE_PLAYER_TYPE);

                                int seekToPosition = getSeekPosition();

                                intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekToPosition);
                                audioCacheService.setProgress(item.uri, seekToPosition);

                                // If the service is already playing this file from its cached
                                // copy, PLAYING is shown instead of STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioService(intent);
                            } else if (isDownloadable(item.uri)) {
                                // Download the file
                                String uri = item.uri;
                                // The current position is stored first so the autoplay after the
                                // download resumes there. The download then starts with autoplay
                                // true. A false return from startDownload, or no external storage,
                                // shows a toast instead.
                                if (uri != null && uri.length() > 0) {
                                    boolean okToDownload = false;
                                    if (CacheSettings.isExternalStorageAvailable()) {
                                        okToDownload = true;
                                    }
                                    if (okToDownload) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        boolean started =
                                                audioCacheService.startDownload(uri, false, true);
                                        if (!started) {
                                            Toast toast = Toast.makeText(Podcast24211_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(Podcast24211_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Both the stream path and the download path above need the cache service,
                        // so with it unbound a remote item only gets this toast.
                        Toast toast = Toast.makeText(Podcast24211_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    }

    private String getCurrentUri() {
        // Returns "" when there is no playlist or no item at trackIndex (-1 before any track is
        // shown).
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Only positive progress is applied. A stored 0 or a missing entry leaves the seek bar and
     * time text as they are.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Sets the cache service's label with no fallback. See setStatusText for the statuses that
     * blank the text.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    // Displays the selected track in the UI
    private void showTrack(int track) {
        // Does nothing for an index with no item. Otherwise it sets trackIndex, fills title,
        // position in the list, date, description and artist, restores status and progress from
        // the cache, and then applies the audio service's playback state as the STATE_CHANGED
        // handler does.
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;

                // Get member variables necessary to set text
                String title = item.title;
                String description = item.description;
                String pubDate = item.date;
                String date = "";
                if (pubDate != null && pubDate.length() > 0) {
                    Date parsedDate = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // The date is shown relative to now in minute steps, with abbreviations. A
                        // date that does not parse is shown as the raw string.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE
                                        | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    } else {
                        date = pubDate;
                    }
                }
                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }
                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The zero-based index is shown one-based. For example, index 2 in a 10-item
                    // playlist gives x_of_y with 3 and 10.
                    String trackLine = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (text != null) {
                        text.setText(trackLine);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // A null description shows no_description. An empty one is set as empty text.
                    if (description != null) {
                        text.setText(description);
                    } else {
                        text.setText(getString(R.string.no_description));
                    }
                }

                TextView label = (TextView) findViewById(R.id.artist_heading);
                View rule = findViewById(R.id.artist_line);
                // A null artist counts as empty, which hides the heading, rule and text together.
                String itemArtist = (item.artist != null) ? item.artist : "";
                text = (TextView) findViewById(R.id.artist_text);
                if (itemArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(itemArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                restoreCachedProgress(item.uri);

                // item.duration is multiplied by 1000 for the seek bar range, so 90 gives 90000.
                // The total time comes from formatDuration of the unscaled value. A duration of 0
                // or less leaves both unchanged, and syncWithService later sets the range from the
                // service's getDuration.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGoToItem();
                updateDownloadMenuItems();

                // The same state handling as the STATE_CHANGED branch, driven by the service's
                // overall state. Only syncWithService checks here that the service is on this
                // track before it moves the seek bar.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);

                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() &&
                                    ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String screenName = "Podcast (" + AppRegistry.getPodcastName(this, podcastId) + ")";
            }
        }
    }

    // Starts the blinking
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops the blinking
    private void stopBlinking() {
        // Acts only once the time view has been looked up. Forcing it visible stops the blinking
        // from leaving it hidden after an "off" tick.
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the visibility of the current time text to make it blink
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        // Each run flips visibility. With blinkVisible false, for example, the text hides and
        // blinkVisible turns true, so the next run shows it.
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Resets the seek bar and the current time
    private void resetProgress() {
        // Zeroes the bar and shows TIME_EMPTY. The bar's max is not touched, so the range and the
        // total time stay the same.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(TIME_EMPTY);
    }

    // Synchronizes the UI with the service
    private void syncWithService() {
        // Finds the seek bar again on each call. When the service has this track prepared, the bar
        // and both times come from the service; otherwise the cached position is shown. A new
        // change listener is attached on every call and replaces the previous one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean active = (playlist != null && playlist.isSameAs(servicePlaylist));
            boolean playing = active &&
                    audioService.currentTrackIndex == trackIndex;
            // isPrepared, together with the same playlist and index, means the service's duration
            // and position describe this very track.
            if (audioService.isPrepared() && playing) {
                // The service has this track loaded, so update the UI
                seekBar.setMax(audioService.getDuration());

                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(TIME_EMPTY);
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText(TIME_EMPTY);
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second update loop in seekRunnable, which reposts itself
                    // for as long as the service plays.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            } else {
                // Restore the cached position of the track
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(TIME_EMPTY);
                    }
                } else {
                    // With no cache service or no item, the bar goes to 0 but the time text keeps
                    // its old value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The service seeks only if it is on this track,
                    // but the time text and cached progress change either way, so a drag on a
                    // track that is not playing sets where it will start.
                    if (fromUser && audioService != null) {
                        // Seek to the desired position
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean active = (playlist != null && playlist.isSameAs(servicePlaylist));
                        boolean playing = active &&
                                audioService.currentTrackIndex == trackIndex;
                        if (playing) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Make no changes
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Make no changes
                }
            });

            // The pause button shows only if the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Applies the same download rules as onPrepareOptionsMenu but changes only the items whose
     * visibility differs, counting the changes. The menu is invalidated only when at least one
     * changed, so repeated progress broadcasts don't rebuild it each time.
     */
    private void updateDownloadMenuItems() {
        int visibilityChanged = 0;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean streamable = (item != null) && item.isDownloadable();
            boolean canDownload = streamable &&
                    !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean visible;

                visible = downloadItem.isVisible();
                boolean visibleAtEnd = canDownload && isDownloadable(uri);
                if (visible != visibleAtEnd) {
                    downloadItem.setVisible(visibleAtEnd);
                    visibilityChanged++;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel shows only for DOWNLOADING, while onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean visibleAtEnd = canDownload && audioCacheService != null &&
                        audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != visibleAtEnd) {
                    cancelDownloadItem.setVisible(visibleAtEnd);
                    visibilityChanged++;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete needs a cached copy of a downloadable item. It is independent of
                // canDownload, which is false once a copy exists.
                boolean visibleAtEnd = streamable && audioCacheService.isCached(getCurrentUri());
                if (visible != visibleAtEnd) {
                    deleteItem.setVisible(visibleAtEnd);
                    visibilityChanged++;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged++;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged++;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged++;
            }
        }

        if (visibilityChanged > 0) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the service holds this playlist, a track is shown and the playlist's current
     * index is a different track. The menu is invalidated only when the visibility changes.
     */
    private void updateGoToItem() {
        if (goToTrackItem != null) {
            int visibilityChanged = 0;
            boolean visible = goToTrackItem.isVisible();
            boolean visibleAtEnd = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (visible != visibleAtEnd) {
                goToTrackItem.setVisible(visibleAtEnd);
                visibilityChanged++;
            }
            if (visibilityChanged > 0) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Playing shows pause and hides play, and swaps the button area's click listener to match. For
     * example, a tap on the area while playing pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text. Any other status shows its label from getLabel.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED &&
                    status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    // Updates the seek bar position while the current track plays
    private Runnable seekRunnable = new Runnable() {
        // Runs through the seek bar's postDelayed. It moves the bar only for this track and
        // reposts itself every 1000 ms while the service plays, so pausing or stopping ends the
        // loop after one more tick.
        @Override
        public void run() {
            // onStop nulls seekBar and audioService, which also ends the loop on its next tick.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));
                boolean currentTrackActive = playlistActive &&
                        audioService.currentTrackIndex == trackIndex;
                if (currentTrackActive) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(TIME_EMPTY);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Loads the playlist if missing, shows the restored or requested track, reads the play
        // mode preference, then binds both services and registers the receivers. Binding completes
        // later, so the final syncWithService does nothing while no audio service is bound, and
        // onServiceConnected syncs again.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24211_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast24211_PlaylistManager.getLoadedPlaylist();
        }

        // Show the current track
        if (playlist != null) {
            // A trackIndex from saved state or an earlier start takes precedence over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                // Show the restored track
                showTrack(trackIndex);
            } else {
                // Show the track indicated in the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the START action and this player type. The flag keeps a pending
        // bind from being repeated by startAudioService.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            bindIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE",
                    EPISODE_PLAYER_TYPE);
            bindService(bindIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            // The DEFAULT category is added to each filter. Broadcasts with no categories still
            // match, since a filter only has to contain the categories the intent carries.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache to CACHE_FILE_NAME, through the bound service or a SAVE_CACHE intent,
        // before the connection is dropped.
        if (audioCacheService != null) {
            audioCacheService.saveCache(CACHE_FILE_NAME);
        } else {
            Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.FILENAME", CACHE_FILE_NAME);
            startService(intent);
        }

        // Unbinds if connected or if a bind is pending, then clears the flags and the field, so
        // the next onStart binds again and no callback reaches a stale service.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are dropped, so the lazy getters find them again after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Static helper shared by all instances, used by isParentReachable.
     */
    private static ParentChecker parentHelper = new ParentChecker();
}
