/*
 * A started and bound service: clients bind through ServiceBinder, hand over a Playlist with
 * setPlaylist, and send PLAY, PAUSE, SKIP, STOP and REWIND intents that onStartCommand routes.
 * playTrack always builds a fresh MediaPlayer wrapped in a PlayerController, opens the source and
 * prepares it asynchronously; onPrepared then seeks, starts and begins the one-second position
 * updates. Every state change is broadcast with playerType and mirrored into the playlist. When
 * the cache is in use, the change is also recorded in AudioCacheService under the item's uri.
 * Focus changes pause, duck or resume through the same paths.
 */
package net.mivorio.dev459376.app646883;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;

/**
 * Plays the items of the playlist a screen hands over: bundled assets, local or cached files and
 * remote addresses. It keeps the playlist's index and state, follows its repeat mode, holds audio
 * focus, shows a notification while active and broadcasts every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Mirrored into Playlist.state and broadcast by name in EXTRA_STATE, so renaming a constant
     * changes what receivers read.
     */
    public enum PlaybackState {
        Playing,
        Paused,
        Preparing,
        Stopped
    }

    /**
     * Tracked so abandonFocus calls the system only when focus was actually granted.
     */
    public enum AudioFocus {
        Focused,
        NoFocus
    }

    /**
     * Returned by the get...Action methods that onStartCommand compares against, so an override of
     * those getters changes which actions the service answers.
     */
    static final String ACTION_PLAY = "net.mivorio.dev459376.app646883.audio.action.PLAY";
    static final String ACTION_PAUSE = "net.mivorio.dev459376.app646883.audio.action.PAUSE";
    static final String ACTION_STOP = "net.mivorio.dev459376.app646883.audio.action.STOP";
    static final String ACTION_SKIP = "net.mivorio.dev459376.app646883.audio.action.SKIP";
    static final String ACTION_REWIND = "net.mivorio.dev459376.app646883.audio.action.REWIND";

    /**
     * Every broadcast but NOW_PLAYING_TEXT_CHANGED carries EXTRA_PLAYER_TYPE; that one carries no
     * extras and leaves receivers to call getNowPlayingText.
     */
    static final String STATE_CHANGED = "net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ERROR = "net.mivorio.dev459376.app646883.broadcast.ERROR";

    static final String EXTRA_STATE = "net.mivorio.dev459376.app646883.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev459376.app646883.extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = "net.mivorio.dev459376.app646883.extra.CURRENT_ITEM";
    static final String EXTRA_TRACK_INDEX = "net.mivorio.dev459376.app646883.extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = "net.mivorio.dev459376.app646883.extra.SEEK_TO";
    static final String EXTRA_SEEK_POSITION = "net.mivorio.dev459376.app646883.extra.SEEK_POSITION";
    static final String EXTRA_URL = "net.mivorio.dev459376.app646883.extra.URL";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between position broadcasts while playing.
     */
    private static final int PROGRESS_INTERVAL = 1000;
    /**
     * Volume while another app is allowed to duck this one; AUDIOFOCUS_GAIN and startPlayer set it
     * back to 1.0.
     */
    private static final float DUCK_VOLUME = 0.1f;

    public PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Tags every broadcast so receivers can tell which player sent it; set from a PLAY intent or a
     * bind intent.
     */
    public int playerType;
    /**
     * -1 until the first track is started, then the playlist index of the item loaded into the
     * player.
     */
    public int currentTrackIndex = -1;
    /**
     * Null when nothing is loaded; each track gets a new controller, and releasePlayer drops the
     * old one.
     */
    PlayerController player;
    AudioFocusManager focusManager;
    AudioFocus focusState = AudioFocus.NoFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Always the item's uri, even when the data comes from a cached file or an asset; broadcasts
     * send it as EXTRA_FILE.
     */
    private String currentSource;
    /**
     * True when the source is the downloaded file, which makes the cache status PLAYING instead of
     * STREAMING.
     */
    private boolean playingCachedFile;
    private boolean useCache;
    /**
     * Milliseconds to seek to once prepared; -1 or 0 means no seek, because onPrepared seeks only
     * for values above 0.
     */
    private int pendingSeek = -1;
    private String nowPlayingText = "";
    /**
     * Whether startForeground has run, so later updates only re-notify and removeNotification
     * knows whether to leave the foreground.
     */
    private boolean foreground;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes; a user
     * pause or any resume clears it.
     */
    private boolean pausedByFocusLoss;
    private AudioCacheService cacheService;
    /**
     * Keeps setUseCache from binding twice and tells onDestroy whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Created with the service on the main looper, so progressUpdater runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself each second only while Playing, so any other state ends the loop once the
     * current run finds it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null && playbackState == PlaybackState.Playing) {
                onTrackProgress(currentSource, player.getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder yields the service through serviceRef; any other binder leaves
            // cacheService null, and the cache is then skipped.
            cacheService = binder instanceof ServiceBinder ? ((ServiceBinder<AudioCacheService>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(getApplicationContext(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent may set the player type before any PLAY arrives.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The action strings come from the overridable getters, not from the constants
            // directly.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        // The system does not recreate the service after killing it; the playlist is held only in
        // memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        abandonFocus();
        // Unbinds only what setUseCache bound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    // ---- hooks SoundboardService overrides ----

    /** A new source was set on the player: the screens learn the new index and text. */
    protected void onSourceChanged(String url) {
        // Sent before the player is prepared, and also when opening the source fails, so screens
        // move to the new index even for a broken track.
        Intent intent = new Intent(TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(AudioCacheService.EXTRA_FILE, url);
        sendBroadcast(intent);
        // The text falls back to the uri when the title is empty.
        setNowPlayingText(getCurrentTitle());
    }

    /** Called every second while playing; the position is also saved in the cache. */
    protected void onTrackProgress(String url, long position) {
        Intent intent = new Intent(POSITION_CHANGED);
        intent.putExtra(AudioCacheService.EXTRA_FILE, url);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
        AudioCacheService cache = getCache();
        // Only remote and stream items are followed in the cache, keyed by their uri.
        if (cache != null && currentItem != null && currentItem.isDownloadable()) {
            cache.setProgress(currentItem.uri, (int) position);
        }
    }

    /** AudioAttributes usage of the player. */
    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** AudioAttributes content type of the player. */
    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    /** Takes the audio focus a new source needs before it is prepared. */
    void requestAudioFocus() {
        // Skips the request while focus is held; a denied request leaves focusState at NoFocus,
        // and playback goes ahead anyway.
        if (focusState != AudioFocus.Focused && focusManager != null
                && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocus.Focused;
        }
    }

    protected void onPlaybackPrepared() {
        // A source prepared from the downloaded file counts as PLAYING, one from the network as
        // STREAMING.
        setCacheStatus(playingCachedFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
    }

    protected void onPlaybackComplete() {
        AudioCacheService cache = getCache();
        if (cache != null && currentItem != null && currentItem.isDownloadable()) {
            // A finished track is stored with progress 0 and status STOPPED.
            cache.setStatusAndProgress(currentItem.uri, 0, CacheItem.CacheStatus.STOPPED);
        }
    }

    protected void onPlaybackError() {
        setCacheStatus(CacheItem.CacheStatus.ERROR);
        Intent intent = new Intent(ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getCurrentTitle()));
        intent.putExtra(AudioCacheService.EXTRA_FILE, currentSource);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    protected void onPlaybackReset() {
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
    }

    // ---- actions ----

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * PLAY: TRACK_INDEX (default the playlist's current index) and SEEK_TO (ms). The current
     * track resumes when paused and goes on when playing; any other track is started.
     */
    void startPlayback(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Without a playlist no track can be chosen, so PLAY is ignored.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // An index the playlist rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        // Same index, same uri and a live player means this track is already loaded: a Paused
        // track resumes, a Playing or Preparing one is left running, and only the seek is applied;
        // the uri check catches a replaced playlist whose index matches.
        if (index == currentTrackIndex && item.isSameAs(currentItem) && player != null
                && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            return;
        }
        // playTrack reads the index back from the playlist, so it is set first.
        playlist.setCurrentIndex(index);
        playTrack(seekTo);
    }

    /** Prepares the playlist's current item; seekTo >= 0 is applied once prepared. */
    private void playTrack(int seekTo) {
        // The old player is released first, so two never play at once, even when the new source
        // fails to open.
        releasePlayer();
        currentTrackIndex = playlist.getCurrentIndex();
        currentItem = playlist.getCurrentItem();
        // A null current item from the playlist stops everything.
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        // Stored now and applied in onPrepared.
        pendingSeek = seekTo;
        requestAudioFocus();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Audio attributes exist from API 21; older devices get the music stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(getAudioUsage()).setContentType(getAudioContentType()).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The flag handed to the controller is false only for live streams.
        player = new PlayerController(mediaPlayer, !currentItem.type.isLiveStream());
        playingCachedFile = false;
        currentSource = currentItem.uri;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "ep" and uri "a.mp3" open "ep/a.mp3"; a null or empty folder
                // opens "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fd.close();
            } else {
                // A fully cached download plays from its file; otherwise the uri goes straight to
                // the player, which for a local item is its path.
                String cachedPath = getCachedPath(currentItem);
                if (cachedPath != null) {
                    playingCachedFile = true;
                    mediaPlayer.setDataSource(cachedPath);
                } else {
                    mediaPlayer.setDataSource(currentItem.uri);
                }
            }
        } catch (Exception e) {
            // The track change is still broadcast before the error, so the error matches the index
            // the screens show.
            onSourceChanged(currentSource);
            failPlayback();
            return;
        }
        onSourceChanged(currentSource);
        // Preparing is broadcast and shown before prepareAsync; onPrepared or onError follows
        // later through the listeners set above.
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
        mediaPlayer.prepareAsync();
    }

    /** The cached file of a downloaded remote item when the cache is in use, else null. */
    private String getCachedPath(AudioItem item) {
        AudioCacheService cache = getCache();
        // Live streams are never cached, and a cache record counts only if its file still exists
        // on disk.
        if (cache == null || !item.isDownloadable() || item.type.isLiveStream() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return path != null && new File(path).exists() ? path : null;
    }

    private AudioCacheService getCache() {
        // After setUseCache(false), or before the bind completes, every cache call is skipped.
        return useCache ? cacheService : null;
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        AudioCacheService cache = getCache();
        // Live streams get no cache status; with no player getPosition is -1, and then only the
        // status is set.
        if (cache != null && currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
            int position = getPosition();
            if (position >= 0) {
                cache.setStatusAndProgress(currentItem.uri, position, status);
            } else {
                cache.setStatus(currentItem.uri, status);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that was already replaced or released are ignored by comparing
        // against player.mediaPlayer.
        if (player == null || player.mediaPlayer != mediaPlayer) {
            return;
        }
        player.prepared = true;
        // A pending seek of 0 is skipped, since a new track starts there anyway.
        if (pendingSeek > 0 && player.supports(PlayerController.Action.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        onPlaybackPrepared();
    }

    /** Starts the prepared player and the position updates. */
    void startPlayer() {
        if (player == null) {
            return;
        }
        // Also used by resumePlayback, so focus is requested again and full volume restored after
        // a pause or a duck.
        player.prepared = true;
        requestAudioFocus();
        player.setVolume(1.0f);
        player.start();
        // Removing first keeps a single update loop even when one is already queued.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, PROGRESS_INTERVAL);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The same stale-player check as onPrepared.
        if (player == null || player.mediaPlayer != mediaPlayer) {
            return;
        }
        onPlaybackComplete();
        // Example: a 4-track sequential list at index 3 with repeat OFF stops; with ALL_TRACKS or
        // in shuffle, next() chooses the track to play; ONE_TRACK replays index 3 from the start.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        if (playlist == null) {
            stopPlayback();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(-1);
        } else if (playlist.getCurrentIndex() < playlist.size() - 1
                || mode == Playlist.RepeatMode.ALL_TRACKS
                || playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
            playlist.next(Playlist.AddMode.MANUAL);
            playTrack(-1);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (player == null || player.mediaPlayer != mediaPlayer) {
            // Returning true tells MediaPlayer the error is handled, so onCompletion does not
            // follow.
            return true;
        }
        failPlayback();
        return true;
    }

    private void failPlayback() {
        // The error is reported while currentItem and the player are still set, so the message and
        // the cache status name the failed track.
        onPlaybackError();
        endPlayback();
    }

    /** Releases the player and its notification and focus, and reports Stopped. */
    private void endPlayback() {
        // currentItem stays set, so getCurrentItem keeps reporting the last track after a stop.
        releasePlayer();
        handler.removeCallbacks(progressUpdater);
        setPlaybackState(PlaybackState.Stopped);
        removeNotification();
        abandonFocus();
    }

    /** Pauses a playing track; releaseFocus gives the audio focus back (a user's pause). */
    void pausePlayback(boolean releaseFocus) {
        // Only a Playing track pauses; a Preparing or Paused one is left as it is.
        if (player == null || playbackState != PlaybackState.Playing) {
            return;
        }
        player.pause();
        handler.removeCallbacks(progressUpdater);
        if (releaseFocus) {
            // A user pause clears the focus-loss flag, so a later focus gain doesn't restart
            // playback.
            pausedByFocusLoss = false;
            abandonFocus();
        }
        setPlaybackState(PlaybackState.Paused);
        // The position at the moment of pausing is broadcast and saved.
        onTrackProgress(currentSource, player.getPosition());
        setCacheStatus(CacheItem.CacheStatus.PAUSED);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    private void resumePlayback() {
        if (player == null || playbackState != PlaybackState.Paused) {
            return;
        }
        // Any resume ends a focus-loss pause.
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
        setCacheStatus(playingCachedFile ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
    }

    /** Next track: at the end of the list only ALL_TRACKS (or shuffle) moves on. */
    void skipTrack() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Comparing indices shows whether next() moved: if it leaves the last of 3 tracks at index
        // 2, nothing restarts, while in shuffle the track restarts even when the same index comes
        // up.
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AddMode.MANUAL);
        if (playlist.getCurrentIndex() != index || playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
            // The outgoing track's cache status is set while currentItem still names it.
            setCacheStatus(CacheItem.CacheStatus.STOPPED);
            playTrack(-1);
        }
    }

    /** Previous track: at the start only ALL_TRACKS (or shuffle) moves on. */
    void rewindTrack() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.previous();
        // The same move check as skipTrack, using previous().
        if (playlist.getCurrentIndex() != index || playlist.playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
            setCacheStatus(CacheItem.CacheStatus.STOPPED);
            playTrack(-1);
        }
    }

    void stopPlayback() {
        if (player != null) {
            // A negative position is saved as 0.
            onTrackProgress(currentSource, Math.max(player.getPosition(), 0));
            onPlaybackReset();
        }
        endPlayback();
    }

    /** Plays the address in the intent's data (or URL extra) as a one-item playlist. */
    void handleUrl(Intent intent) {
        // The intent's data address wins over the EXTRA_URL extra.
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }
        if (url == null) {
            return;
        }
        java.util.List<AudioItem> items = new java.util.ArrayList<AudioItem>();
        // The address doubles as the title, so the notification shows it.
        items.add(new AudioItem(url, url, "", AudioItem.Type.REMOTE));
        // This replaces whatever playlist a screen had set.
        playlist = new Playlist(items);
        playlist.setCurrentIndex(0);
        playTrack(-1);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    /** Resumes a paused track; the intent's extras are not needed for that. */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resumePlayback();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN restores full volume and resumes only a pause caused by transient loss; CAN_DUCK
        // lowers to DUCK_VOLUME and keeps playing; LOSS_TRANSIENT pauses but keeps the focus
        // request, so GAIN can come back; LOSS pauses and abandons focus like a user pause.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AudioFocus.Focused;
            if (player != null) {
                player.setVolume(1.0f);
            }
            if (pausedByFocusLoss) {
                resumePlayback();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = AudioFocus.NoFocus;
            if (playbackState == PlaybackState.Playing) {
                pausedByFocusLoss = true;
                pausePlayback(false);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            focusState = AudioFocus.NoFocus;
            pausePlayback(true);
        }
    }

    private void abandonFocus() {
        if (focusState == AudioFocus.Focused && focusManager != null) {
            focusManager.abandonFocus();
        }
        // Reset even when nothing was held, so the next requestAudioFocus always asks again.
        focusState = AudioFocus.NoFocus;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ---- state, broadcasts, notification ----

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which setPlaylist carries over to an
            // equal list.
            playlist.state = state;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Carries getCurrentItem(), which is never null.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        // Receivers read the text back with getNowPlayingText.
        sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED));
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Shows (or updates) the foreground notification with the given text. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from API 26; this one is created once, at low importance so it
        // makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (launch != null) {
            // Tapping opens the app's launch activity; FLAG_IMMUTABLE since the intent never needs
            // filling in.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // The first call puts the service in the foreground; later calls only replace the
        // notification under the same id.
        if (foreground) {
            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
            foreground = true;
        }
    }

    private void removeNotification() {
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
    }

    // ---- client API ----

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list a screen plays; the current track goes on when it is the same list. */
    public void setPlaylist(Playlist playlist) {
        // A new object for the same list, by isSameAs, inherits the old list's state, so a screen
        // that rebuilds its list keeps the playback state.
        if (playlist != null && this.playlist != null && playlist != this.playlist && playlist.isSameAs(this.playlist)) {
            playlist.state = this.playlist.state;
        }
        this.playlist = playlist;
    }

    /** The item being played, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // -1 here means no player at all; otherwise PlayerController decides.
        return player != null ? player.getPosition() : -1;
    }

    /** Length in ms, 0 when unknown. */
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // When the player supports seeking, it seeks and the new position is broadcast at once.
        if (player != null && player.supports(PlayerController.Action.SEEK_TO)) {
            player.seekTo(position);
            onTrackProgress(currentSource, position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean isActive() {
        // currentItem stays set after a stop, so the state decides.
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    /** The duration is known. */
    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** Playing a remote item from the network. */
    public boolean isStreaming() {
        // Live streams count as streaming; a downloaded file does not.
        return player != null && currentItem != null && currentItem.isDownloadable() && !playingCachedFile;
    }

    /** Playing the complete cached file of a remote item. */
    public boolean isPlayingCachedFile() {
        return player != null && playingCachedFile;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not stored for later.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // SEQUENTIAL is reported while no playlist is set.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** With the cache in use, a downloaded item plays from its file and the cache follows playback. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
        // Binds once; turning the cache off later keeps the binding, but getCache stops using it.
        if (useCache && !cacheBound) {
            // bindService's result records whether onDestroy must unbind.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
    }
}
