/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download and delete it, using an audio playback service and an audio cache service. onStart
 * loads the playlist from Podcast24212_PlaylistManager, binds both services, registers three
 * broadcast receivers and calls showTrack, which fills the header views and sets trackIndex;
 * onStop saves the cache and undoes every binding and registration. A play request goes through
 * playCurrentTrack, which plays a cached copy, streams, or asks the cache to download with
 * autoplay, so that the cache's DOWNLOADED broadcast starts playback later. The fields playlist,
 * trackIndex, audioService and audioCache are shared by all handlers, and the two service fields
 * stay null until their connections report in, so most steps check them first. The services answer
 * through broadcasts that are matched against getCurrentFile before they touch the status text,
 * seek bar, buttons or menus.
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
import android.os.Build;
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

public class Podcast24212_Episode extends MivorioActivity {

    /**
     * Static, so one value gates the download entries in both menus for every instance of this
     * activity; while it is false, onPrepareOptionsMenu hides the download, cancel and delete
     * items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate looks the index up with AppRegistry; showTrack passes it to
     * AppRegistry.getPodcastName.
     */
    int podcastId = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * cacheServiceBound turns true only in onServiceConnected, while cacheServiceStarted is set as
     * soon as bindService is requested; onStart checks both so a bind still in flight is not
     * requested twice, and onStop unbinds when either is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    private boolean blinkVisible;
    private TextView currentTimeText;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Index of the episode on screen, -1 when none; showTrack sets it only for an index the
     * playlist returns an item for, and it is saved under the "Track" key so a recreated activity
     * returns to the same episode.
     */
    private int trackIndex = -1;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean showShareItem = true;
    private ImageButton pauseButton;
    private TextView statusText;
    private int toolbarSwatchColor;
    /**
     * Decides what play does for an uncached downloadable episode; onStart reloads it from the
     * preferences on every start, so a change made on the preferences screen applies when the user
     * comes back.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The no-argument constructor ties it to the looper of the constructing thread, the main
     * thread for an activity, so the delayed status restore after a delete runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Colour for the play and pause icons and the header texts; applyToolbarColor overwrites it
     * with either a contrasting theme colour or the toolbar title colour.
     */
    private int toolbarColor = 0xdfffffff;
    private View controlsView;
    /**
     * Kept as single instances so updatePlayPauseButtons can point the controls container at one
     * or the other, depending on whether playback is running.
     */
    private Podcast24212_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast24212_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Same split as the cache flags: audioBound turns true only once the service connects,
     * audioStarted as soon as a bind is requested in onStart or startPlayback.
     */
    private boolean audioBound;
    private boolean audioStarted;

    /**
     * Every branch returns after handling its action, and all of them except LOADED act only when
     * the broadcast names the episode currently shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // LOADED concerns a whole cache file, so it is matched against the cache name this
            // activity passes to switchCache and saveCache rather than against an episode; the
            // menu items then follow the freshly loaded states.
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                if ((cacheName != null) && (cacheName.equals("Podcast24212_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                // The length check matters because getCurrentFile returns an empty string when no
                // episode is shown, and an empty extra would otherwise match it.
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // The progress bar is looked up lazily here and in FileDownloaderReceiver
                    // because a broadcast can arrive before any other code has fetched it.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                    // The DOWNLOAD intents sent by the download-and-play entry carry AUTOPLAY
                    // true; a missing extra counts as false, which leaves the file downloaded but
                    // not played.
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent(
                                "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        // The status reads PLAYING before the PLAY intent goes out, so the text is
                        // already right when the service starts.
                        updateStatusState(CacheItem.CacheStatus.PLAYING);
                        if ((fromUri != null) && (audioCache != null) && (playlist != null)) {
                            // A position of -1 means the service is not on this track, so only the
                            // status is stored and the saved progress is kept. Otherwise the
                            // service's position is saved along with the status. Playback resumes
                            // at the saved progress.
                            int seekPosition = -1;
                            if (isCurrentTrackActive()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCache.setStatusAndProgress(fromUri, seekPosition, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                            // SEEK_TO is read back from the cache after the write above, so it
                            // holds the live position when this track was active, and otherwise
                            // the resume point stored earlier, for example 0 after a rewind.
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", audioCache.getProgress(fromUri));
                        }
                        // TRACK_INDEX and player type 2 match the extras playCurrentTrack puts on
                        // its PLAY intents; startPlayback binds the service if needed so the UI
                        // refreshes when it connects.
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        startPlayback(playIntent);
                    } else {
                        // Without autoplay the position is saved the same way, but only DOWNLOADED
                        // is recorded and no PLAY intent is sent.
                        updateStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        if ((fromUri != null) && (audioCache != null) && (playlist != null)) {
                            int seekPosition = -1;
                            if (isCurrentTrackActive()) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCache.setStatusAndProgress(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // The deleted message stays for 4500 ms, then the runnable puts back the
                        // real state: PLAYING or PAUSED from a bound service first, otherwise
                        // whatever status the cache records for the current file.
                        uiHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                updateStatusState(CacheItem.CacheStatus.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                updateStatusState(CacheItem.CacheStatus.PAUSED);
                                            } else if (audioCache != null) {
                                                updateStatusState(audioCache.getStatus(getCurrentFile()));
                                            }
                                        } else if (audioCache != null) {
                                            updateStatusState(audioCache.getStatus(getCurrentFile()));
                                        }
                                        updateMenuItems();
                                    }
                                },
                                4500);
                    }
                    Toast.makeText(Podcast24212_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // CANCELLED is not among the statuses isDownloadable rejects, so the following
                    // menu update can show the download item again for an uncached episode.
                    updateStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    // A non-empty message from the cache is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFile()))) {
                    String status = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATUS");
                    if (status != null) {
                        // The extra must hold the exact name of a CacheStatus constant, because
                        // valueOf throws IllegalArgumentException for any other string; a null
                        // extra is skipped by the check above.
                        updateStatusState(CacheItem.CacheStatus.valueOf(status));
                        updateMenuItems();
                    }
                }
                return;
            }

        }
    }

    /**
     * Like the cache receiver, each branch returns after its action and acts only when the
     * broadcast's FROM_URI equals the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    long downloadedBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0);
                    // A total of 0, which is also the default when the extra is absent, gets a
                    // text with the downloaded count only and leaves the progress bar untouched.
                    if (totalBytes > 0) {
                        String progressText = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);
                        // Both counts pass through the same scaleBytes call, so the bar's
                        // progress-to-maximum ratio follows the byte counts, and the bar hides
                        // once scaled progress reaches the scaled maximum.
                        int progress = TimeFormatter.scaleBytes(downloadedBytes);
                        int max = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(((progress < max) ? View.VISIBLE : View.GONE));
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    // Cancellation hides the progress bar, so no partial bar remains once the
                    // download has stopped.
                    updateStatusState(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
                return;
            }

            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile()))) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    // Errors hide the bar the same way; the status text already carries the
                    // message or the ERROR label.
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
                return;
            }

        }
    }

    private final class PlayClickListener implements View.OnClickListener {

        public final void onClick(View v) {
            // Reads the playMode field at click time, so the preference loaded in onStart decides
            // what the button does.
            playCurrentTrack(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        public final void onClick(View v) {
            // pausePlayback acts only when the service is on this playlist and this track, so
            // tapping pause while another episode plays changes nothing.
            pausePlayback();
        }
    }

    /**
     * Adopts or installs a playlist when the audio service connects, so that where possible the
     * activity and the service refer to the same Playlist object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder has to be a ServiceBinder; if its serviceRef yields null, audioBound
            // stays false and nothing else is done.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                // refreshPlaybackUi runs first so the seek bar and buttons show the service's
                // position before the playlist decisions below.
                refreshPlaybackUi();
                if (playlist != null) { // we have been given a playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases follow: an empty service receives this playlist, an equivalent
                    // one replaces this activity's copy, and a different one is replaced only when
                    // the service is not preparing, playing or paused.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // if playback in progress, we don't want to change it
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    // Rebuilding the options menu lets onPrepareOptionsMenu check the
                    // go-to-current-track item against the service that has just connected.
                    supportInvalidateOptionsMenu();
                    // When the service's paused item is the shown track, checked both by index and
                    // by isSameAs on the items, blinking of the current-time text is stopped.
                    if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // see whether the service already holds this activity's playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a playlist of its own, the activity takes over the service's
                    // playlist only when the service's player type is 2 and the playlist names
                    // this class as owner, either by full class name or by ownerName appearing
                    // inside it; it then shows the service's current track.
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityName = getClass().getName();
                            if (activityName.equals(servicePlaylist.ownerClassName) || activityName.contains(servicePlaylist.ownerName)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service's process goes away, not on unbindService, so
            // onStop clears the same fields itself.
            audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // switchCache selects the cache file that LOADED checks and saveCache also name; it
            // runs before the status and progress lookups below so that they refer to that cache.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCache != null) {
                audioCache.switchCache("Podcast24212_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusForFile(item.uri);
                        boolean sameTrack = false;
                        if (audioService != null) {
                            // When the service is already on this track, refreshPlaybackUi shows
                            // its live position, so the stored progress is not written over the
                            // bar.
                            sameTrack = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!sameTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on cache state, so it is recomputed now that the
                    // cache is reachable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };
    /**
     * Switches the current-time text between visible and invisible on each run; BlinkRunner
     * decides when runs happen, and startBlinking and stopBlinking start and stop it.
     */
    private BlinkRunner blinker = new BlinkRunner(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeText != null) {
                        // blinkVisible holds the state to apply on this run and is flipped
                        // afterwards, so consecutive runs alternate.
                        if (blinkVisible) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Copies the service position to the seek bar and the time text, then reposts itself on the
     * seek bar; the chain continues only while the service reports playing and ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean samePlaylist = false;
                    if (playlist != null) {
                        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    }
                    // The bar moves only for this episode; while another track or another playlist
                    // plays, the runnable keeps reposting but leaves the bar alone.
                    if (samePlaylist && (audioService.currentTrackIndex == trackIndex)) {
                        int seekPosition = audioService.getPosition();
                        // A position of 0 or less shows "0:00" instead of being formatted.
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // run this once a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem; any other id goes to
     * the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            // Download and play: with the cache bound the request goes straight to startDownload,
            // otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY true, so the
            // later DOWNLOADED broadcast starts playback.
            case 11: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, true);
                } else {
                    // start the service to handle the request
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                    startService(cacheIntent);
                }
                return true;
            }

            // Same as id 11 but with AUTOPLAY false, so the file is only downloaded.
            case 12: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, false);
                } else {
                    // start the service to handle the request
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }

            // Cancelling needs the bound cache; without it the request is dropped.
            case 13: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Stream passes STREAM regardless of the preference, so an uncached episode plays from
            // its remote address instead of being downloaded first.
            case 14: {
                playCurrentTrack(PlayMode.STREAM);
                return true;
            }

            // Play follows the preferred mode, which may mean downloading first when the episode
            // is not cached.
            case 15: {
                playCurrentTrack(playMode);
                return true;
            }

            // Pause is sent only when the service is on this exact track.
            case 16: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }

            // Stop is sent whenever the service holds this playlist, even while it plays a
            // different track of it.
            case 17: {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(audioIntent);
                }

                return true;
            }

            // Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
            // current item; the shown seek bar is reset only when that item is the track on
            // screen.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCache.setProgress(item.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null)) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }

            // Delete goes through the bound cache or, if the cache is not bound, through a DELETE
            // intent to the cache service; the DELETED broadcast then updates status and menus.
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    // start the service to handle the request
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }

                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the play and pause buttons and the controls container; each is also registered so a
     * long press opens the context menu.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24212_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        // The index looked up here is what showTrack later hands to AppRegistry.getPodcastName.
        if (podcastId == -1) {
            podcastId = AppRegistry.getActivityIndex(this, "net.mivorio.dev459376.app646883.Podcast24212");
        }
        // The restored track index is what onStart passes to showTrack once it has loaded the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24212_PlaylistManager.getPlaylist();
                showTrack(requestedIndex);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarColor to use a contrasting colour from the toolbar theme until
        // onToolbarSwatchReady supplies a title colour.
        applyToolbarColor(-1);
    }

    /**
     * Context menu for the playback controls; entries are added only when both the cache and the
     * playlist are present, and the set depends on whether the episode still needs downloading.
     */
    public void onCreateContextMenu(
            ContextMenu contextMenu,
            View view,
            ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCache != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                // First branch: no item, an item that cannot be downloaded, or a cached file, so
                // only play, pause and stop apply; second branch: a downloadable uncached episode
                // also gets download, cancel and stream entries.
                if ((item == null) || (!item.isDownloadable()) || (audioCache.isCached(getCurrentFile()))) {
                    if (audioService != null) {
                        // Play appears unless this track is playing, pause only while it plays,
                        // and stop while it plays or is paused.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying())) {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        if ((isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))) {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Download entries need the static switch on and a cache status that is not
                    // already queued, downloading, downloaded or playing.
                    if (downloadEnabled) {
                        if (isDownloadable(getCurrentFile())) {
                            addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    String filename = getCurrentFile();
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(filename);
                        // Streaming is offered only when the cache status is none of streaming,
                        // downloading, downloaded, playing or paused; for example QUEUED,
                        // CANCELLED, ERROR or NONE allow it.
                        canStream = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED);
                    }
                    if (canStream) {
                        addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying())) {
                        addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is listed only when the bar shows a position past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is listed whenever a cached copy exists, in either branch.
                if (audioCache.isCached(getCurrentFile())) {
                    addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps the menu items that updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu
     * toggle; those fields stay null until this runs, and the toggling code skips null items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the item is forced into the toolbar with its own icon; otherwise
        // it is removed before the menu is shown.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.preferences: {
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            }

            // Builds "title (artist, album, date) uri" from whichever parts are present, wraps it
            // in the listening_to string and sends it as plain text with ACTION_SEND.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemTitle = item.title;
                        shareText = itemTitle;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        // Null and empty parts count as missing; with title "Ep 1", album "Show"
                        // and no artist or date the text becomes "Ep 1 (Show) " followed by the
                        // uri.
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasDate) {
                                    // A date DateParser cannot read is left out of the shared text
                                    // rather than shown raw.
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareText += ", " + formattedDate;
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        shareText += ", " + formattedDate;
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    String formattedDate = DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    shareText += formattedDate;
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += item.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared; with a playlist but no item
                    // at trackIndex the text stays empty.
                    shareText = title;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String text = getString(R.string.listening_to, shareText);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            }

            // Same rule as context id 17: stop is sent only if the service holds this playlist.
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }

            // The options-menu download never autoplays.
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, false);
                } else {
                    // start the service to handle the request
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            }

            // Shows the playlist's current track; -1 means there is none and a toast says so.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(Podcast24212_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast24212_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Same steps as context id 18.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCache.setProgress(item.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null)) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }

            case R.id.delete: {
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    // start the service to handle the request
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs when the menu is shown and after supportInvalidateOptionsMenu; it sets every item's
     * visibility from scratch, whereas updateMenuItems only changes items that differ.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = false;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                // The go-to item appears when the service holds this playlist and the playlist's
                // current index is a different track from the one shown, for example current 3
                // while showing 1.
                gotoTrackItem.setVisible(samePlaylist && ((current != -1) && (current != trackIndex)));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // The episode counts as downloadable here only if its item allows downloading and no
            // cached copy exists; the download item also needs a status that isDownloadable
            // accepts.
            boolean downloadable = ((item != null) && (item.isDownloadable()) && (!audioCache.isCached(filename)));
            if (downloadItem != null) {
                if (downloadable && isDownloadable(filename)) {
                    downloadItem.setVisible(true);
                } else {
                    downloadItem.setVisible(false);
                }
            }
            if (cancelDownloadItem != null) {
                // Cancel shows while the download is queued or running.
                cancelDownloadItem.setVisible((downloadable && isQueuedOrDownloading(filename)));
            }
            if (deleteItem != null) {
                // Delete depends only on a cached copy being present.
                deleteItem.setVisible(((audioCache.isCached(getCurrentFile()))));
            }

        } else {
            // With the switch off, or no cache or playlist yet, all three download-related items
            // are hidden.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key matches the one onCreate reads; a saved -1 means onStart falls back to the
        // intent's TRACK_INDEX.
        savedInstanceState.putInt("Track", trackIndex);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds as they are; the title colour is
     * still applied, and a title colour of -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            // use the toolbar swatch as the header background too
            LinearLayout layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Handles a new launch while this activity already exists.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent matters because onStart reads TRACK_INDEX from getIntent when no track has
            // been shown.
            setIntent(intent);
            Playlist managerPlaylist = Podcast24212_PlaylistManager.getPlaylist();
            // A null playlist from the manager keeps the one already held.
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }
            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the current episode on screen.
            if (requestedIndex != -1) {
                showTrack(requestedIndex);
            }
        }
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);

    }

    /**
     * Order matters: the episode is shown first, then services are bound and receivers registered,
     * and refreshPlaybackUi runs last; services connect asynchronously, so their connection
     * callbacks refresh the UI again once a service is available.
     */
    protected void onStart() {
        super.onStart();
        // re-load the playlist if needed
        if (playlist == null) {
            // The playlist is loaded only when none is held, so one kept across stop and start is
            // reused.
            playlist = Podcast24212_PlaylistManager.getPlaylist();
            playlist = Podcast24212_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            // A track index from saved state or an earlier showTrack wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        showTrack(requestedIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service so that we can monitor its state
        if ((!audioBound) && (!audioStarted)) {
            audioStarted = true;
            Intent intent = new Intent(
                    "net.mivorio.dev459376.app646883.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, with its result arriving in cacheConnection.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            // bind to the cache service
            Intent cacheIntent = new Intent(
                    "net.mivorio.dev459376.app646883.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters and nulls it
        // so the next onStart registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (fileDownloadReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                registerAppReceiver(fileDownloadReceiver, downloadIntentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerAppReceiver(cacheReceiver, cacheIntentFilter);
            }
        }
        // Until the audio service has connected this call only looks up the seek bar, since
        // everything else needs audioService.
        refreshPlaybackUi();

    }

    /**
     * Saves the cache first, through the bound cache if there is one, otherwise by asking the
     * cache service to save by file name with SAVE_CACHE.
     */
    protected void onStop() {
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache("Podcast24212_cache.dat");
        } else {
            // start the service to handle the request
            Intent cacheIntent = new Intent(
                    "net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            cacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FILENAME", "Podcast24212_cache.dat");
            startService(cacheIntent);
        }
        // Unbinding depends on either flag, since a bind may have been requested but not yet
        // connected; flags and references are reset so the next onStart binds again.
        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCache = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these views makes the next access look them up again with findViewById.
        statusText = null;
        seekBar = null;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Receiver export flags exist from Android 13 on; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of these receivers, and older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The same PLAY intent is used to bind when the service is not bound, so the connection
     * callback refreshes the UI once it connects; a bound service gets an immediate refresh
     * instead.
     */
    private void startPlayback(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlinking() {
        // currentTimeText is filled only by setCurrentTime, so blinking cannot start before a time
        // has been shown once.
        if (blinker == null || currentTimeText == null) {
            return;
        }
        blinker.start();
        // The text is made visible on start so blinking begins from the shown state.
        currentTimeText.setVisibility(View.VISIBLE);
    }

    private void applyToolbarColor(int titleColor) {
        // -1 means use the contrasting colour of the toolbar theme's colour; a theme attribute id
        // of 0 keeps the previous colour.
        if (titleColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                toolbarColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, toolbarThemeAttrId));
            }
        } else {
            toolbarColor = titleColor;
        }
        // SRC_IN tints only the opaque parts of the icons, keeping their shapes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * The id check keeps each entry once even if a branch tries to add it again.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * Finds the seek bar on first use; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * False when the cache is not bound.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean queuedOrDownloading = false;
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(filename);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                queuedOrDownloading = true;
            }
        }
        return queuedOrDownloading;
    }

    /**
     * Null and empty names never match, so an empty name is not taken for the shown episode when
     * getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Keeps the text view once found; startBlinking and the blinker read this field.
     */
    private void setCurrentTime(String time) {
        TextView text = currentTimeText;
        if (text == null) {
            text = (TextView) findViewById(R.id.time_current);
            currentTimeText = text;
        }
        if (text != null) {
            text.setText(time);
        }
    }

    private void setTotalTime(String time) {
        TextView text = totalTimeText;
        if (text == null) {
            text = (TextView) findViewById(R.id.time_total);
            totalTimeText = text;
        }
        if (text != null) {
            text.setText(time);
        }
    }

    private void setStatusText(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns the cache status, or the fallback when the cache reports NONE or is not bound; for
     * example an episode the cache knows nothing about reads PLAYING while it plays.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCache != null ? audioCache.getStatus(filename) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * Requires a bound cache and a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
     * PAUSED, ERROR or NONE still count as downloadable.
     */
    private boolean isDownloadable(String filename) {
        if (audioCache == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCache.getStatus(filename);
        return !(status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED
                || status == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * The bar's progress is the resume point passed as SEEK_TO; 0 when no bar exists.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * True when the service holds an equivalent playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = playlist.isSameAs(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Adds the track check: the service's current index must equal trackIndex.
     */
    private boolean isCurrentTrackActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
        }
        return active;
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent goes out, so the stored status is
     * already right when the service's broadcasts come back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean current = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (current) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent audioIntent = new Intent(
                        "net.mivorio.dev459376.app646883.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * Shows one of play or pause and points the controls container at the matching listener, so
     * tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateGotoMenuItem() {
        boolean shouldShow = (gotoTrackItem != null);
        if (shouldShow) {
            boolean actualShowState = gotoTrackItem.isVisible();
            // Shown when a service is bound, a track is shown, the service holds this playlist and
            // the playlist's current index differs from trackIndex; the menu is rebuilt only when
            // visibility actually changes.
            shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (actualShowState != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache while noting whether
     * anything changed, so the menu is rebuilt only when needed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if ((audioCache != null) && (playlist != null)) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = ((item != null) && (item.isDownloadable()) && (!audioCache.isCached(filename)));
            if (downloadItem != null) {
                boolean shouldShow = downloadable && isDownloadable(filename);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here cancel follows the DOWNLOADING status alone.
                boolean shouldShow = downloadable && (audioCache != null && audioCache.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean shouldShow = audioCache.isCached(getCurrentFile());
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
            // Without cache or playlist every item is hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the field; nothing else
     * happens until the audio service is bound.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameTrack = false;
            if (playlist != null) {
                sameTrack = playlist.isSameAs(audioService.getPlaylist());
            }
            sameTrack = sameTrack && audioService.currentTrackIndex == trackIndex;
            // Live values are shown only when the service is prepared and on this exact track;
            // otherwise the bar shows the cached resume point.
            if (audioService.isPrepared() && sameTrack) {
                // The maximum comes from the service's duration, replacing the item-based maximum
                // that showTrack set.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // The progress updater is posted only while playing; after that it keeps reposting
                // itself.
                if (audioService.isPlaying()) {
                    // run once a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // show the seek position from cache if we have it
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                // When the cache or the item is missing, the bar goes to 0 while the time text
                // keeps its old value.
                if (audioCache != null && (currentItem != null)) {
                    int seekPosition = audioCache.getProgress(currentItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each refresh and reads the fields when the user moves
            // the bar, so it always sees the current service and track.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean sameTrack = false;
                        if (playlist != null) {
                            sameTrack = playlist.isSameAs(audioService.getPlaylist());
                        }
                        sameTrack = sameTrack && audioService.currentTrackIndex == trackIndex;
                        // A drag seeks the service only for this track, but the position is stored
                        // in the cache either way, so dragging while another episode plays sets
                        // where this one will start.
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Pause shows only when the service is playing this track; another track playing
            // leaves play visible.
            updatePlayPauseButtons(audioService.isPlaying() && ((sameTrack)));
        }
    }

    /**
     * Unlike restoreProgress, this also sets the time text to "0:00" when no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ((seekBar != null)) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void restoreProgress(String filename) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(filename);
            // Only a positive stored position is applied; 0 leaves the bar and time text as they
            // were.
            if (progress > 0) {
                if ((getSeekBar() != null)) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Nothing happens when the cache is not bound.
     */
    private void updateStatusForFile(String filename) {
        if (audioCache != null) {
            CacheItem.CacheStatus cacheStatus = audioCache.getStatus(filename);
            updateStatusState(cacheStatus);
        }
    }

    private void updateStatusState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text; any other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                String statusMessage = status.getLabel(this);
                statusText.setText(statusMessage);
            }
        }
    }

    /**
     * Does nothing unless trackIndex is valid for the playlist; the service receives this playlist
     * first so the TRACK_INDEX extra refers to it.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Items that are neither assets nor local files go through the cache path below;
                // asset and local items play directly from the bar position.
                if (!item.isAsset() && !item.isLocal()) {
                    if (!item.type.isLiveStream() && item.isDownloadable()) {
                        if (audioCache != null) {
                            // A cached copy is always preferred; otherwise STREAM mode streams,
                            // and any other mode downloads with autoplay if the status allows, for
                            // example a non-stream mode with status NONE downloads, and the
                            // DOWNLOADED broadcast then starts playback.
                            if (audioCache.isCached(item.uri)) {
                                // play the cached copy
                                Intent audioIntent = new Intent(
                                        "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                                // The bar position becomes both SEEK_TO and the stored progress,
                                // so a later start from the cache resumes from the same place.
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekPosition);
                                audioCache.setProgress(item.uri, seekPosition);
                                // The status reads STREAMING when the service is already streaming
                                // this same file, otherwise PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    updateStatusState(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    updateStatusState(CacheItem.CacheStatus.PLAYING);
                                }
                                startPlayback(audioIntent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent audioIntent = new Intent(
                                        "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekPosition);
                                audioCache.setProgress(item.uri, seekPosition);
                                // The mirror case: PLAYING when the service is already playing
                                // this file from the cache, otherwise STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                    updateStatusState(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    updateStatusState(CacheItem.CacheStatus.STREAMING);
                                }
                                startPlayback(audioIntent);
                            } else if (isDownloadable(item.uri)) {
                                // download the file first; playback starts when it is done
                                String uri = item.uri;
                                // A download needs a non-empty uri and available external storage;
                                // a false return from startDownload shows a toast.
                                if (uri != null && uri.length() > 0) {
                                    if (CacheSettings.isExternalStorageAvailable()) {
                                        // Progress is stored before the download starts, so the
                                        // autoplay step in the cache receiver reads it back as
                                        // SEEK_TO.
                                        audioCache.setProgress(item.uri, getSeekPosition());
                                        if (!audioCache.startDownload(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote downloadable episodes cannot be played while the cache is not
                            // bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent audioIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, seekPosition);
                    }
                    updateStatusState(CacheItem.CacheStatus.PLAYING);
                    startPlayback(audioIntent);
                }
            }
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex; callers treat
     * "" as no episode.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        return "";
    }

    /**
     * An index without an item leaves trackIndex and the views unchanged; a valid one becomes
     * trackIndex before anything else, because the helpers called below read it through
     * getCurrentFile.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                String artist = item.artist != null ? item.artist : "";
                // A parsed date is shown relative to now with minute resolution and abbreviated
                // units and month; a date DateParser cannot read is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date dateValue = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dateValue != null) {
                        CharSequence display = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = display.toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    final int count = playlist.size();
                    // The number shown is 1-based: trackIndex 0 in a playlist of 12 passes 1 and
                    // 12 to x_of_y.
                    String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, count);
                    if (text != null) {
                        text.setText(trackNumberText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                text = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together; an empty
                // or null artist hides all three.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(artist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Status, stored progress and menus are refreshed from the cache for the new
                // track.
                updateStatusForFile(item.uri);
                restoreProgress(item.uri);
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if ((getSeekBar() != null)) {
                        // The maximum is item.duration times 1000, so a duration of 90 gives a
                        // maximum of 90000; the service or cache positions written later use the
                        // same bar.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoMenuItem();
                updateMenuItems();
                // With a bound service, buttons, blinking and status follow the playback state,
                // the same way the STATE_CHANGED handler does.
                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    updatePlayPauseButtons(playing);
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        updateStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped zeroes the bar; the status comes from the cache with STOPPED as
                        // fallback, which updateStatusState shows as blank.
                        resetProgress();
                        startBlinking();
                        updateStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // While preparing, buffering is shown only for downloadable items without
                        // a cached copy.
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                if (trackItem.isDownloadable()) {
                                    boolean cached = false;
                                    if (audioCache != null) {
                                        cached = audioCache.isCached(trackItem.uri);
                                    }
                                    if (!cached) {
                                        String statusMessage = getString(R.string.buffering);
                                        setStatusText(statusMessage);
                                    }
                                }
                            }
                        }

                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast ");
                sb.append("(");
                sb.append(AppRegistry.getPodcastName(this, podcastId));
                sb.append(")");
            }
        }
    }

    /**
     * Handles the playback service's state, position, track-change and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");
                boolean sameItem = false;
                // The broadcast counts as this episode only when player type is 2, the playlist's
                // current index equals trackIndex and the broadcast's item matches the playlist's
                // current item.
                if ((playerType == 2) && (playlist != null) && (audioItem != null)) {
                    if (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                        sameItem = true;
                    }
                }
                // For any other item the screen returns to not playing: bar at 0, play button
                // shown, time text blinking.
                if ((!sameItem)) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else {
                    // The state extra must name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException for
                    // null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        updateStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        updateStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                if (trackItem.isDownloadable()) {
                                    boolean cached = false;
                                    if (audioCache != null) {
                                        cached = audioCache.isCached(trackItem.uri);
                                    }
                                    if (!cached) {
                                        String statusMessage = getString(R.string.buffering);
                                        setStatusText(statusMessage);
                                    }
                                }
                            }
                        }

                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // playback started, so the go-to-track item may need updating
                        updateGotoMenuItem();
                    }
                }
                return;
            }

            // Position broadcasts for the shown file move the bar and are also stored as cache
            // progress, keeping the resume point current.
            if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                    if ((getSeekBar() != null)) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(filename, seekPosition);
                    }
                }
                return;
            }

            // NOW_PLAYING_TEXT_CHANGED is received but ignored.
            if (!"net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", -1);
                    // Only a different index calls showTrack, and showTrack ignores one the
                    // playlist has no item for, including -1.
                    if (index != trackIndex) {
                        showTrack(index);
                    }
                }

                // The error status is shown only while the service is bound.
                if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
                    if (audioService != null) {
                        updateStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    return;
                }
            }
        }
    }
}
