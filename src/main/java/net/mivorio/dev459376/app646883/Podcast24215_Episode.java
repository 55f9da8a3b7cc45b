/*
 * Shows one podcast episode from a playlist: its title, number, date, description and artist, plus
 * a seek bar, play and pause buttons, and menus to stream, download, cancel, delete, stop or
 * rewind it. onStart binds a playback service and an audio cache service and registers three
 * broadcast receivers. onStop saves the cache file, then unbinds and unregisters them. loadTrack
 * sets trackIndex and fills the views. The menus, playTrack and every receiver then work on that
 * track's URL, read through getCurrentFileUrl. Download and delete call the cache service directly
 * while it is bound, and otherwise send it an intent.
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
 * The hooks below give the superclass its analytics name, toolbar and parent-navigation settings.
 * The layout is supplied through the setContentView() override.
 */
public class Podcast24215_Episode extends MivorioActivity {

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable queries it
     * with the key "material".
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When false, the download
     * entries stay hidden whatever the cache status is.
     */
    static private boolean downloadEnabled = true;

    /**
     * View references start null and are filled by findViewById on first use. Each stays null if
     * the layout lacks the view, so every use checks for null first.
     */
    private TextView timeCurrent;
    /**
     * Flipped on each blinker run. It decides whether the next run shows or hides timeCurrent.
     */
    private boolean blinkVisible;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    /**
     * These four menu items are set in onCreateOptionsMenu. Until that runs they are null, and
     * updateGotoMenu and updateMenuItems leave the menu alone.
     */
    private MenuItem gotoTrackItem;
    /**
     * Comes from Podcast24215_PlaylistManager in onStart and onNewIntent, or is taken over from
     * the playback service in playbackConnection. Null means no track can be shown or played.
     */
    private Playlist playlist;
    /**
     * Palette swatch colour for the controls and header backgrounds. It is only set when
     * onToolbarSwatchReady gets a swatch other than -1.
     */
    private int accentColor;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * -1 until onCreate looks up this podcast's index by class name in AppRegistry.
     */
    int podcastId = -1;
    /**
     * Index of the shown track in playlist, with -1 meaning none is shown. Only loadTrack changes
     * it after onCreate, and onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item as a toolbar action. When false, it
     * removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Play mode for the play button and context item 15. It starts as STREAM, and each onStart
     * replaces it with the preference from PodcastPreferences.
     */
    private PlayMode sourceMode = PlayMode.STREAM;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. The
     * delayed status restore after a file deletion runs on it.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by playbackConnection. It is cleared in onStop and on disconnect, so every use must
     * allow for null.
     */
    private AudioService audioService;
    /**
     * True once the playback service has connected. startPlayback reads it to choose between
     * binding and refreshing the UI directly.
     */
    private boolean serviceBound;
    /**
     * True from the moment a playback bind is requested. onStart uses it to avoid a second bind,
     * and onStop uses it to know that unbindService is needed.
     */
    private boolean serviceStarted;
    /**
     * Set only by cacheConnection. Code that finds it null falls back to intents where one exists.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same role for the cache binding as serviceStarted has for playback. It is set before
     * bindService and cleared in onStop.
     */
    private boolean cacheBindRequested;
    /**
     * Starting tint colour. applyTint replaces it with a theme-derived colour or a palette colour.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Each listener is a single shared instance. updateControls hands one or the other to the
     * buttons container, matching the playing state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this detail screen can navigate up to, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs before onStart. At this point the playlist field is normally still null, so loading a
     * track usually happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24215_activity_title);

        // Long-pressing the play button, pause button or their container opens the context menu
        // built in onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // The podcast is found by its fully qualified class-name string, not by the class object.
        if (podcastId == -1) podcastId = AppRegistry.getActivityIndex(this, "net.mivorio.dev459376.app646883.Podcast24215");
        // The restored index is kept in trackIndex. If the playlist is not set yet, onStart loads
        // that index after fetching the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24215_PlaylistManager.getCurrentPlaylist();
                loadTrack(idx);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme. onToolbarSwatchReady may apply a palette
        // colour later.
        applyTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textBodyColor) {
        // A swatch of -1 means no palette colour, so the backgrounds keep their layout colour. The
        // tint is applied either way, and a text colour of -1 also falls back to the theme.
        if (swatchColor != -1) {
            accentColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyTint(textBodyColor);
    }

    /**
     * Tints the play and pause icons and the text views.
     * @param color palette swatch body text color, or -1 to take the tint from the toolbar theme
     */
    private void applyTint(int color) {
        // ThemeUtils returns 0 when the theme lacks the toolbar_theme attribute. In that case
        // tintColor keeps its previous value.
        if (color == -1) {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, id));
            }
        } else tintColor = color;
        ImageView view = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so later state changes can show or hide them without rebuilding the
        // menu. onPrepareOptionsMenu and updateMenuItems both read them.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            // Share is always shown as a toolbar action.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Every case except default sets handled to true, even when it does nothing because a
        // service or playlist is missing.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Jumps the screen to the track the playlist marks as current. A toast is shown
                // when the playlist has no current index or there is no playlist.
                if (playlist != null) {
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        loadTrack(idx);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share:
                // The text becomes the title, an optional parenthesised detail and the item's URI.
                // Example: title T, artist A, album B and a parsable date give "T (A, B, d) "
                // followed by the URI, where d is the abbreviated date. A date that does not parse
                // is left out.
                String shareString = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String description = "";
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateString != null && dateString.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            description = title + " (";
                            if (hasArtist) {
                                description = description + artist;
                                if (hasAlbum) description = description + ", " + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        description = description + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                description = description + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        description = description + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    description = description + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = description + ")";
                        }
                        shareString = title + " " + audioItem.uri;
                    }
                } else {
                    // With no playlist, the share text is only the activity title.
                    shareString = activityTitle;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built string is wrapped in the listening_to template and sent as plain text
                // to any app that accepts ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
                startActivity(intent);
                handled = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    // The direct call and the fallback intent both ask for a download without
                    // autoplay. The intent starts the cache service even when it is not bound.
                    audioCacheService.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(i);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                // Cancelling has no intent fallback, so nothing happens while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.stop:
                // Stops only when the service holds this playlist. The STOP goes by intent, so it
                // reaches the service as a start command.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                handled = true;
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // Reaching this line means isPlaylistPlaying returned true, so audioService is
                    // not null. The stored progress reset applies to the playlist's current item.
                    // The seek bar and time label reset only when the shown track is the service's
                    // current track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible only when the service holds this playlist, the playlist has a current
        // index, and that index differs from the shown one. Example: current 2 with track 5 shown
        // makes it visible; with current 5 it is hidden.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIdx = playlist.getCurrentIndex();
                boolean visible = (isSamePlaylist && (currentIdx != -1) && currentIdx != trackIndex);
                gotoTrackItem.setVisible(visible);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String from = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // "downloadable" means the item can be downloaded and is not cached yet. Download then
            // needs canDownload, cancel needs QUEUED or DOWNLOADING status through isQueued, and
            // delete needs the file to be cached.
            boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(from));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(from));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueued(from));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            // Without the download switch, the cache service or a playlist, all three cache items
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls in onStart read this intent. The old playlist
        // stays when the manager returns null, and a missing TRACK_INDEX leaves the shown track
        // unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast24215_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1) {
                loadTrack(i);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Read back in onCreate under the same key.
        state.putInt("Track", trackIndex);
    }

    /**
     * Runs on each return to the foreground, so every step here is guarded or repeatable. A
     * restored trackIndex wins over the intent's TRACK_INDEX.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24215_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast24215_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1) {
                        loadTrack(i);
                    }
                }
            }
        }
        // Re-read on every start, so a preference change takes effect the next time the screen
        // comes back.
        sourceMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind Playback service
        if (!serviceBound && !serviceStarted) {
            // The flag is set before bindService returns, so a second onStart before the
            // connection arrives does not bind again.
            serviceStarted = true;
            Intent i = new Intent("net.mivorio.dev459376.app646883.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The same player-type value goes out with every PLAY intent and is checked by
            // AudioServiceReceiver and playbackConnection.
            i.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind Audio Cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is bound on its own. cacheConnection switches it to this podcast's
            // cache file once connected.
            cacheBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null while unregistered. onStop unregisters and clears it, so
        // this block registers exactly once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, filter);
        }

        // Register file downloader listener
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) this.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Register audio cache service listener
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) this.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // While the playback service is not yet connected, this only looks up the seek bar.
        // playbackConnection calls it again once the service is bound.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the unbinding below, so the bound service can still be called
        // directly. Otherwise a SAVE_CACHE intent carries the same file name.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast24215_cache.dat");
        } else {
            Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("net.mivorio.dev459376.app646883.extra.FILENAME", "Podcast24215_cache.dat");
            startService(i);
        }

        // Each unbind is guarded by the flag set when its bind was requested. The service
        // references are cleared so no code path uses them after the screen stops.
        if (serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBindRequested) {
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
        // Clearing these two views makes setStatusText and getSeekBar look them up again after the
        // next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // A track that can be downloaded but is not cached offers download-and-play and
                // download while downloads are allowed. It also offers cancel while queued or
                // downloading, and stream when canStream allows it.
                if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFileUrl())) {
                    if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentFileUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(getCurrentFileUrl())) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered only when the seek bar is past zero. Delete is offered
                // whenever the file is cached, whichever branch ran above.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(getCurrentFileUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips an id the menu already has, so one id never appears twice.
     */
    static private void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            // 11 downloads with autoplay, so the DOWNLOADED broadcast starts playback. 12
            // downloads without it.
            case 11:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true);
                } else {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                    startService(i);
                }
                break;
            case 12:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, false);
                } else {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            case 13:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            case 14:
                // 14 always streams; 15 plays in the preferred sourceMode.
                handled = true;
                playTrack(PlayMode.STREAM);
                break;
            case 15:
                handled = true;
                playTrack(sourceMode);
                break;
            case 16:
                handled = true;
                // 16 pauses only when the shown track is the service's current one. 17 stops only
                // when the service holds this playlist.
                if (isCurrentTrackPlaying()) pausePlayback();
                break;
            case 17:
                handled = true;
                if (isPlaylistPlaying()) {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case 18:
                handled = true;
                // 18 is the same rewind as the options-menu rewind, including the progress reset
                // on the playlist's current item.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                handled = true;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent i = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Streaming is allowed unless the file is already streaming, downloading, downloaded, playing
     * or paused. It returns false while the cache service is unbound.
     */
    private boolean canStream(String from) {
        boolean ok = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(from);
            if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) ok = true;
        }
        return ok;
    }

    /**
     * A download is allowed unless the file is queued, downloading, downloaded or playing, so a
     * paused or cancelled file may download again. It returns false without the cache service.
     */
    private boolean canDownload(String from) {
        boolean ok = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(from);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) ok = true;
        }
        return ok;
    }

    /** Shows the playlist track at the given index. */
    private void loadTrack(int idx) {
        // A missing playlist or item returns before trackIndex changes, so the screen keeps
        // showing the previous track.
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(idx);
        if (audioItem == null) return;
        this.trackIndex = idx;
        String trackTitle = audioItem.title;
        String description = audioItem.description;
        String dateString = audioItem.date;
        // A parsable date is shown relative to now, abbreviated and to the minute. An unparsable
        // date is shown as it stands, and an empty or null date hides the date view.
        if (dateString != null && dateString.length() > 0) {
            Date date = DateParser.parse(dateString);
            Date now = new Date();
            if (date != null) {
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        } else {
            dateString = "";
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) titleTextView.setText(trackTitle);
        TextView trackNumberText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The number is 1-based: index 0 of a 12-item playlist fills x_of_y with 1 and 12.
            String trackNumberString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackNumberText != null) {
                trackNumberText.setText(trackNumberString);
                trackNumberText.setVisibility(View.VISIBLE);
            }
        } else  if (trackNumberText != null){
            trackNumberText.setVisibility(View.GONE);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateString);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description text, so the view never keeps the
            // previous track's text.
            if (description != null) {
                descriptionTextView.setText(description);
            } else {
                descriptionTextView.setText(getString(R.string.no_description));
            }
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistSeparator = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // The artist row is shown only for an item with an artist.
        if (audioItem.artist != null && audioItem.artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(audioItem.artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistSeparator != null) {
                artistSeparator.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        // The cache status and saved position go first. The playback-state block below can then
        // overwrite them for the service's current track.
        updateStatus(audioItem.uri);
        updateProgress(audioItem.uri);
        // The seek bar maximum is the item's duration times 1000, so a duration of 1800 gives
        // 1800000. A duration of 0 or less leaves the previous total time and maximum.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
        }
        // Both menu updates only touch items whose visibility changes, and then ask for the menu
        // to be prepared again.
        updateGotoMenu();
        updateMenuItems();
        if (audioService != null) {
            // Only the service's current track takes its playback state; any other track shows
            // play and keeps the cache status set above.
            boolean isPlaying = audioService.isPlaying() && isCurrentTrackPlaying();
            updateControls(isPlaying);
            // The state is null for any track other than the service's current one, so none of the
            // branches below runs for it.
            AudioService.PlaybackState state = isCurrentTrackPlaying() ? audioService.getPlaybackState() : null;
            if (state == AudioService.PlaybackState.Playing) {
                syncPlaybackUi();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        new StringBuilder("Podcast (").append(AppRegistry.getPodcastName(this, podcastId)).append(")");
    }

    /**
     * True when the bound service holds this same playlist, whether or not audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True while the cache service reports the file as queued or downloading. False when the cache
     * service is unbound.
     */
    private boolean isQueued(String from) {
        boolean ok = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(from);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) ok = true;
        }
        return ok;
    }

    /**
     * True when the service holds this playlist and its current index equals trackIndex. Paused
     * and stopped states also count.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String from) {
        return (from != null && (from.length() > 0) && from.equals(getCurrentFileUrl()));
    }

    /**
     * Plays the shown track by one of these routes. An asset or local item plays from the seek bar
     * position. A live stream does nothing. A remote item plays from the cache, or streams
     * in STREAM mode, or starts a download that autoplays when done. It returns at once when the
     * index is not valid in the playlist.
     */
    private void playTrack(PlayMode sourceMode) {
        // Handing this playlist to the service first lets the TRACK_INDEX in the PLAY intent refer
        // to this playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isAsset() || item.isLocal()) {
                Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar position, and the same value is stored as the
                // file's progress. Example: the bar at 60000 sends SEEK_TO 60000 and stores 60000.
                int position = getSeekPosition();
                intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", position);
                if (audioCacheService != null) audioCacheService.setProgress(item.uri, position);
                setStatusText(CacheItem.CacheStatus.PLAYING);
                startPlayback(intent);
            } else if (item.type.isLiveStream()) {
            } else if (item.isDownloadable()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isCached(item.uri)) {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        // When the service is already streaming this same file, the label reads
                        // STREAMING even though the file is cached now.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            setStatusText(CacheItem.CacheStatus.STREAMING);
                        } else {
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                        }
                        startPlayback(intent);
                    } else if (sourceMode == PlayMode.STREAM) {
                        Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                        } else {
                            setStatusText(CacheItem.CacheStatus.STREAMING);
                        }
                        startPlayback(intent);
                    } else if (canDownload(item.uri)) {
                        String from = item.uri;
                        if (from != null && (from.length() > 0)) {
                            // A download needs external storage. A failed start or missing storage
                            // is reported by a toast, and no playback begins.
                            if (CacheSettings.isExternalStorageAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                boolean success = audioCacheService.startDownload(from, false, true);
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void pausePlayback() {
        // Pauses only when the shown track is the service's current one. The cache status is set
        // to PAUSED before the PAUSE intent goes out.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY blank the status line. Every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text in place of a status label, for example a byte count, an error or
     * "buffering".
     */
    private void setStatusMessage(String s) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    private int getSeekPosition() {
        // 0 when the layout has no seek bar, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void startPlayback(Intent intent) {
        // startService keeps the service running apart from the binding. If not yet bound, it
        // binds and the connection callback refreshes the UI; if bound, the UI is refreshed now.
        startService(intent);
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    private void updateStatus(String from) {
        // Nothing happens while the cache service is unbound, so the status line keeps its
        // previous text.
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(from);
            setStatusText(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no track is shown. Every broadcast check requires a
     * non-empty URL, so "" never matches one.
     */
    private String getCurrentFileUrl() {
        String from = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) from = audioItem.uri;
        }
        return from;
    }

    private void updateProgress(String from) {
        // Only a saved position above 0 moves the seek bar, so a position of 0 leaves the bar and
        // time label as they were.
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(from);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    private SeekBar getSeekBar() {
        // onStop clears seekBar, so the first call after a restart looks it up again.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Modify the Goto menu item visibility
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean isCurrent = gotoTrackItem.isVisible();
            // Example: the service playing index 3 of this playlist while index 5 is shown makes
            // goto visible. The menu is invalidated only when the visibility changes.
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist != null && (playlist.getCurrentIndex() != trackIndex));
            if (isCurrent != shouldShow) {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String s) {
        // The view is cached on first lookup and never cleared by onStop.
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setText(s);
        }
    }

    private void updateMenuItems() {
        // Becomes true when any item's visibility changes, so a call that changes nothing does not
        // rebuild the menu.
        boolean override = false;
        if (audioCacheService != null && playlist != null) {
            String from = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Here cancel shows only for DOWNLOADING status, and the downloadEnabled switch is not
            // read. Download and delete follow the same rules as onPrepareOptionsMenu.
            boolean downloadable = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCached(from));
            if (downloadItem != null) {
                boolean isCurrent = downloadItem.isVisible();
                boolean shouldShow = downloadable && canDownload(from);
                if (isCurrent != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    override = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCurrent = cancelDownloadItem.isVisible();
                boolean shouldShow = downloadable && audioCacheService != null && audioCacheService.getStatus(from) == CacheItem.CacheStatus.DOWNLOADING;
                if (isCurrent != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    override = true;
                }
            }
            if (deleteItem != null) {
                boolean isCurrent = deleteItem.isVisible();
                boolean shouldShow = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCached(getCurrentFileUrl());
                if (isCurrent != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    override = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                override = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                override = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                override = true;
            }
        }
        // Invalidating makes the system call onPrepareOptionsMenu again, and that recomputes all
        // three items.
        if (override) supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String s) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    private void resetProgress() {
        // Used when the shown track is stopped, or when a state broadcast is not about it.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        // Called once a download finishes, is cancelled or fails for the shown file.
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    // Initialize UI from playback status
    private void syncPlaybackUi() {
        // Looked up again on each call, so the reference is fresh after onStop cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
            // For the service's current, prepared track, the bar takes its maximum, position and
            // total time from the service. The progressUpdater loop starts only while it is
            // playing.
            if (audioService.isPrepared() && isCurrentTrack) {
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Any other track shows its saved cache position, or 0 when none is saved. Without
                // a cache service or item, only the bar is reset.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the service only for its current track. For other tracks the new
            // position is only stored as cache progress, and playTrack later sends it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (isCurrentTrack) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) { }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only while the service plays the shown track.
            updateControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Example: a cache status of DOWNLOADED is returned as it is. NONE, or an unbound cache
     * service, returns statusIfNone.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentFileUrl, CacheItem.CacheStatus statusIfNone) {
        CacheItem.CacheStatus status = audioCacheService != null
            ? audioCacheService.getStatus(currentFileUrl)
            : CacheItem.CacheStatus.NONE;
        return status == CacheItem.CacheStatus.NONE ? statusIfNone : status;
    }

    /**
     * Acts only on broadcasts whose FROM_URI is the shown track's URL. Progress updates the status
     * text and bar; cancel and error hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        long total = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0);
                        long progress = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0);
                        // A total of 0 means the size is unknown, so only the bytes received so
                        // far are shown and the progress bar is not touched.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Progress and total both go through scaleBytes, so the bar's max and
                            // progress share a unit and fit an int. The bar hides once progress
                            // reaches the total.
                            int progressKb = TimeFormatter.scaleBytes(progress);
                            int totalKb = TimeFormatter.scaleBytes(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Each progress tick rechecks the menu items. Only an actual visibility
                        // change rebuilds the menu.
                        updateMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown through the
                        // error_message template. Otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for this podcast's cache file or for the shown track's URL,
     * updating the status line and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                // Only a load of this podcast's cache file refreshes the menu, since other screens
                // use other cache files.
                if (filename != null && filename.equals("Podcast24215_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // AUTOPLAY is true when the download came from playTrack or context item
                        // 11. The file is then played at once, starting at the seek bar position.
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                        if (autoplay) {
                            Intent i = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            setStatusText(CacheItem.CacheStatus.PLAYING);
                            if (from != null && audioCacheService != null && playlist != null) {
                                // -1 stands for "the service is not on this track". Then only the
                                // status is written, and the stored progress is left unchanged.
                                int position = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCacheService.setStatusAndProgress(from, position, CacheItem.CacheStatus.PLAYING);
                                } else {
                                    audioCacheService.setStatus(from, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            i.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                            // Like the PLAY intents of playTrack, this one resumes from the seek bar
                            // position.
                            i.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", getSeekPosition());
                            startPlayback(i);
                        } else {
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                            if (from != null && audioCacheService != null && playlist != null) {
                                int position = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCacheService.setStatusAndProgress(from, position, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        // The deletion message stays for 4500 ms. The runnable then shows the
                        // service state, or the cache status when the service is idle or unbound,
                        // and refreshes the menu.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null)
                                                setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else {
                                        if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24215_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in FILE, not FROM_URI. STATUS must be the name of
                // a CacheStatus constant, because Enum.valueOf throws IllegalArgumentException for
                // any other string.
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if (from != null && (from.length() > 0)) {
                    if (from.equals(getCurrentFileUrl())) {
                        String statusString = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * On connect the service's playlist is reconciled with this screen's. If the service's is
     * empty it takes ours; if it is the same, ours is replaced by the service's instance; if it
     * differs, ours replaces it only when that one is not preparing, playing or paused.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                syncPlaybackUi();
                if (playlist != null) {
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(playbackPlaylist)) {
                        playlist = playbackPlaylist;
                    } else if (playbackPlaylist.state != AudioService.PlaybackState.Preparing &&
                            playbackPlaylist.state != AudioService.PlaybackState.Playing &&
                            playbackPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // When the shown track is the playlist's current one, the service is paused
                    // and the items match, blinking stops.
                    boolean isPaused = (audioService != null
                            && (playlist.getCurrentIndex() == trackIndex
                            && audioService.playbackState == AudioService.PlaybackState.Paused));
                    if (isPaused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                } else {
                    // Opened with no playlist of its own, the screen adopts the service's
                    // playlist. This needs player type 2 and a class name that equals the
                    // playlist's ownerClassName or contains its ownerName. It then shows the
                    // service's current track.
                    Playlist playbackPlaylist = audioService.getPlaylist();
                    if (playbackPlaylist != null && playbackPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String name = Podcast24215_Episode.this.getClass().getName();
                        if (name.equals(playbackPlaylist.ownerClassName) ||
                                name.contains(playbackPlaylist.ownerName)) {
                            playlist = playbackPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // serviceStarted stays true here, so onStop still unbinds the connection.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // switchCache runs before any status query, so every later lookup reads this podcast's
        // cache file. The stored progress is applied only to a track that is not the service's
        // current one, because syncPlaybackUi shows the live position for that one.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchCache("Podcast24215_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        boolean isCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentTrack) updateProgress(audioItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run shows or hides timeCurrent, whichever it did not do last time. startBlink and
     * stopBlink control when it runs.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlink() {
        // Stopping does not set the label's visibility, so it keeps whatever the last run left.
        if (blinker != null) blinker.stop();
    }

    private void startBlink() {
        // Nothing starts until setCurrentTime has looked up timeCurrent. The label is made visible
        // as blinking starts.
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted on the seek bar every 1000 ms and reposted only while the service is playing, so a
     * pause or stop ends the loop. The bar moves only for the service's current track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
                if (isCurrentTrack) {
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
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The container's click goes to pause while playing and to play otherwise, matching which
     * button is visible.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView  == null) buttonsView= findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton !=  null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(sourceMode);
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Each field is null while its receiver is unregistered. onStart and onStop rely on that.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Follows the playback service's state, position, track and error broadcasts, as long as they
     * concern this playlist's shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");
                // Only broadcasts for this player type about the shown track count. It must be the
                // playlist's current index, and the broadcast item must equal the playlist's
                // current item. Any other state broadcast resets the shown track to idle with the
                // play button.
                if (playerType == 2 && playlist != null && audioItem != null) {
                    boolean match = playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem());
                    if (match) {
                        // The playing state sets the buttons and then one of four display
                        // branches: Playing, Paused, Stopped or Preparing.
                        updateControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            syncPlaybackUi();
                            startBlink();
                            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                        } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                            stopBlink();
                            setStatusText(CacheItem.CacheStatus.PAUSED);
                        } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            startBlink();
                            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                        } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                            startBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // When playback of the shown track starts, the goto item is refreshed, and
                        // it hides because the current index now equals trackIndex.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGotoMenu();
                        }
                    } else {
                        resetProgress();
                        updateControls(false);
                        startBlink();
                    }
                } else {
                    resetProgress();
                    updateControls(false);
                    startBlink();
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
                String from = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                // The position is applied only when the broadcast's file is the shown track's URL.
                // It is also stored as that file's progress.
                if (isCurrentFile(from)) {
                    int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) audioCacheService.setProgress(from, position);
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index arrives as -1. loadTrack then finds no item and keeps the
                // current track.
                int idx = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track of this playlist.
                if (idx != trackIndex && isPlaylistPlaying()) {
                    loadTrack(idx);
                }
            } else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
                // Shows the ERROR label only while the service is bound, whichever track the error
                // came from.
                if (audioService != null) setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }
}
