/*
 * Shows one podcast episode taken from a shared playlist, and drives its playback and download
 * through two bound services: the audio service and the audio cache service. onStart binds both
 * services and registers three broadcast receivers. The service callbacks and the broadcasts then
 * feed the same UI helpers, showTrack, syncPlaybackState, setStatus and updateMenuItems, which
 * repaint the title, seek bar, time labels, status line and menu items. trackIndex is the episode
 * on screen and playlist is the list it indexes into. Most checks compare these two with the
 * service's own playlist and currentTrackIndex, to decide whether a playback event belongs to this
 * screen. onStop saves the cache, unbinds both services and unregisters all receivers, so the next
 * onStart starts over.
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
 * Detail screen built on MivorioActivity, whose hooks (setContentView, onToolbarSwatchReady,
 * isParentReachable and the others below) are overridden to supply the layout, colors and
 * navigation. State lives in instance fields shared by the UI helpers, the two ServiceConnections
 * and the receivers. All of them run on the main thread through the activity's callbacks.
 */
public class Podcast24214_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from AppRegistry.getActivityIndex with a fixed class
     * name. It is read again only in showTrack, to look up the podcast name.
     */
    int podcastId = -1;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Starts null and is filled from Podcast24214_PlaylistManager in onStart or onNewIntent.
     * onServiceConnected may replace it with the service's own object when both describe the same
     * list, so later index reads see the service's changes.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, with -1 meaning none. showTrack sets it only after getItem
     * returns an item; onCreate restores it from the "Track" key saved in onSaveInstanceState.
     */
    private int trackIndex = -1;
    /**
     * Checked in onCreateOptionsMenu: true pins the share action to the toolbar, false removes it
     * from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Static flag that gates the download-related options items in onPrepareOptionsMenu and the
     * download entries in the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Play mode passed by the play button and by context item 15; onStart overwrites it from
     * PodcastPreferences each time, so STREAM holds only until the first start.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * These four items are captured in onCreateOptionsMenu and stay null until the menu is
     * inflated, so every helper that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks up the seek bar lazily. Callers test the result and then use the seekBar field
     * directly, which works because a non-null result means the field was just set.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for uri and falls back only when that status is NONE or
     * the service is unbound. Example: while playing, a cached entry marked DOWNLOADED shows
     * DOWNLOADED; an unknown uri shows the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(
            String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return status == CacheItem.CacheStatus.NONE ? fallback : status;
    }

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not WHITE; it then
     * becomes the background of the controls and header.
     */
    private int toolbarColor;
    /**
     * Default tint for the play/pause icons and time/status texts, used until applyThemeColor
     * replaces it.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * WHITE acts as "no color supplied". In that case the icon color is derived as a contrasting
     * color to the toolbar_theme attribute's color; if that attribute resolves to 0, the previous
     * iconColor is kept. Any other value is used as the tint directly. The result tints both icons
     * and five text views, skipping any view missing from the layout.
     */
    private void applyThemeColor(int toolbarThemeColor) {
        if (toolbarThemeColor == android.graphics.Color.WHITE) {
            // No color given: read the icon color from the toolbar_theme attribute.
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) iconColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, themeResId));
        } else {
            iconColor = toolbarThemeColor;
        }
        ImageView play  = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) tc.setTextColor(iconColor);
        TextView st = (TextView) findViewById(R.id.status_text);
        if (st != null) st.setTextColor(iconColor);
        TextView tt = (TextView) findViewById(R.id.time_total);
        if (tt != null) tt.setTextColor(iconColor);
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) trackView.setTextColor(iconColor);
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) dateView.setTextColor(iconColor);
    }

    /**
     * Created during activity construction, so it posts to the main thread; the DELETED broadcast
     * uses it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * View references are looked up lazily by the setters below. onStop clears statusText and
     * seekBar, so the next use looks them up again.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Filled by audioConnection and cleared in onServiceDisconnected and onStop; every use is
     * guarded by a null check or by a helper that checks it.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null test in onStart keeps them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * One listener instance each, so updatePlayControls can swap which of them the buttons
     * container uses when playback starts or stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Always calls startService so the service receives the command intent. It binds only when not
     * yet bound, and flags the bind as requested so onStop unbinds even if the connection never
     * arrives. When already bound it calls syncPlaybackState so the seek bar and controls catch up
     * at once.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackState();
        }
    }

    /**
     * True only after onServiceConnected got a non-null service; audioBindRequested is true from
     * the bindService call until onStop. onStart binds only when both are false.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;

    /**
     * Links this screen's playlist with the audio service's once the binder arrives, then repaints
     * from the service state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields null, nothing below runs and audioServiceBound
            // stays false; only audioBindRequested records the bind.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService != null) {
                audioServiceBound = true;

                // Runs before the playlists are reconciled, so its same-playlist check compares
                // the service against this screen's playlist as it was before this callback.
                syncPlaybackState();

                // Reconciles the two playlists: an empty or missing service playlist takes this
                // one; an equal one replaces the local object; a different one is replaced only
                // while the service is not Preparing, Playing or Paused. Example: service idle on
                // podcast A, screen on podcast B, so the service takes B.
                if (playlist != null) {
                    // Check if audio service already has a playlist. If so,
                    // keep it. Otherwise, hand it this playlist.
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // The service's player type is set to 2 together with each new playlist.
                        // STATE_CHANGED events count for this screen only when their PLAYER_TYPE
                        // extra is 2.
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            // Same playlist: use the service's copy.
                            playlist = audioServicePlaylist;
                        } else {
                            // Don't change the audio service playlist if the
                            // service is "busy"--preparing, playing, or paused.
                            if ((audioServicePlaylist.state != AudioService.PlaybackState.Preparing)
                                    && (audioServicePlaylist.state != AudioService.PlaybackState.Playing)
                                    && (audioServicePlaylist.state != AudioService.PlaybackState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Asks for onPrepareOptionsMenu to run again, since the goto-track and
                    // download items depend on the service that is now known.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        Playlist currentPlaylist = playlist;
                        // When the service is paused on the same item this screen shows, the time
                        // label stops blinking and stays visible.
                        if ((currentPlaylist.getCurrentIndex() == trackIndex)
                                && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                            AudioItem item = currentPlaylist.getCurrentItem();
                            if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist, but
                    // only when the service uses player type 2 and the playlist's owner matches
                    // this class. A match means an equal class name or the class name containing
                    // ownerName. Then it shows the service's current track.
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)) {
                        if (audioService.getPlayerType() == 2) {
                            String className = getClass().getName();
                            if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName)) {
                                playlist = audioServicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared. audioBindRequested stays true, so
            // onStart does not bind a second time and onStop still unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * True when this screen's playlist equals the service's and the service's current index is the
     * shown track. It says nothing about whether audio is actually playing, so callers add
     * isPlaying() or isPaused() where that matters.
     */
    private boolean isCurrentTrackPlaying() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Same playlist check without the track-index condition; stop and rewind use it, so they act
     * even when the service is on another episode of this list.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns false when the cache service is unbound, so the cancel entries stay hidden until it
     * connects.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            return ((status == CacheItem.CacheStatus.QUEUED)
                    || (status == CacheItem.CacheStatus.DOWNLOADING));
        }
        return false;
    }

    /**
     * Acts only when the shown track is the service's current one; otherwise the pause request is
     * dropped. The cache entry is marked PAUSED before the PAUSE intent goes out, so the stored
     * status already matches when the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            Intent pauseIntent = new Intent(
                    "net.mivorio.dev459376.app646883.audio.action.PAUSE",
                    null, getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Repaints the whole screen for one playlist index. An index with no item changes nothing, not
     * even trackIndex. trackIndex is set first because later helpers such as getCurrentFile and
     * updateMenuItems read it.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                AudioItem nowItem = item;
                String trackDateText = "";
                // A parseable date becomes relative text measured from now with minute resolution
                // and abbreviated units and months. A date DateParser cannot read is shown raw. A
                // null or empty date leaves the text empty, which hides the date view below.
                if ((nowItem.date != null) && (nowItem.date.length() > 0)) {
                    Date itemDate = DateParser.parse(nowItem.date);
                    Date currentDate = new Date();
                    if (itemDate != null) {
                        trackDateText = DateUtils.getRelativeTimeSpanString(
                                itemDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        trackDateText = nowItem.date;
                    }
                }
                TextView trackTextView = (TextView) findViewById(R.id.title_text);
                if (trackTextView != null) {
                    trackTextView.setText(title);
                }
                trackTextView = (TextView) findViewById(R.id.track_text);
                // The position label is one-based. Example: index 2 in a playlist of 10 passes 3
                // and 10 to the x_of_y string.
                if ((trackIndex != -1) && (playlist != null)) {
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                trackTextView = (TextView) findViewById(R.id.date_text);
                if ((trackDateText != null) && (trackDateText.length() > 0)) {
                    if (trackTextView != null) {
                        trackTextView.setText(trackDateText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only null falls back to the no_description text; an empty description is set
                    // as is and shows a blank area.
                    if (description != null)
                        descriptionText.setText(description);
                    else
                        descriptionText.setText(getString(R.string.no_description));
                }

                // Populate artist text view
                String artist = (item.artist != null) ? item.artist : "";
                // A null artist counts as empty, and then the heading, divider line and artist
                // text are hidden together.
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Cache status and stored progress are applied first; the audio service state
                // below may overwrite the status line and the seek bar for this track.
                updateCacheStatus(item.uri);
                updateCacheProgress(item.uri);
                // The seek bar max is the item duration times 1000. Example: duration 125 gives
                // max 125000. A zero or negative duration leaves the previous max and total time
                // untouched, and syncPlaybackState later replaces the max with the service's
                // duration.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Both menu helpers read trackIndex, so they must run after it has been set above.
                updateGotoTrackItem();
                updateMenuItems();

                // Mirrors the service state with the same branches AudioServiceReceiver uses for
                // STATE_CHANGED. Here the play/pause buttons follow the service's overall playing
                // flag, not whether it plays this track.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayControls(isPlaying);

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlaybackState();
                        startBlinking();
                        setStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // After a stop the seek bar and current time go back to 0:00 and the time
                        // label blinks.
                        resetSeekBar();
                        startBlinking();
                        setStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Buffering text appears only for a downloadable item that is not cached,
                        // or when the cache service is unbound. Local or cached items keep the
                        // status set by updateCacheStatus.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if ((preparingItem != null) && preparingItem.isDownloadable()
                                    && ((audioCacheService == null) || !audioCacheService.isCached(preparingItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (")
                        .append(AppRegistry.getPodcastName(this, podcastId))
                        .append(")");
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at 0:00, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Ticks once a second while the service is playing and stops rescheduling itself as soon as it
     * is not. When paused it updates once and ends. The bar and label change only when the shown
     * track is the service's current one.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the ticking when the seek bar was cleared by onStop or the service is gone;
            // syncPlaybackState starts it again later.
            if (seekBar == null || audioService == null) return;
            boolean loadedAndPlaying = audioService.isPlaying() || audioService.isPaused();
            if (!loadedAndPlaying) return;

            boolean isCurrentTrackPlaying =
                    (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == trackIndex);

            if (isCurrentTrackPlaying) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // postDelayed on the seek bar, so the tick runs on the main thread like the rest
                // of the UI code.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up on every call, because onStop clears it. Returns early while the view
     * or service is missing, which is the normal case in onStart before the connection arrives.
     * Otherwise it shows either the service's live position or the cache's stored progress,
     * installs the seek listener and sets the play/pause buttons.
     */
    private void syncPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrentTrackPlaying =
                (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                        && (audioService.currentTrackIndex == trackIndex);
        boolean isLoaded = audioService.isPrepared();

        // The live path is used only when the service has a prepared player and that player is on
        // this screen's track; any other case shows stored progress instead.
        if (isLoaded && isCurrentTrackPlaying) {
            // The service's duration replaces the item-based max set by showTrack, so progress and
            // max share the service's units.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }

            // The ticker is started only while playing; a paused track shows one static position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekRunnable, 1000);
            }
        } else {
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }
            // Stored progress from the cache shows where playback would resume. Example: stored
            // 45000 gives seek bar 45000 and that time formatted. With the cache unbound the bar
            // goes to 0 without touching the time label.
            if (audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the old one on each call. Only user drags act: they seek the
        // service when it is on this track, and always store the position in the cache, so a later
        // playTrack starts from there through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean isCurrentTrackPlaying =
                            (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
                                    && (audioService.currentTrackIndex == trackIndex);

                    if (isCurrentTrackPlaying) {
                        audioService.seekTo(position);
                    }
                    String positionText = TimeFormatter.formatTime(position);
                    setCurrentTime(positionText);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), position);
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

        // The pause button shows only when the service is playing and it is this track; any other
        // state shows play.
        boolean isPlaying = audioService.isPlaying();
        if (isPlaying && isCurrentTrackPlaying) {
            updatePlayControls(true);
        } else {
            updatePlayControls(false);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
     * compare broadcast uris to this value, and isCurrentFile rejects empty uris, so an empty
     * result never matches.
     */
    private String getCurrentFile() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Chooses one of three paths. Asset or local items play at once. A downloadable, non-live item
     * plays from cache when cached, is streamed in STREAM mode, and otherwise starts a download if
     * canDownload allows. Live streams and other remote items fall through with nothing done, and
     * an unbound cache service shows an error toast.
     */
    private void playTrack(PlayMode playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist and player type 2 before the PLAY intent, so the
                // TRACK_INDEX extra indexes into the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem nowItem = playlist.getItem(trackIndex);
            if (nowItem != null) {
                if (nowItem.isAsset() || nowItem.isLocal()) {
                    Intent playIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.PLAY",
                            null, getApplicationContext(),
                            AudioService.class);
                    playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);

                    // The start position comes from the seek bar and is also stored in the cache,
                    // so a drag made before pressing play is kept. Example: bar at 30000 sends
                    // SEEK_TO 30000 and stores 30000 for this uri.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(nowItem.uri, seekTo);
                    }
                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(playIntent);

                } else if (!nowItem.type.isLiveStream() && nowItem.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(nowItem.uri)) {
                            Intent playIntent = new Intent(
                                    "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                    null, getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(nowItem.uri, seekTo);
                            // The status says STREAMING only when the service already holds this
                            // item and reports it is streaming; otherwise PLAYING, since the file
                            // is in the cache.
                            if ((audioService != null) &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            }
                            startAndBindService(playIntent);
                        } else if (playerType == PlayMode.STREAM) {
                            Intent playIntent = new Intent(
                                    "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                    null, getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(nowItem.uri, seekTo);
                            // The reverse of the cached case: PLAYING when the service is already
                            // on this item from a cached file, STREAMING otherwise.
                            if ((audioService != null) &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingCachedFile()) {
                                setStatus(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setStatus(CacheItem.CacheStatus.STREAMING);
                            }
                            startAndBindService(playIntent);
                        } else if (canDownload(nowItem.uri)) {
                            String uri = nowItem.uri;
                            if ((uri != null) && (uri.length() > 0)) {
                                if (CacheSettings.isExternalStorageAvailable()) {
                                    // Save current progress before starting the download.
                                    audioCacheService.setProgress(nowItem.uri, getSeekPosition());
                                    // The third argument matches the AUTOPLAY extra: context item
                                    // 11 passes true here and sends AUTOPLAY true on its intent
                                    // path. A false result means the cache service refused the
                                    // download and only a toast reports it.
                                    boolean started = audioCacheService.startDownload(uri, false, true);
                                    if (!started) {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons container's click is pointed at the
     * opposite action, so tapping the area pauses while playing and plays otherwise.
     */
    private void updatePlayControls(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label text.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            boolean clearText = (status == CacheItem.CacheStatus.STOPPED)
                    || (status == CacheItem.CacheStatus.READY);
            if (clearText)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Shows free text such as buffering, download progress or errors; it stays until the next
     * setStatus or message replaces it.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Both time setters look up their view once and skip silently when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Adds an entry only when the id is not present yet, so a context menu built from several
     * paths never shows the same id twice.
     */
    private static void addMenuItem(
            ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Bound to the play button in onCreate and swapped onto the buttons container by
     * updatePlayControls; uses the preference-driven playerType.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
        }
    }

    /**
     * Goes through pausePlayback, so a tap while another track is current does nothing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * On connect, the cache service switches to this screen's cache file before any status read.
     * Then the status line, stored progress and menu items are refreshed for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // cacheBound is set before the null check. onStop therefore unbinds even when the
            // binder yields no service.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchCache(CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            Playlist curPlaylist = playlist;
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            // Stored progress is applied only when the audio service is not on
                            // this track. Otherwise the live position already painted by
                            // syncPlaybackState would be overwritten by an older stored value.
                            boolean same = curPlaylist.isSameAs(audioServicePlaylist) && audioService.currentTrackIndex == trackIndex;
                            if (!same) updateCacheProgress(item.uri);
                        } else {
                            updateCacheProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and reference are cleared; cacheBindRequested stays true so
            // onStart does not bind again before onStop.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Set by cacheConnection. When it is null, download, delete and save requests are sent as
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * The goto item shows only when the service is on this playlist but playing a different index
     * than the one shown. The menu is redrawn only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean gotoVisible = gotoTrackItem.isVisible();
            boolean gotoEnabled =
                    (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
                            (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (gotoVisible != gotoEnabled) {
                gotoTrackItem.setVisible(gotoEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and redraws the menu
     * only when a visibility changed. Unlike onPrepareOptionsMenu, cancel here needs DOWNLOADING,
     * not QUEUED, and downloadEnabled is not read; the next prepare pass applies its own rules.
     */
    private void updateMenuItems() {
        boolean optionsMenuChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items not yet in the cache.
            boolean isDownloadable = (item != null) && item.isDownloadable() && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean enableDownloadItem = isDownloadable && canDownload(uri);
                if (itemVisible != enableDownloadItem) {
                    downloadItem.setVisible(enableDownloadItem);
                    optionsMenuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean enableDownloadItem = isDownloadable &&
                        ((audioCacheService != null) &&
                                (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING));
                if (itemVisible != enableDownloadItem) {
                    cancelDownloadItem.setVisible(enableDownloadItem);
                    optionsMenuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean enableDownloadItem = (item != null) && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
                if (itemVisible != enableDownloadItem) {
                    deleteItem.setVisible(enableDownloadItem);
                    optionsMenuChanged = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                optionsMenuChanged = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                optionsMenuChanged = true;
            }
        }

        if (optionsMenuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True only when the cache service is bound and the uri is not queued, downloading, downloaded
     * or playing. Statuses such as NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            return ((status != CacheItem.CacheStatus.QUEUED)
                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                    && (status != CacheItem.CacheStatus.PLAYING));
        }
        return false;
    }

    /**
     * Null and empty uris never match, so an empty getCurrentFile result cannot make a broadcast
     * look like it is for this track.
     */
    private boolean isCurrentFile(String uri) {
        return ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile()));
    }

    /**
     * Shows whatever status the cache holds for uri, and nothing when the cache service is
     * unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            setStatus(status);
        }
    }

    /**
     * Only positive stored progress moves the seek bar; zero leaves the bar and time label as they
     * are.
     */
    private void updateCacheProgress(String uri) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(uri);
            if (seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                String time = TimeFormatter.formatTime(seekTo);
                setCurrentTime(time);
            }
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; blinkOn records which
     * state comes next. The tick timing belongs to BlinkRunner.
     */
    private BlinkRunner blinker = new BlinkRunner(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeText != null) {
                        if (blinkOn) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    private boolean blinkOn;

    /**
     * Stopping leaves the label in whatever visibility the last tick gave it. The paused paths
     * call this, while startBlinking forces the label visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts only when the time label was already looked up by setCurrentTime; before that nothing
     * blinks. The label is made visible right after starting.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts, acting only when the FROM_URI extra
     * equals the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows "x of y" and the progress bar is scaled.
                    // With total 0 (unknown), only the byte count is shown and the bar is left
                    // alone.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(status);

                        int iProgress = TimeFormatter.scaleBytes(progress);
                        int iTotal = TimeFormatter.scaleBytes(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(iTotal);
                            downloadProgress.setProgress(iProgress);
                            // The bar stays visible while scaled progress is below the scaled
                            // total and hides once they are equal.
                            downloadProgress.setVisibility((iProgress < iTotal) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(status);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    // A cancelled download sets the CANCELLED label, hides the bar and refreshes
                    // the menu so download can be offered again.
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    // A non-empty error text from the broadcast is shown in the error_message
                    // format; without one the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        String status = context.getString(R.string.error_message, errorMessage);
                        showStatusMessage(status);
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. The per-file actions apply only to the shown episode's
     * uri, and LOADED applies only to this screen's cache file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                // LOADED names a cache file; only a load of this screen's file changes which menu
                // items apply.
                if ((filename != null) && filename.equals(CACHE_FILENAME)) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();

                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        Intent playIntent = new Intent(
                                "net.mivorio.dev459376.app646883.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        setStatus(CacheItem.CacheStatus.PLAYING);
                        if ((audioCacheService != null) && (playlist != null)) {
                            // Store the status, with the playback position when the service has
                            // this track; playback resumes from the stored progress.
                            int seekTo =
                                    ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri))
                                            ? audioService.getPosition() : -1;
                            if (seekTo != -1)
                                audioCacheService.setStatusAndProgress(uri, seekTo,
                                        CacheItem.CacheStatus.PLAYING);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            // SEEK_TO is read back from the cache after the store, so it is either
                            // the live position or the previously stored progress. With the cache
                            // unbound, no SEEK_TO is sent.
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", audioCacheService.getProgress(uri));
                        }
                        // Uses this screen's trackIndex and player type 2, matching the PLAY
                        // intents built in playTrack.
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        startAndBindService(playIntent);
                    } else {
                        setStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if ((audioCacheService != null) && (playlist != null)) {
                            // Store the status, with the playback position when the service has
                            // this track.
                            int seekTo =
                                    ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri))
                                            ? audioService.getPosition() : -1;
                            if (seekTo != -1)
                                audioCacheService.setStatusAndProgress(uri, seekTo,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    // Show a status message only briefly, then the current playback
                    // or cache status.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check current status of audio service
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(
                            Podcast24214_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    setStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        showStatusMessage(message);
                    } else {
                        setStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its uri in the FILE extra, not FROM_URI.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant for
                        // valueOf.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts for state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                int playerType =
                        intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                AudioItem eventItem =
                        intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");
                // A state event counts for this screen only when it carries player type 2, a
                // current item equal to the playlist's current item, and the playlist's current
                // index is the shown track.
                boolean eventForCurrentTrack =
                        (playerType == 2)
                                && (playlist != null)
                                && (eventItem != null)
                                && (playlist.getCurrentIndex() == trackIndex)
                                && eventItem.isSameAs(playlist.getCurrentItem());

                if (eventForCurrentTrack) {
                    // The STATE extra must be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayControls(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        syncPlaybackState();
                        startBlinking();
                        setStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatus(resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if ((preparingItem != null) && preparingItem.isDownloadable()
                                    && ((audioCacheService == null) || !audioCacheService.isCached(preparingItem.uri))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Once playback starts, the goto item is checked again, since the playlist's
                    // current index may now differ from the shown track.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Events for other tracks or players leave this screen idle: seek bar at 0,
                    // play button shown, no blinking.
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlinking();
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                // Position updates apply only to the shown episode; each one moves the bar and
                // label and is stored as progress for later resume.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track only when the index differs from
                // the one already shown; a missing extra gives -1.
                int i = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", -1);
                if (i != trackIndex) {
                    showTrack(i);
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Captures the four dynamic items for the update helpers, then pins or removes share according
     * to shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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

    /**
     * Recomputes every dynamic item on each menu preparation, which runs after the helpers call
     * supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // The goto item needs the service on this playlist with a current index that exists
            // and differs from the shown track.
            boolean enableMenuItem =
                    (playlist != null) && (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            (playlist.getCurrentIndex() != -1) &&
                            (playlist.getCurrentIndex() != trackIndex);
            gotoTrackItem.setVisible(enableMenuItem);
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isDownloadable() && !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean enableMenuItem = isDownloadable && canDownload(uri);
                downloadItem.setVisible(enableMenuItem);
            }

            if (cancelDownloadItem != null) {
                // Here cancel is offered for QUEUED as well as DOWNLOADING items.
                boolean enableMenuItem = isDownloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(enableMenuItem);
            }

            if (deleteItem != null) {
                // Delete is offered only for downloadable items already in the cache.
                boolean enableMenuItem = (item != null) && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(enableMenuItem);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        // Handles options items; any id not listed goes to the superclass, and the result reports
        // whether the click was consumed.
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share: {
                String title = "";
                String activityTitle = getTitle().toString();
                // Builds the shared text as title, then optional details in parentheses, then the
                // uri. Example: title "Ep 5", artist "A", album "B" and a parseable date give "Ep
                // 5 (A, B, <date>) <uri>". With a playlist but no item at trackIndex the text
                // stays empty; the activity title is used only when there is no playlist.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // Artist comes first when present, then album, then the date. Dates that
                        // DateParser cannot read are left out rather than shown raw.
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this, itemDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this, itemDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    trackTitle += DateUtils.formatDateTime(
                                            this, itemDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += item.uri;
                        title = trackTitle;
                    }
                } else {
                    title = activityTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                // Stop applies when the service holds this playlist, whichever track it is on.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    // A plain download: the third argument is false, matching AUTOPLAY false on
                    // the intent path below.
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent startDownloadIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(startDownloadIntent);
                }
                break;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the playlist's current index, which follows the service when the
                    // playlist object was shared in onServiceConnected.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Rewinds whatever track the service is on and clears the stored progress for
                    // the playlist's current item. The seek bar resets only when that track is the
                    // one shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
                        if (item != null) audioCacheService.setProgress(item.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case R.id.delete: {
                String uri = getCurrentFile();
                if (audioCacheService != null) {
                    // Deletion is direct when the cache service is bound; otherwise it goes as a
                    // DELETE intent. The screen updates from the DELETED broadcast either way.
                    audioCacheService.deleteCachedFile(uri);
                } else {
                    Intent deleteFileIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteFileIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startService(deleteFileIntent);
                }
                break;
            }
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    /**
     * Registered on the play, pause and buttons views. It builds entries only when the cache
     * service and a playlist are present. Downloadable uncached items get download, cancel,
     * stream, pause and stop entries; other items get play, pause and stop. Rewind and delete are
     * added last for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean isDownloadable = (item != null) && item.isDownloadable() && !audioCacheService.isCached(getCurrentFile());
                if (isDownloadable) {
                    // Ids 11 and 12 both start a download; onContextItemSelected passes true or
                    // false for the third startDownload argument respectively.
                    if (isDownloadable && downloadEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean enableMenuItem = true;
                    String uri = getCurrentFile();
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // The stream entry is hidden while the item is streaming, downloading,
                        // downloaded, playing or paused, so it is offered only when nothing is in
                        // progress for this uri.
                        enableMenuItem = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING)
                                && (status != CacheItem.CacheStatus.PAUSED);
                    }
                    if (enableMenuItem) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Play is offered unless this track is the one playing; pause only while it
                    // plays; stop while it plays or is paused.
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    } else {
                        // With no audio service, isCurrentTrackPlaying is false, so the first
                        // condition alone adds play and isPlaying is never called.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered only when the seek bar shows a position past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                if (audioCacheService.isCached(getCurrentFile()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context entries added above, matched by their numeric ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 11: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    Intent startDownloadIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                    startService(startDownloadIntent);
                }
                break;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent startDownloadIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startDownloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(startDownloadIntent);
                }
                break;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            }
            case 14: {
                // Forces streaming for this tap, whatever the preferred play mode is.
                playTrack(PlayMode.STREAM);
                break;
            }
            case 15: {
                playTrack(playerType);
                break;
            }
            case 16: {
                // Pause is sent only when the shown track is still the service's current one at
                // the moment of the tap.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;
            }
            case 17: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "net.mivorio.dev459376.app646883.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Same rewind as the options item: the service's track goes to 0, and the seek bar
                // resets only when that track is shown here.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        AudioItem currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
                        if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteFileIntent = new Intent(
                            "net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteFileIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFile());
                    startService(deleteFileIntent);
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adopts the playlist manager's loaded playlist when there is one and shows the intent's
     * TRACK_INDEX. Without that extra, the current trackIndex and screen stay as they were.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast24214_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate, so onStart can show the same episode
        // after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters: the playlist and track are shown first, then the play mode is read, the
     * services are bound, the receivers are registered, and finally the playback state is synced.
     * The binds and receivers are guarded by flags and null checks, so a second onStart before
     * onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from Podcast24214_PlaylistManager; a track restored from saved state
        // wins over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast24214_PlaylistManager.getLoadedPlaylist();
            playlist = Podcast24214_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The service is only bound here, not started; BIND_AUTO_CREATE creates it if needed.
        // playTrack later uses startService through startAndBindService.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent(
                    "net.mivorio.dev459376.app646883.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind follows the same requested-flag pattern as the audio bind, so onStop can
        // unbind a bind that has not connected yet.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "net.mivorio.dev459376.app646883.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and the null field after onStop
        // lets the next start register it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
            }
        }

        // Usually returns early on a first start because the audio service is not connected yet;
        // onServiceConnected calls it again then.
        syncPlaybackState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache list (directly or by intent), unbinds both services, unregisters all three
     * receivers and drops the seek bar and status view references. Unbinding clears both flags, so
     * onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache status list.
        if (audioCacheService != null) {
            audioCacheService.saveCache(CACHE_FILENAME);
        } else {
            Intent saveCacheIntent = new Intent(
                    "net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("net.mivorio.dev459376.app646883.extra.FILENAME", CACHE_FILENAME);
            startService(saveCacheIntent);
        }

        // Unbinding clears both flags so the next onStart binds again. A bind still pending, or
        // one whose binder gave no service, is unbound as well.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next onStart or sync looks these views up again instead of keeping the
        // old references.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A WHITE toolbar color means none was found, and the controls and header keep their
     * backgrounds. The icon color is applied in either case, with WHITE again meaning "derive it
     * from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarThemeColor) {
        if (toolbarColor != android.graphics.Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(toolbarThemeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability is decided by the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Per-screen cache file: selected with switchCache on connect, saved in onStop, and matched
     * against LOADED broadcasts.
     */
    private static final String CACHE_FILENAME = "Podcast24214_cache.dat";

    /**
     * Wires the play and pause buttons and the buttons container to their click listeners and
     * context menus, resolves podcastId, and restores the saved track index. The playlist is still
     * null at this point, so showing the restored track is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24214_activity_title);

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (podcastId == -1) {
            String activityClassName = "net.mivorio.dev459376.app646883.Podcast24214";
            podcastId = AppRegistry.getActivityIndex(this, activityClassName);
        }
        if (savedInstanceState != null) {
            // The restored index survives the playlist being null here, and onStart shows it once
            // the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast24214_PlaylistManager.getLoadedPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        // Load a Banner Ad into the Ad View
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Tints the controls from the theme right away; onToolbarSwatchReady may replace the color
        // later.
        applyThemeColor(android.graphics.Color.WHITE);
    }
}
