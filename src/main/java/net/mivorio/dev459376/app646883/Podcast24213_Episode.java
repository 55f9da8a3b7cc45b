/*
 * Shows one episode of a podcast playlist (title, position in the list, relative date, artist,
 * description, play time) and drives playback and downloads for it through two bound services:
 * AudioService for playing and AudioCacheService for cache status, downloads and saved progress.
 * onStart picks the playlist and track, binds both services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds and unregisters, so service references and
 * receivers are live only between those calls. currentIndex is the shown track, and most refreshes
 * compare the service's playlist and currentTrackIndex with it to decide whether this episode is
 * the one playing. Requests go to a bound service directly, or as intents through startService
 * when it is not bound yet.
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

import net.mivorio.dev459376.app646883.AudioService.PlaybackState;
import net.mivorio.dev459376.app646883.CacheItem.CacheStatus;

public class Podcast24213_Episode extends MivorioActivity
{
    /**
     * Position of this podcast in AppRegistry. It is looked up once in onCreate while it is still
     * -1, and later only feeds the podcast name that loadTrack passes to AppRegistry.
     */
    int registryId = -1;
    /**
     * Playlist index of the episode on screen. It stays -1 until loadTrack finds an item at a
     * requested index, and it is written to the instance state under "Track" so a recreated screen
     * can return to the same episode.
     */
    private int currentIndex = -1;
    /**
     * Vibrant swatch colour from onToolbarSwatchReady. It is kept only when the swatch is not -1,
     * and it is applied to the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the share item. When true, it pins it as an
     * always-shown action with its own icon.
     */
    private boolean showShareAction = true;   // Handle share button on toolbar
    /**
     * Route used by the play button and the plain play entry. The STREAM value holds only until
     * the first onStart, which replaces it with the preference from PodcastPreferences.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Main-thread handler that delays restoring the status line after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the time and status texts. applyColors replaces it
     * with the swatch text colour or a colour contrasting with the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * The play button, pause button and their container are looked up lazily and reused.
     * updateButtons swaps their visibility and the container's click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Playlist shown by this screen. When the audio service holds an equal list,
     * onServiceConnected replaces this reference with the service's instance, so both share the
     * same current index and state.
     */
    private Playlist playlist;
    /**
     * Cached status line; onStop resets it to null, so the next writer looks it up again.
     */
    private TextView statusTextView;
    /**
     * Menu items captured in onCreateOptionsMenu. They are null until the options menu exists,
     * which is why every refresh method checks them for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Visibility phase of the blinking current-time text, flipped on each blinkRunner tick.
     */
    private boolean blinkVisible;

    /**
     * audioBound is true only once onServiceConnected received a live service. audioBindRequested
     * is true from the bindService call until onStop. The second flag stops onStart from binding
     * twice while a connection is pending and tells onStop that unbindService is still owed.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Same pair of flags for the cache service: bound after the connection arrives, requested from
     * bindService until onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * One listener instance each, so updateButtons can point the buttons container at pause while
     * playing and at play otherwise, without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Read by onCreateContextMenu for the download entries and by onPrepareOptionsMenu for the
     * download, cancel and delete items.
     */
    private static boolean downloadsEnabled = true; // Set this to false to disable downloads

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Label under which this screen is reported to the base class's analytics.
        return "Podcast Episode";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when parentChecker accepts this activity for
        // the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling, so the activity closes even if the
        // base class would handle back in some other way.
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantRgb, int textRgb)
    {
        // A vibrant colour of -1 leaves the default backgrounds alone. The text colour always goes
        // to applyColors, which treats its own -1 as "derive from the theme".
        if (vibrantRgb != -1)  // -1 means default color
        {
            toolbarColor = vibrantRgb;
            // The controls bar and the episode header both take the toolbar colour; a layout
            // without either view simply skips it.
            LinearLayout layout = ((LinearLayout) findViewById(R.id.music_controls));
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
            layout = ((LinearLayout) findViewById(R.id.episode_header));
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(textRgb);
    }

    private SeekBar getSeekBar()
    {
        // Lazy lookup. Callers call this and then use the seekBar field directly, relying on this
        // call to have filled it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private CacheItem.CacheStatus resolveCacheStatus(final String filePath, CacheItem.CacheStatus defaultStatus)
    {
        // The cache's status wins unless it is NONE or no cache is bound. For example, a cached
        // DOWNLOADED status returns DOWNLOADED, while NONE or an unbound cache returns
        // defaultStatus, such as PLAYING.
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(filePath) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }

    private void applyColors(int swatch)
    {
        // With swatch -1 the colour comes from the toolbar theme attribute. If that attribute
        // resolves to 0, iconColor keeps whatever value it had before.
        if (swatch == -1)
        {
            int themeIndex = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0)
                iconColor = ThemeUtils.getContrastingColor(ThemeUtils.getThemeColor(this, themeIndex));
        }
        else
            iconColor = swatch;

        ImageView image = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's own alpha shape and paints it in iconColor, so the glyphs
        // recolour without a background square.
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(iconColor);
    }

    private void startAndBind(Intent intent)
    {
        // startService always runs, so the audio service receives the intent's action even before
        // binding. Binding happens only once; when already bound the UI refreshes at once,
        // otherwise onServiceConnected performs that refresh.
        startService(intent);
        if (!audioBound)
        {
            // Setting the requested flag here lets onStop know an unbind is owed even if the
            // connection never arrives.
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    private static void addContextItem(ContextMenu menu, int itemId, int stringId)
    {
        // An id already in the menu is skipped, so items reached through more than one branch
        // appear only once.
        MenuItem menuItem = menu.findItem(itemId);
        if(menuItem == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }

    private void setCacheStatusText(final CacheItem.CacheStatus cacheStatus)
    {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            // STOPPED and READY leave the status line blank; every other status shows its own
            // label.
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Play routes: assets or local files play directly, and a cached remote file plays from the
     * cache. An uncached remote file streams in STREAM mode and is otherwise downloaded with
     * autoplay. Items that match none of these are not played.
     */
    private void startPlayback(PlayMode playerMode)
    {
        // The playerMode parameter hides the field, so the stream context entry can force STREAM
        // whatever the preference says. An index outside the playlist does nothing at all.
        if (playlist != null && playlist.isValidIndex(currentIndex))
        {
            if (audioService != null)
            {
                // The service gets this playlist before the PLAY intent goes out, so TRACK_INDEX
                // is read against the same list. When the service is not bound yet, the intent
                // alone carries the index and player type.
                audioService.setPlaylist(playlist);
                // The podcast player type marks playback started by this kind of screen. The
                // receivers and onServiceConnected filter on the same value.
                audioService.playerType = Podcast24213.PODCAST_PLAYER_TYPE;
                audioService.setUseCache(true);
            }

            AudioItem item = playlist.getItem(currentIndex);
            if (item != null)
            {
                // Assets and local files need no cache lookup: the start position is taken from
                // the seek bar and saved to the cache before playback starts.
                if (item.isAsset() || item.isLocal()) // play directly
                {
                    Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", Podcast24213.PODCAST_PLAYER_TYPE);
                    // The start position is the seek bar's progress, or 0 when there is no seek
                    // bar. A drag on an idle episode therefore becomes the next starting point.
                    int seekTo = getSeekPosition();
                    intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekTo); // Make sure progress is persisted
                    setCacheStatusText(CacheStatus.PLAYING);
                    startAndBind(intent);
                }
                else if (!item.type.isLiveStream() && item.isDownloadable())  // remote, not internal
                {
                    if (cacheService != null)
                    {
                        // A cached file plays whatever playerMode says, because a cached copy is
                        // always preferred over the network.
                        if (cacheService.isCached(item.uri))     // cache has file, play from cache
                        {
                            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", Podcast24213.PODCAST_PLAYER_TYPE);
                            int seekTo = getSeekPosition();
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo); // make sure progress is saved
                            // STREAMING is shown when the service is already streaming this same
                            // uri, so the text does not claim a finished file that is still
                            // filling.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                setCacheStatusText(CacheStatus.STREAMING);  // playing partial cache -- so mark as streaming
                            else
                                setCacheStatusText(CacheStatus.PLAYING);    // caching complete -- mark as playing
                            startAndBind(intent);
                        }
                        else if (playerMode == PlayMode.STREAM) // stream from source
                        {
                            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", currentIndex);
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", Podcast24213.PODCAST_PLAYER_TYPE);
                            int seekTo = getSeekPosition();
                            intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo); // make sure progress is saved
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                                setCacheStatusText(CacheStatus.PLAYING);    // caching complete -- mark as playing
                            else
                                setCacheStatusText(CacheStatus.STREAMING);  // playing partial cache -- so mark as streaming
                            startAndBind(intent);
                        }
                        else if (isDownloadAvailable(item.uri))    // play locally, so download now (if possible)
                        {
                            final String sourceUri = item.uri;
                            if (sourceUri != null && sourceUri.length() > 0)
                            {
                                if (CacheSettings.isExternalStorageAvailable())    // make sure external storage is available
                                {
                                    // Progress is stored before the download starts, so the
                                    // autoplay after DOWNLOADED seeks to where the user left the
                                    // bar.
                                    cacheService.setProgress(item.uri, getSeekPosition());   // Make sure progress is persisted
                                    // The final true asks for autoplay. The cache receiver's
                                    // DOWNLOADED branch then sees AUTOPLAY and starts playback
                                    // itself.
                                    boolean success = cacheService.startDownload(sourceUri, false, true);  // autoplay once downloaded
                                    if (!success)
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void updateButtons(boolean isPlaying)
    {
        // Views are looked up on first use. A layout lacking any of them just skips that part.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // The container's listener follows the state: while playing, a tap anywhere on it pauses;
        // otherwise it starts playback.
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Uses the field playerMode, which onStart loaded from preferences.
            startPlayback(playerMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The pause request only takes effect when this track is the one the service is
            // playing.
            pausePlayback();
        }
    }

    private boolean isDownloadAvailable(String filePath)
    {
        // Without a cache service nothing can be downloaded. A status such as NONE, CANCELLED or
        // ERROR counts as available, while the four listed states mean a download is pending,
        // running or done.
        boolean isAvailable = false;
        if (cacheService != null)
        {
            CacheStatus cacheStatus = cacheService.getStatus(filePath);
            isAvailable = (cacheStatus != CacheStatus.QUEUED &&
                    cacheStatus != CacheStatus.DOWNLOADING &&
                    cacheStatus != CacheStatus.DOWNLOADED &&
                    cacheStatus != CacheStatus.PLAYING);
        }
        return isAvailable;
    }

    private void loadTrack(int trackIndex)
    {
        // A null playlist or a null item at trackIndex returns at once and leaves currentIndex and
        // every view unchanged.
        if (playlist != null)
        {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null)
            {
                // Set before anything else, because getCurrentFilePath and the later status and
                // menu refreshes read this field.
                currentIndex = trackIndex;
                String title = currentTrack.title;
                String description = currentTrack.description;
                String publishDateStr = currentTrack.date;
                String subSourceHeading = currentTrack.artist != null ? currentTrack.artist : "";
                String dateFormattedStr = "";
                if(publishDateStr != null && publishDateStr.length() > 0)
                {
                    // A parsable date becomes a relative span against now; an unparsable one is
                    // shown as the raw string from the feed.
                    Date publishDate = DateParser.parse(publishDateStr);
                    Date currentDate = new Date();
                    if(publishDate != null)
                    {
                        // Minimum resolution is one minute, so spans shorter than a minute are not
                        // shown in seconds.
                        long minResolution = DateUtils.MINUTE_IN_MILLIS;
                        // The two ABBREV flags shorten the units and month names. For example, a
                        // date two hours before now comes out as an abbreviated "2 hours ago"
                        // style phrase.
                        CharSequence dateStr = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), minResolution, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateFormattedStr = dateStr.toString();
                    }
                    else
                        dateFormattedStr = publishDateStr;
                }
                TextView textHeading = (TextView) findViewById(R.id.title_text);
                if (textHeading != null)
                    textHeading.setText(title);

                textHeading = (TextView) findViewById(R.id.track_text);
                if (currentIndex != -1 && playlist != null)
                {
                    // The label is 1-based: currentIndex 2 in a playlist of 10 items formats as 3
                    // of 10.
                    String trackCountString = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
                    if (textHeading != null)
                    {
                        textHeading.setText(trackCountString);
                        textHeading.setVisibility(View.VISIBLE);
                    }
                }
                else if (textHeading != null)
                    textHeading.setVisibility(View.GONE);
                textHeading = (TextView) findViewById(R.id.date_text);
                // An empty formatted date hides the date row instead of showing a blank line.
                if(dateFormattedStr != null && dateFormattedStr.length() > 0)
                {
                    if (textHeading != null)
                    {
                        textHeading.setText(dateFormattedStr);
                        textHeading.setVisibility(View.VISIBLE);
                    }
                }
                else if (textHeading != null)
                    textHeading.setVisibility(View.GONE);

                TextView descriptionHeading = (TextView) findViewById(R.id.description_text);
                if(descriptionHeading != null)
                {
                    // Only a null description gets the placeholder; an empty string is shown as it
                    // is.
                    if (description != null)
                        descriptionHeading.setText(description);
                    else
                        descriptionHeading.setText(getString(R.string.no_description));
                }

                textHeading = (TextView) findViewById(R.id.artist_heading);
                View headingSeperatorView = findViewById(R.id.artist_line);
                TextView valueHeading = (TextView) findViewById(R.id.artist_text);

                // Without an artist the artist rows take the hiding branch.
                if(subSourceHeading.length() > 0)
                {
                    if(textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if(headingSeperatorView != null)
                        headingSeperatorView.setVisibility(View.VISIBLE);
                    if(valueHeading != null)
                    {
                        valueHeading.setText(subSourceHeading);
                        valueHeading.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if(headingSeperatorView != null)
                        headingSeperatorView.setVisibility(View.GONE);
                    if(valueHeading != null)
                        valueHeading.setVisibility(View.GONE);
                }
                // Both calls do nothing while the cache service is unbound. Once it is bound,
                // cacheConnection repeats the same work.
                refreshCacheStatus(currentTrack.uri);
                showCachedProgress(currentTrack.uri);

                // A duration of 0 or less leaves the previous total-time text and seek bar maximum
                // in place. Otherwise the maximum becomes duration × 1000, for example 90 → 90000.
                if (currentTrack.duration > 0)
                {
                    String durationText = TimeFormatter.formatDuration(currentTrack.duration);
                    setTotalTime(durationText);
                    if (getSeekBar() != null)
                        seekBar.setMax(currentTrack.duration * 1000);
                }

                // Menus are refreshed after currentIndex changes, since go-to-track, download,
                // cancel and delete all depend on the shown track.
                refreshMenuItems();
                refreshCacheMenus();
                // Buttons, blinking and status mirror the service's overall playback state.
                // Without a bound service this is left to onServiceConnected.
                if (audioService != null)
                {
                    updateButtons(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == PlaybackState.Playing)
                    {
                        updatePlaybackUi();
                        stopBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFilePath(), CacheStatus.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused)
                    {
                        startBlink();
                        setCacheStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFilePath(), CacheStatus.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentIndex);
                            if (item != null && item.isDownloadable())
                            {
                                // Buffering is announced only for downloadable items with no
                                // cached copy, because a cached file starts without network
                                // buffering.
                                if (cacheService == null || !cacheService.isCached(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                new StringBuilder("Podcast (").append(AppRegistry.getPodcastName(this, registryId)).append(")");
            }
        }
    }

    private boolean isPlaylistActive()
    {
        // True whenever the service holds an equal playlist, whichever track it is on.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloadQueued(String filePath)
    {
        boolean isQueued = false;
        if (cacheService != null)
        {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filePath);
            // Only QUEUED and DOWNLOADING count as queued; the cancel entries use this test.
            isQueued = (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
        }
        return isQueued;
    }

    private boolean isCurrentTrackActive()
    {
        // Stricter than isPlaylistActive: the service must also be on the track shown here.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
    }

    private boolean isCurrentFile(String currentFile)
    {
        // Null and empty names never match, so a broadcast without a file cannot match the empty
        // path returned when no item is shown.
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFilePath());
    }

    private void pausePlayback()
    {
        // Pausing applies only when the service plays this exact track, so pausing from a screen
        // showing another episode does nothing.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentIndex)
        {
            if (cacheService != null)
                cacheService.setStatus(getCurrentFilePath(), CacheStatus.PAUSED);

            startService(new Intent("net.mivorio.dev459376.app646883.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    private int getSeekPosition()
    {
        // Falls back to 0 when the layout has no seek bar, so playback then starts from the
        // beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void refreshCacheStatus(String filePath)
    {
        // No cache service means no change to the status line.
        if (cacheService != null)
            setCacheStatusText(cacheService.getStatus(filePath));
    }

    /**
     * Returns "" when there is no playlist or no item at currentIndex.
     */
    private String getCurrentFilePath()
    {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        // The item's uri doubles as the key for every cache lookup, status and progress call in
        // this class.
        return item != null ? item.uri : "";
    }

    private void showCachedProgress(String filePath)
    {
        if (cacheService != null)
        {
            int seekPosition = cacheService.getProgress(filePath);
            // Only positive progress is applied. A saved 0 leaves the seek bar and time text as
            // they were.
            if (seekPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void refreshCacheMenus()
    {
        // Each item is changed and dirty set only when its visibility really differs, so the
        // frequent progress broadcasts do not rebuild the menu every time.
        boolean dirty = false;
        if (cacheService != null && playlist != null)
        {
            String currentFilePath = getCurrentFilePath();
            AudioItem currentTrack = playlist.getItem(currentIndex);
            // Download and cancel apply only to a downloadable item that is not cached yet.
            boolean showDownloadMenus = (currentTrack != null &&
                    currentTrack.isDownloadable() &&
                    !cacheService.isCached(currentFilePath));
            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = (showDownloadMenus && isDownloadAvailable(currentFilePath));
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel appears here only while the cache reports DOWNLOADING for the shown uri.
                boolean shouldBeVisible = (showDownloadMenus && cacheService != null && cacheService.getStatus(currentFilePath) == CacheStatus.DOWNLOADING);
                {
                    if (visible != shouldBeVisible)
                    {
                        cancelDownloadItem.setVisible(shouldBeVisible);
                        dirty = true;
                    }
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                // Delete follows the cache alone, so any cached uri can be deleted, downloadable
                // or not.
                boolean shouldBeVisible = cacheService.isCached(getCurrentFilePath());
                {
                    if (visible != shouldBeVisible)
                    {
                        deleteItem.setVisible(shouldBeVisible);
                        dirty = true;
                    }
                }
            }
        }
        else
        {
            // With no cache or no playlist all three cache items are hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        // At most one menu invalidation per refresh, however many items changed.
        if (dirty)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String timeStr)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeStr);
    }

    private void setTotalTime(String timeStr)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeStr);
    }

    private void resetSeekBar()
    {
        // The field is looked up again because onStop sets it to null.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time text is reset along with the bar, so the two never disagree after a stop.
        setCurrentTime("0:00");
    }

    private void updatePlaybackUi()
    {
        // Always a fresh lookup, since onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // The live position is used only when the service is on this playlist and on this
            // track; otherwise the saved cache progress is shown.
            boolean isCurrentlyPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex);

            if (audioService.isPrepared() && isCurrentlyPlaying)
            {
                // The maximum comes from the service's duration and replaces the value loadTrack
                // derived from the item.
                seekBar.setMax(audioService.getDuration());
                int currentSeekPos = audioService.getPosition();
                if (currentSeekPos > 0)
                {
                    seekBar.setProgress(currentSeekPos);
                    setCurrentTime(TimeFormatter.formatTime(currentSeekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalSeconds = audioService.getDuration();
                if (totalSeconds > 0)
                    setTotalTime(TimeFormatter.formatTime(totalSeconds));
                else
                    setTotalTime("0:00");

                // Starts the once-a-second progress loop only while playing. progressRunnable
                // keeps rescheduling itself for as long as playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                // Idle or other-track case: the seek bar shows this episode's saved progress, and
                // 0 shows as 0:00.
                AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
                if (cacheService != null && item != null)
                {
                    int savedProgress = cacheService.getProgress(item.uri);
                    if (savedProgress > 0)
                    {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.formatTime(savedProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. Only user drags are handled, so
            // programmatic progress updates do not trigger seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // Drags seek the service only when it plays this track. The progress is
                        // still saved, so on an idle episode the drag sets where the next play
                        // starts.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentFilePath(), progress);
                    }
                }
            });

            // The pause button shows only when the service is playing and on this track.
            boolean isPlaying = audioService.isPlaying() && isCurrentlyPlaying;
            updateButtons(isPlaying);
        }
    }

    private void startBlink()
    {
        // Starts the time-text blink used to mark a paused episode.
        if (blinkRunner != null)
            blinkRunner.start();
    }

    private void stopBlink()
    {
        // Needs the cached time view. Forcing it visible afterwards keeps a blink stopped
        // mid-cycle from leaving the time hidden.
        if (blinkRunner != null && timeCurrentView != null)
        {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. It stays inert until
     * setCurrentTime has cached timeCurrentView.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioBindRequested is left set, so onStop still calls unbindService for this
            // connection.
            audioBound = false;
            audioService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. If that reference is already cleared,
            // nothing is marked bound.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null)
            {
                audioBound = true;
                // The first refresh happens before the playlist sync, so a bound service shows its
                // position at once.
                updatePlaybackUi();

                if (playlist != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0)
                    {
                        // An equal list is replaced by the service's own instance, so current
                        // index and state read from either side agree.
                        if (playlist.isSameAs(serviceList))
                            playlist = serviceList; // Keep them in sync
                        else
                        {
                            // A different list replaces the service's only when the service's list
                            // is not preparing, playing or paused. Another podcast that is
                            // actively playing keeps playing.
                            if (!(serviceList.state == PlaybackState.Preparing ||
                                    serviceList.state == PlaybackState.Playing ||
                                    serviceList.state == PlaybackState.Paused))
                            {
                                // Replace the current list if not active
                                audioService.setPlaylist(playlist);
                                audioService.playerType = Podcast24213.PODCAST_PLAYER_TYPE;
                            }
                        }
                    }
                    else
                    {
                        // Replace the current list if not active
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Podcast24213.PODCAST_PLAYER_TYPE;
                    }

                    // Go-to-track visibility depends on the now-synced playlist, so the menu is
                    // rebuilt.
                    supportInvalidateOptionsMenu();

                    // Blink the time if the current track is paused
                    if (audioService != null && playlist.getCurrentIndex() == currentIndex &&
                            audioService.playbackState == PlaybackState.Paused)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (currentTrack != null && currentTrack.isSameAs(serviceItem))
                            startBlink();
                    }
                }
                else
                {
                    // With no playlist of its own, the screen adopts the service's list only for
                    // this podcast's player type and only when the list's owner matches this
                    // class: equal class names or the owner name contained in the class name.
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == Podcast24213.PODCAST_PLAYER_TYPE)
                    {
                        String className = getClass().getName();
                        if (className.equals(serviceList.ownerClassName) || className.contains(serviceList.ownerName))
                        {
                            playlist = serviceList;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is taken from the binder's reference the same way as the audio
            // service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null)
            {
                // Selects this podcast's cache file. onStop saves under the same name, and the
                // LOADED broadcast is matched against it.
                cacheService.switchCache("Podcast24213_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentIndex);
                    if (item != null)
                    {
                        refreshCacheStatus(item.uri);
                        // When the audio service is on this track, its live position outranks the
                        // saved one, so saved progress is shown only when handled stays false.
                        boolean handled = false;
                        if (audioService != null)
                        {
                            handled = (playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == currentIndex);
                        }
                        if (!handled)
                            showCachedProgress(item.uri);
                    }
                    // Runs even without a current item, so the cache menus hide when nothing is
                    // shown.
                    refreshCacheMenus();
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                // A missing player type reads as 0.
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app646883.extra.CURRENT_ITEM");
                // State changes count only for PODCAST_PLAYER_TYPE, and only when the broadcast item
                // equals the playlist's current item at the shown index. Any other state change
                // resets the controls, since this episode is then not the one playing.
                if (playerType == Podcast24213.PODCAST_PLAYER_TYPE && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == currentIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {

                    // valueOf needs the exact constant name; a null or unknown state extra throws
                    // here.
                    PlaybackState playerState = PlaybackState.valueOf(state);
                    updateButtons(playerState == PlaybackState.Playing);
                    // Preparing mirrors loadTrack: the blink stops, and buffering is shown for
                    // uncached downloadable items.
                    if (playerState == PlaybackState.Preparing)
                    {
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentIndex);
                            if (item != null && item.isDownloadable())
                            {
                                if (cacheService == null || !cacheService.isCached(item.uri))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    else if (playerState == PlaybackState.Paused)
                    {
                        startBlink();
                        setCacheStatusText(CacheStatus.PAUSED);
                    }
                    else if (playerState == PlaybackState.Stopped)
                    {
                        // Stopped resets the position display and shows the cache's own status, or
                        // STOPPED, which leaves the line blank.
                        resetSeekBar();
                        stopBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFilePath(), CacheStatus.STOPPED));
                    }
                    else if (playerState == PlaybackState.Playing)
                    {
                        updatePlaybackUi();
                        stopBlink();
                        setCacheStatusText(resolveCacheStatus(getCurrentFilePath(), CacheStatus.PLAYING));
                    }
                    // Only Playing refreshes the menu, because starting playback can change which
                    // track the service is on.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        refreshMenuItems();
                }
                else
                {
                    // Any state change for another player, item or track shows this episode as not
                    // playing.
                    resetSeekBar();
                    updateButtons(false);
                    stopBlink();
                }
            }
            else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only to the shown file. The cache also records the
                // position, so it survives leaving the screen.
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setProgress(fileName, seekPosition);
                }
            }
            else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Ignored
            }
            else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action))
            {
                // Only a different index is loaded. A missing extra reads as -1 and is also passed
                // on; loadTrack leaves the screen as it is when the playlist has no item there.
                int track = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", -1);
                if (track != currentIndex)
                    loadTrack(track);
            }
            else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound, on whichever track is displayed.
                if (audioService != null)
                    setCacheStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private void refreshMenuItems()
    {
        if (goToTrackItem != null)
        {
            boolean visible = goToTrackItem.isVisible();
            // Visible when the service holds this playlist and the playlist's current track
            // differs from the shown one. For example, the service on track 4 while this screen
            // shows track 2 makes the item visible.
            boolean shouldBeVisible = (audioService != null && currentIndex != -1 &&
                    isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != currentIndex));
            if (visible != shouldBeVisible)
            {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs while playing or paused, so one last position update lands after a pause. Once
            // the view or the service is gone, the chain ends.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentlyPlaying = ((playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == currentIndex));
                // Position ticks go to the seek bar only when this screen shows the playing track;
                // otherwise the loop just keeps itself alive.
                if (isCurrentlyPlaying)
                {
                    int currentSeekPos = audioService.getPosition();
                    if (currentSeekPos > 0)
                    {
                        seekBar.setProgress(currentSeekPos);
                        setCurrentTime(TimeFormatter.formatTime(currentSeekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Only playback keeps the loop alive; a pause lets it end after this tick.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                // Progress only counts for the shown episode's uri; downloads of other episodes
                // are ignored.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    long progressBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the received byte count is
                    // shown and the bar is left alone.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values are scaled before the int casts, since ProgressBar takes int
                        // bounds and raw byte counts are longs.
                        totalBytes = TimeFormatter.scaleBytes(totalBytes);
                        progressBytes = TimeFormatter.scaleBytes(progressBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax((int) totalBytes);
                            downloadProgress.setProgress((int) progressBytes);
                            // The bar hides once progress reaches the total, so a finished
                            // download leaves no full bar behind.
                            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    refreshCacheMenus();
                }
            }
            else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    // A cancelled download of the shown uri hides the bar and restores the
                    // download entries through refreshCacheMenus.
                    setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    refreshCacheMenus();
                }
            }
            else if ("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    // A supplied error message is shown inside the error_message template;
                    // otherwise the generic ERROR label appears.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setCacheStatusText(CacheItem.CacheStatus.ERROR);
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    refreshCacheMenus();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action))
            {
                String filepath = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                // A cache load counts only for this podcast's cache file, the one set by
                // switchCache and saved in onStop.
                if (filepath != null && filepath.equals("Podcast24213_cache.dat"))
                    refreshCacheMenus();
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                    refreshCacheMenus();
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null)
                        downloadProgress.setVisibility(View.GONE);
                    refreshCacheMenus();
                    boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        // The play request is built here because the autoplay flag set in
                        // startPlayback or the context menu comes back on this broadcast.
                        Intent playIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setCacheStatusText(CacheStatus.PLAYING);
                        if (fromUri != null && cacheService != null && playlist != null)
                        {
                            // This stays -1 unless the audio service is on this episode; then only
                            // the status is stored, without a position.
                            int currentSeekPos = -1;
                            if (isCurrentTrackActive())
                                currentSeekPos = audioService.getPosition();
                            if (currentSeekPos != -1)
                                cacheService.setStatusAndProgress(fromUri, currentSeekPos, CacheStatus.PLAYING);
                            else
                                cacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            // Playback resumes at the episode's saved progress.
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", cacheService.getProgress(fromUri));
                        }
                        // The shown index is used because fromUri already matched the shown
                        // episode's uri.
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", Podcast24213.PODCAST_PLAYER_TYPE);
                        startAndBind(playIntent);
                    }
                    else
                    {
                        // Without autoplay the status becomes DOWNLOADED. The live position is
                        // saved along with it only when the service is on this track.
                        setCacheStatusText(CacheStatus.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null)
                        {
                            int currentSeekPos = -1;
                            if (isCurrentTrackActive())
                                currentSeekPos = audioService.getPosition();
                            if (currentSeekPos != -1)
                                cacheService.setStatusAndProgress(fromUri, currentSeekPos, CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);

                        }
                    }
                }
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status changes carry the uri in the FILE extra, not in FROM_URI as the other
                // cache broadcasts do.
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    String cacheStatus = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATUS");
                    if (cacheStatus != null)
                    {
                        // The status text must name a CacheStatus constant; an unknown name throws
                        // from valueOf.
                        CacheItem.CacheStatus status = CacheStatus.valueOf(cacheStatus);
                        setCacheStatusText(status);
                        refreshCacheMenus();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action))
            {
                String filePath = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath()))
                {
                    // Deletion first shows a deleted message. After 4500 ms the line falls back to
                    // the live playback state, or else to the cache's status for the shown uri.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setCacheStatusText(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setCacheStatusText(CacheStatus.PAUSED);
                                    else if (cacheService != null)
                                        setCacheStatusText(cacheService.getStatus(getCurrentFilePath()));
                                }
                                else if (cacheService != null)
                                    setCacheStatusText(cacheService.getStatus(getCurrentFilePath()));

                                // Menus refresh only after the delay, when the cache reflects the
                                // deletion.
                                refreshCacheMenus();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24213_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    setCacheStatusText(CacheStatus.CANCELLED);
                    refreshCacheMenus();
                }
            }
            else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFilePath()))
                {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setCacheStatusText(CacheStatus.ERROR);
                    refreshCacheMenus();
                }
            }
        }
    }

    /**
     * An empty constructor, as the platform needs to create the activity.
     */
    public Podcast24213_Episode()
    {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // These ids are the ones addContextItem puts into the menu in onCreateContextMenu.
        switch (item.getItemId())
        {
            case 15:   // play
                startPlayback(playerMode);
                return true;

            case 14:   // stream
                startPlayback(PlayMode.STREAM);
                return true;

            case 11:   // download and play
                // A bound cache is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                // starts the service to do the work.
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFilePath(), false, true);
                else
                {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                return true;

            case 12:   // download only
                // Same as the entry above, but without autoplay.
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFilePath(), false, false);
                else
                {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case 13:   // cancel download
                // Cancelling needs a bound cache; otherwise the entry does nothing.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFilePath());
                return true;

            case 19:   // delete
                // A bound cache deletes directly; otherwise a DELETE intent carries the uri.
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFilePath());
                else
                {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }
                return true;

            case 16:   // pause
                // Pause only acts when the service plays the shown track.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            case 17:   // stop
                // Stop applies whenever the service holds this playlist, whichever track is
                // playing.
                if (isPlaylistActive())
                    startService(new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                return true;

            case 18:   // rewind
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item. The seek bar is reset only if the shown episode is that item.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The toolbar title comes from a resource rather than from the episode.
        setToolbarTitle(R.string.Podcast24213_activity_title);

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and their container each register for the context menu, so a long press
            // on any of them opens the same menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The registry index is looked up only while unset.
        if (registryId == -1)
            registryId = AppRegistry.getActivityIndex(this, "net.mivorio.dev459376.app646883.Podcast24213");

        if (savedInstanceState != null)
        {
            // A missing "Track" key reads as 0. With no playlist yet, only the index is kept, and
            // onStart then loads it.
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1)
                loadTrack(currentIndex);
        }
        // The start index comes from the intent's TRACK_INDEX, against the playlist manager's
        // current list.
        if (playlist != null && currentIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24213_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Volume keys on this screen adjust the music stream, whether or not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Theme colours apply until the toolbar swatch arrives through onToolbarSwatchReady.
        applyColors(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        if (contextMenu != null)
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a cache service or a playlist, only the header title is set.
            if (cacheService != null && playlist != null)
            {
                AudioItem currentTrack = playlist.getItem(currentIndex);
                // A downloadable item that is not cached gets download, cancel and stream entries;
                // any other item gets play.
                if (currentTrack != null && currentTrack.isDownloadable() && !cacheService.isCached(getCurrentFilePath()))
                {
                    if (downloadsEnabled && isDownloadAvailable(getCurrentFilePath()))
                    {
                        addContextItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addContextItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadQueued(getCurrentFilePath()))
                        addContextItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);

                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded, playing or paused.
                    CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(getCurrentFilePath()) : CacheStatus.NONE;
                    boolean canStream = (status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED);

                    if (canStream)
                        addContextItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
                else if (audioService != null)
                {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
                else
                {
                    // No audio service here, so isCurrentTrackActive is false and play is added
                    // without touching audioService.
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                // Rewind appears only once the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addContextItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered for any cached uri.
                if (cacheService.isCached(getCurrentFilePath()))
                    addContextItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept for refreshCacheMenus, refreshMenuItems and
        // onPrepareOptionsMenu, which change only their visibility.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The base class gets the inflater and the populated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, or explains why it cannot: no current
                // track, or no playlist.
                if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Same rule as the stop entry: the service must hold this playlist.
                if (isPlaylistActive())
                    startService(new Intent("net.mivorio.dev459376.app646883.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                handled = true;
                break;

            case R.id.rewind:
                // Same as the rewind entry: the seek bar resets only when the shown track is the
                // active one.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                handled = true;
                break;

            case R.id.download:
                // The options download never autoplays; only the download-and-play context entry
                // does.
                if (cacheService != null)
                    cacheService.startDownload(getCurrentFilePath(), false, false);
                else
                {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFilePath());
                handled = true;
                break;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFilePath());
                else
                {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Shared text is "title (artist, album, date) uri", with only the parts that
                // exist. For example, a title T with artist A and a parsable date gives "T (A,
                // <short date>) <uri>".
                String podcastTitle = "";
                podcastTitle = getTitle().toString();
                String episodeStr = "";
                boolean paren = false;
                if(playlist != null)
                {
                    AudioItem currentTrack = playlist.getItem(currentIndex);
                    if (currentTrack != null)
                    {
                        episodeStr = currentTrack.title;
                        String artistStr = currentTrack.artist;
                        String albumStr = currentTrack.album;
                        String dateStr = currentTrack.date;
                        boolean haveArtist = (artistStr != null && artistStr.length() > 0);
                        boolean haveAlbum = (albumStr != null && albumStr.length() > 0);
                        boolean haveDate = (dateStr != null && dateStr.length() > 0);
                        // An unparsable date still opens the parentheses, even though no date text
                        // is added inside them.
                        if(haveArtist || haveAlbum || haveDate) paren = true;

                        if(paren) episodeStr += " (";
                        if(haveArtist) episodeStr += artistStr;
                        if(haveAlbum)
                        {
                            if(haveArtist) episodeStr += ", ";
                            episodeStr += albumStr;
                        }
                        if(haveDate)
                        {
                            Date date = DateParser.parse(dateStr);
                            if (date != null)
                            {
                                if(haveArtist || haveAlbum) episodeStr += ", ";
                                episodeStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        if(paren) episodeStr += ")";
                        episodeStr += " ";
                        episodeStr += currentTrack.uri;
                    }
                }
                else
                    episodeStr = podcastTitle;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The episode text is wrapped in the listening_to template and sent to any app
                // that accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeStr));
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.preferences:
                // Preferences open in PodcastPreferences, where the default play mode read in
                // onStart is stored.
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (goToTrackItem != null)
        {
            // Go-to-track needs the service on this playlist, with a current index that is set and
            // differs from the shown one.
            if (playlist != null && audioService != null)
            {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistActive &&
                        currentPlaylistIndex != -1 &&
                        currentPlaylistIndex != currentIndex);
            }
            else
                goToTrackItem.setVisible(false);
        }

        // Download menu items
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            // Rebuilt from scratch each time the menu is prepared. Cancel is visible while the
            // download is QUEUED or DOWNLOADING.
            String currentFilePath = getCurrentFilePath();
            AudioItem currentTrack = playlist.getItem(currentIndex);
            boolean showDownloadMenus = (currentTrack != null &&
                    currentTrack.isDownloadable() &&
                    !cacheService.isCached(currentFilePath));
            if (downloadItem != null)
                downloadItem.setVisible(showDownloadMenus && isDownloadAvailable(currentFilePath));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showDownloadMenus && isDownloadQueued(currentFilePath));

            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isCached(getCurrentFilePath()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Nothing is released here; services and receivers are already released in onStop.
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // There may be a new playlist here
        if (intent != null)
        {
            // The intent is replaced, so later reads of getIntent see the new TRACK_INDEX.
            setIntent(intent);
            Playlist newPlaylist = Podcast24213_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the current one.
            if (newPlaylist != null)
                playlist = newPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);   // if passed as parameter
            // Without TRACK_INDEX the screen keeps the shown track, even if the playlist changed.
            if (track != -1)
            {
                loadTrack(track);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist manager supplies the list only when the screen has none, so a list adopted
        // from the service stays.
        if (playlist == null)
        {
            // Get the current playlist from the manager
            playlist = Podcast24213_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast24213_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // Read and load the appropriate item, first by resuming existing track, then attempting to read starting index
            if (currentIndex != -1)
                loadTrack(currentIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);   // if passed as parameter
                    if (track != -1)
                        loadTrack(track);
                }
            }
        }

        // The default route is re-read on every start, so a change made in preferences applies
        // when the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // A connection that is pending or already live is not requested again.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            // The START intent names the podcast player type for the audio service.
            audioServiceIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", Podcast24213.PODCAST_PLAYER_TYPE);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver registers only while its field is null. onStop nulls them, so they
        // register again on each start.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (fileDownloaderReceiver == null)
        {
            // The downloader filter also lists DOWNLOADED; FileDownloaderReceiver handles
            // PROGRESS, CANCELLED and ERROR.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }
        // This does nothing before the audio service is bound; onServiceConnected calls it again
        // once the connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key; -1 means no episode was shown.
        outState.putInt("Track", currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the cache
        if (cacheService != null)
            cacheService.saveCache("Podcast24213_cache.dat");
        else
        {
            Intent saveIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("net.mivorio.dev459376.app646883.extra.FILENAME", "Podcast24213_cache.dat");
            startService(saveIntent);
        }

        // Disconnect from AudioService, also when the connection has not arrived yet
        if (audioBindRequested)
        {
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            // Receivers are unregistered here so broadcasts stop reaching a stopped screen; their
            // fields go to null for the next onStart.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped, so the lazy getters look them up again after the screen
        // restarts.
        statusTextView = null;
        seekBar = null;
    }
}
