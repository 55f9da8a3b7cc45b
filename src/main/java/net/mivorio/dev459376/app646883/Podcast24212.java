/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback and downloads through two
 * bound services: an audio player service and an audio cache service. onStart binds both services
 * and registers broadcast receivers, and onStop undoes all of it. The playlist is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, it is loaded or expanded by a
 * playlist manager service that reports back by broadcast. The shared playlist field is handed to
 * the audio service through attachPlaylist and setPlaylist. A background task brings the cache
 * records back in line with the files on disk and with the player's state. Context menus, options
 * menus, control buttons and a track-info dialog all act on that same state.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for the on-screen transport buttons and as the episode click and
 * context-menu callback for EpisodeAdapter, so all three routes lead back into this activity's
 * playlist and services.
 */
public class Podcast24212 extends MivorioActivity implements View.OnClickListener,
        EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.OnEpisodeMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist. It is also replaced by the service's own instance when the audio
     * service connects holding a playlist that isSameAs this one.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than built here.
     * It makes onStop save the playlist and makes onRestart reload or re-expand it, and it is kept
     * across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever runs first with both a playlist and an audio service present,
     * bindPlaylistAdapter or the audio connection, may start track 0 and then clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingConfiguration;
    /**
     * The refresh action item, held only while the options menu keeps it (needsRefresh true).
     * Otherwise it is null, and the spinner cannot be shown on it yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Cached lookup of R.id.track_title. playTrackAt and onStop set it to null so that the next
     * setStatusText searches the layout again.
     */
    private TextView trackTitleView;
    /**
     * Cached lookup of R.id.time_current, written by the progress updater, the position broadcast
     * and the blinker.
     */
    private TextView timeCurrentView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog re-applies it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the track-info dialog's text. They are filled before
     * showDialog(DIALOG_TRACK_INFO), read in onPrepareDialog, and saved and restored so the dialog
     * can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata came back null or empty. isNewBadHtml compares
     * against it so that stream is not queried again. Being volatile, a write from the metadata
     * callback's thread is seen by later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for the progress dialog. onPrepareDialog reads it to choose
     * a loader. When it is non-null at save time, onCreate treats the info dialog as still wanted.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata loader in flight. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared as soon as results are shown.
     */
    CancellableTask pendingMetadataTask;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel.
     * onPrepareDialog fills the dialog only while this holds.
     */
    boolean showingTrackInfo;
    /**
     * Root view inflated for DIALOG_TRACK_INFO. onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;
    /**
     * pendingRequestCode holds the menu group, and pendingTrackIndex holds the track index, for
     * a permission flow in progress. -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity. It is consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /*
      Configuration Options
      -----------------------------------------------
     */
    //Set to true to allow downloading, false to disable
    private static boolean downloadEnabled = true;
    //Set to true to show icon to share the name of this activity, false to disable
    private boolean shareMenuEnabled = true;
    //Set to true to enable share option in track context menu, false to disable
    private boolean shareEnabled = true;
    //-----------------------------------------------

    // Enable the ringtone, notification sound and alarm sound context menu actions
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * The four receivers are created and registered in onStart only while the field is null.
     * onStop unregisters them and sets the fields back to null, so each started period registers
     * each receiver once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The task started last by startCacheStatusTask. onStop cancels this one and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSnapshot pendingCacheSnapshot;
    /**
     * Seek bar driven by progressUpdater and POSITION_CHANGED broadcasts. onStop sets it to null,
     * and both writers check for null first.
     */
    private SeekBar progressBar;
    private int unsetFlagsA = ~0x20000000;
    private int unsetFlagsB = ~0x20000000;
    /**
     * audioServiceBinding is set before bindService is called, so startAudioService and
     * playTrackAt do not issue a second bind while a connection is pending. onStop unbinds when
     * either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * cacheBindRequested plays the same role for the cache service that audioServiceBinding plays
     * for the audio service. It stops onStart from binding twice before onServiceConnected
     * arrives.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Bound cache service, or null until the connection arrives. Most menu and status logic checks
     * it before use.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * -1 means not yet read. onCreate fills it from the theme, and the share fallbacks pass it to
     * AppRegistry.getAppName.
     */
    private int accentColor = -1;
    /**
     * Last toolbar swatch colour reported by the superclass. A report of -1 leaves the previous
     * value.
     */
    private int toolbarSwatchColor;
    /**
     * Visibility to apply on the next blink tick. It flips after each tick.
     */
    private boolean blinkVisible = false;
    private String statusText;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the last one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    @Override
    public void onEpisodeClick(final int position)
    {
      // A negative position such as RecyclerView.NO_POSITION (-1) opens nothing.
      if (position >= 0)
      {
        Intent launchIntent = new Intent(this, Podcast24212_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the back stack above this one instead of
        // stacking a second copy.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("TRACK_INDEX", position);
        // The playlist goes into the manager's static slot before launch, so the episode screen
        // and this activity share the same instance. The launch itself waits until AdManager has
        // handled its interstitial.
        Podcast24212_PlaylistManager.setPlaylist(playlist);
        AdManager.showInterstitial(this, new EpisodeLauncher(this, launchIntent));
      }
    }

    @Override
    public void populateContextMenu(final ContextMenu menu, final int position)
    {
      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            menu.setHeaderTitle(item.title);
          } else
          {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          // The cache- and playback-dependent entries all need the cache service. Before it
          // connects, the menu holds only the header and, if enabled, Share.
          if (cacheService != null)
          {
            // First branch: a remote, downloadable item not yet in the cache. The else branch
            // covers cached, local and non-downloadable items, which are played directly.
            if (item != null &&
                item.isDownloadable() &&
                !item.isLocal() &&
                !cacheService.isCached(item.uri))
            {
              if (downloadEnabled)
              {
                boolean canDownload = false;
                if (cacheService != null)
                {
                  CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                  canDownload = status != CacheItem.CacheStatus.QUEUED &&
                      status != CacheItem.CacheStatus.DOWNLOADING &&
                      status != CacheItem.CacheStatus.DOWNLOADED &&
                      status != CacheItem.CacheStatus.PLAYING;
                }
                if (canDownload)
                {
                  if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                  {
                    menu.add(AUDIO_DOWNLOAD_AND_PLAY_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(AUDIO_DOWNLOAD_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
                }
              }

              // Cancel appears only for an item whose status is exactly DOWNLOADING. A QUEUED item
              // gets no cancel entry here.
              boolean isDownloading = false;
              if (cacheService != null)
              {
                CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
              }
              if (isDownloading)
              {
                menu.add(AUDIO_CANCEL_DOWNLOAD_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
              }

              boolean canStream = false;
              if (cacheService != null)
              {
                CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing. For example, a PAUSED or STOPPED remote item gets Stream again.
                canStream = status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
              }
              if (canStream)
              {
                menu.add(AUDIO_STREAM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_stream);
              }
              // Playback controls appear only when the service's playlist is this one and the row
              // is that playlist's current track. Any other row can only be started or rewound.
              boolean isPlaylistTrack = audioService != null &&
                  playlist.isSameAs(audioService.getPlaylist());
              boolean canControlPlayback = isPlaylistTrack &&
                  playlist.isCurrent(position);
              // For streamed items the live service is asked directly. The else branch below uses
              // the playlist's state snapshot instead.
              if (canControlPlayback && audioService.isPlaying())
              {
                menu.add(AUDIO_PAUSE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
              }
              if (canControlPlayback &&
                  (audioService.isPlaying() || audioService.isPaused()))
              {
                menu.add(AUDIO_STOP_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
                if (audioService != null &&
                    audioService.getPosition() > 0)
                {
                  menu.add(AUDIO_REWIND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
              } else
              {
                // Rewind for a row that is not playing only resets the position saved in the
                // cache, so it is offered once that saved progress is above zero.
                if (cacheService.getProgress(item.uri) > 0)
                {
                  menu.add(AUDIO_REWIND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
              }
            } else
            {
              boolean isPlaylistTrack = audioService != null &&
                  playlist.isSameAs(audioService.getPlaylist());
              boolean canControlPlayback = isPlaylistTrack &&
                  playlist.isCurrent(position);
              // state is the copy that attachPlaylist takes from the service.
              AudioService.PlaybackState state = playlist.state;
              // Play is hidden only when this row is the current track and the snapshot says
              // Playing. A paused current track therefore shows both Play and Stop.
              if (!canControlPlayback || state != AudioService.PlaybackState.Playing)
              {
                menu.add(AUDIO_PLAY_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
              }
              if (canControlPlayback)
              {
                // Pause is offered while the snapshot is Playing or Preparing, so a track still
                // buffering can be paused.
                if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                {
                  menu.add(AUDIO_PAUSE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                // Stop is offered for every state except Stopped, including Paused and Preparing.
                if (state != AudioService.PlaybackState.Stopped)
                {
                  menu.add(AUDIO_STOP_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                if (audioService != null &&
                    audioService.getPosition() > 0)
                {
                  menu.add(AUDIO_REWIND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
              } else
              {
                if (cacheService.getProgress(item.uri) > 0)
                {
                  menu.add(AUDIO_REWIND_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
              }
              // Delete appears only when a cached file exists for the uri, so local assets that
              // were never downloaded get no delete entry.
              if (item != null &&
                  cacheService.isCached(item.uri))
              {
                menu.add(AUDIO_DELETE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete);
              }
            }
          }
          // Share is added whenever shareEnabled is set, whether or not the cache service is
          // bound.
          if (shareEnabled)
          {
            menu.add(SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
          }
        }
      }
    }

  /**
   * The group ids must stay distinct, because onContextItemSelected switches on them. Groups 1 to
   * 3 also serve as permission request codes through handleStoragePermission, and
   * onRequestPermissionsResult switches on those same values.
   */
  private static final int RINGTONE_MENU_GROUP = 1;
  private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
  private static final int ALARM_SOUND_MENU_GROUP = 3;
  private static final int SHARE_MENU_GROUP = 4;
  private static final int PROPERTIES_MENU_GROUP = 6;
  private static final int AUDIO_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
  private static final int AUDIO_DOWNLOAD_MENU_GROUP = 12;
  private static final int AUDIO_CANCEL_DOWNLOAD_MENU_GROUP = 13;
  private static final int AUDIO_STREAM_MENU_GROUP = 14;
  private static final int AUDIO_PLAY_MENU_GROUP = 15;
  private static final int AUDIO_PAUSE_MENU_GROUP = 16;
  private static final int AUDIO_STOP_MENU_GROUP = 17;
  private static final int AUDIO_REWIND_MENU_GROUP = 18;
  private static final int AUDIO_DELETE_MENU_GROUP = 19;

  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume the
   * pending ringtone action.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Each tick toggles the elapsed-time view. blinkVisible starts false, so the first tick hides
     * the view and the next one shows it again.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
      @Override
      public void run() {
        if (timeCurrentView != null) {
          if (blinkVisible) {
            timeCurrentView.setVisibility(View.VISIBLE);
          } else {
            timeCurrentView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });

    // Moves the seek bar along with the playback position while playing
    private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
        // Without a service or a seek bar the updater does nothing and does not reschedule itself.
        if (audioService != null) {
          if (progressBar != null) {
            int position = audioService.getPosition();
            // A position of -1 means there is no position. The bar still receives -1 and the text
            // is reset to 0:00.
            if (position != -1) {
              progressBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
              progressBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            // It reposts itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the loop after its next run.
            if (audioService.isPlaying()) {
              progressBar.postDelayed(Podcast24212.this.progressUpdater, 1000L);
            }
          }
        }
      }
    };

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // A state change can alter any row's icons or menu entries, so the whole
                        // list is redrawn rather than one row.
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        // The seek position in the broadcast defaults to 0 when missing, so the
                        // bar and the time text jump to the start.
                        int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action))
                {
                    String text = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        // A null message leaves the previous status text in place.
                        setStatusText(text);
                    }
                }
            }
        }
    }

    final class CacheStatusTask
      extends AsyncTask
    {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] array)
        {
            // A broadcast may replace the field on the main thread while this runs.
            Playlist playlist = Podcast24212.this.playlist;
            // Each change below sets this flag, and it becomes the task's Boolean result.
            boolean updated = false;
            if (playlist != null)
            {
                if (cacheService != null)
                {
                    // Both settings are read once per run, so a change made mid-run applies from
                    // the next run.
                    boolean allowAutoCaching = CacheSettings.isCachingAllowed();
                    boolean allowAutoDownloading = CacheSettings.isAutoDownloadAllowed();
                    if (audioService != null)
                    {
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // When the service plays another playlist, items are compared against
                        // AudioItem.empty(), so no row counts as the current one.
                        AudioItem currentServiceItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                        int i = 0;
                        int count = playlist.size();
                        // The loop checks isCancelled on each pass, so onStop's cancel(true) ends
                        // the run between items.
                        while ((i < count) && !isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean isCurrentAudioItem = item.isSameAs(currentServiceItem);
                                if (cacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = cacheService.getItem(uri);
                                    if (cacheItem.downloaded)
                                    {
                                        // A record marked downloaded is cleared when its file is
                                        // gone. It is also cleared when auto-caching is not
                                        // allowed at all, since the existence check is skipped and
                                        // the flag stays false. For example, a downloaded record
                                        // with caching disabled becomes uncached on the next run.
                                        boolean cacheFileExists = allowAutoCaching &&
                                                cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                new File(cacheService.getFilePath(uri)).exists();
                                        if (!cacheFileExists)
                                        {
                                            cacheService.setCached(uri, false);
                                            updated = true;
                                        }
                                    }
                                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                    // A QUEUED item resumes downloading when auto-download is
                                    // allowed, except for live streams and items that are not
                                    // downloadable.
                                    if (allowAutoDownloading &&
                                        (cacheStatus == CacheItem.CacheStatus.QUEUED))
                                    {
                                        if (item.isDownloadable() && !item.type.isLiveStream())
                                        {
                                            cacheService.startDownload(item.uri, false, false);
                                        }
                                    } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                                cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentAudioItem ||
                                         !isServicePlaylist))
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                                // The current item's status mirrors the player: STREAMING or
                                // PLAYING while playing, and PAUSED while paused. A stopped player
                                // leaves the status as the earlier steps set it.
                                if (isServicePlaylist &&
                                    isCurrentAudioItem)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        boolean isStreaming = audioService.isStreaming();
                                        if (isStreaming)
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                            updated = true;
                                        } else
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                            updated = true;
                                        }
                                    } else if (audioService.isPaused())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                            i++;
                        }
                    } else
                    {
                        // Without a bound player only the file-existence check runs, and playing
                        // statuses are left alone.
                        int i = 0;
                        int count = playlist.size();
                        while ((i < count) && !isCancelled())
                        {
                            AudioItem item = playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (cacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = cacheService.getItem(uri);
                                    if (cacheItem.downloaded)
                                    {
                                        boolean cacheFileExists = allowAutoCaching &&
                                            cacheService != null &&
                                            uri != null &&
                                            uri.length() > 0 &&
                                            new File(cacheService.getFilePath(uri)).exists();
                                        if (!cacheFileExists)
                                        {
                                            cacheService.setCached(uri, false);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            i++;
                        }
                    }
                }
            }
            // The result is boxed because this AsyncTask uses Object in place of Boolean as its
            // result type.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // A task cancelled after its work finished does not redraw, so a stopped activity is
            // not touched.
            if (!isCancelled() && result)
            {
                RecyclerView recyclerView = Podcast24212.this.recyclerView;
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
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
            if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE lead to the same handling, so a request for an
                // item that is already cached still autoplays.
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null &&
                    uri.length() > 0)
                {
                    // An index of -1, meaning no playlist or a uri from another playlist, skips
                    // playback even when AUTOPLAY is set.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    if (index != -1 &&
                        intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false))
                    {
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }
                        Intent playIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
                                Podcast24212.this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        if (cacheService != null)
                        {
                            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", cacheService.getProgress(uri));
                        }
                        startService(playIntent);
                        startAudioService();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
                if (uri != null &&
                    uri.length() > 0 &&
                    playlist != null &&
                    playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast24212.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
                if (filename != null &&
                    filename.equals("Podcast24212_cache.dat"))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
                if (text != null &&
                    text.length() > 0)
                {
                    Toast.makeText(Podcast24212.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

  public class PlaylistManagerReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, so it checks whether the service held nothing or
        // held the old playlist. Only then is the service switched to the new one.
        boolean shouldStartPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        // A loaded playlist always starts with repeat OFF. Its order comes from getPlayOrder,
        // which reads the outgoing playlist or else the service.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playOrder = getPlayOrder();

        Playlist loadedPlaylist = Podcast24212_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playOrder;
          // attachPlaylist runs before bindPlaylistAdapter, so the current index and state copied
          // from the service are in place before the adapter draws the rows.
          attachPlaylist(playlist);
          bindPlaylistAdapter();
          // A playlist that was only loaded is written back through the manager at once. The
          // expanded branch below does not save, because expandPlaylist asked the manager to save
          // after expanding.
          savePlaylist();
          if (shouldStartPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist is usable, the activity falls back to expanding from the resource
        // arrays.
        expandPlaylist();
      } else if ("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean shouldStartPlaying = audioService != null &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaybackOrder playOrder = getPlayOrder();

        Playlist loadedPlaylist = Podcast24212_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playOrder;
          attachPlaylist(playlist);
          bindPlaylistAdapter();
          if (shouldStartPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Whether or not a playlist arrived, the expansion is over, so the refresh spinner is
        // removed.
        hideRefreshProgress();
      } else if ("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant. Only ERROR_EXPANDING leads to any action.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      } else if ("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

    private void loadPlaylist(final long maxAgeMillis)
    {
      Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.LOAD",
          null, this, Podcast24212_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24212_playlist.json");
      intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
    }

    private void playTrackAt(int index)
    {
      // The current index is moved even when playback cannot start, so the list still reflects the
      // chosen track.
      if (playlist != null)
      {
        playlist.setCurrentIndex(index);
      }
      AudioItem track = null;
      // The track is read through the adapter rather than the playlist, so nothing plays before
      // bindPlaylistAdapter has set an adapter.
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        track = adapter.getItem(index);
      }
      if (track != null && audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);

        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", index);
        if (cacheService != null)
        {
          // A saved cache progress of 0 or more is sent as SEEK_TO, so a partly heard episode
          // resumes where it stopped. A negative value starts from the service's default.
          int seekTo = cacheService.getProgress(track.uri);
          if (seekTo >= 0)
          {
            playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
          }
        }
        startService(playIntent);
        // The cached title view is dropped, so the next setStatusText finds the view again.
        trackTitleView = null;
        // The same PLAY intent doubles as the bind intent when no connection exists.
        // audioServiceBinding blocks a second bind until onServiceConnected or onStop.
        if (!audioServiceBound)
        {
          audioServiceBinding = true;
          bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
      }
    }

  private void setAsRingtone(final int position, final int type)
  {
    String status = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(status))
    {
      if (playlist != null)
      {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(position))
        {
          trackItem = playlist.getItem(position);
        }
        if (trackItem != null)
        {
          if (!trackItem.type.isLiveStream())
          {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE
            // blocks the ringtone type, and notification and alarm sounds are allowed on such
            // devices.
            boolean hasPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
            if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          } else
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String ringtoneTypeName(final int type)
  {
    String s;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        s = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        s = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        s = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return s;
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast24212_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Podcast24212/podcast_playlist_646883_459376_24212";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.playbackOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24212_Episode";
    Podcast24212_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24212_track_files);
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24212_track_titles);
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24212_track_descriptions);
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24212_track_types);
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24212_playlist.json");
    intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    // When the service connects holding a non-empty playlist that isSameAs ours, the activity
    // adopts the service's instance, keeping its current track and state, and points the adapter
    // at it. An empty service gets our playlist. A service playing some other playlist is left
    // alone.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null &&
            servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setUseCache(true);
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        }
        // Reconciliation runs once the player is known, so playing statuses can be matched to the
        // service.
        startCacheStatusTask();
        if (refreshPending) {
          // A pending refresh starts the first track as soon as the service is available.
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Recomputes the options menu, so goto_current_track shows only when the service now plays
      // this playlist.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared. audioService keeps the last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Switches the service to this activity's cache file. The LOADED handler in
      // AudioCacheServiceReceiver responds only to that same file name.
      cacheService.switchCache("Podcast24212_cache.dat");
      if (audioService != null &&
          playlist != null &&
          playlist.isSameAs(audioService.getPlaylist())) {
        // Cache mode is turned on only when the player already holds this playlist, so another
        // screen's playback is not changed.
        audioService.setUseCache(true);
      }
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(cacheService);
      }
      startCacheStatusTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Without the service, the adapter loses its cache, so rows fall back to showing no cache
      // status.
      pendingCacheSnapshot = null;
      EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(null);
      }
    }
  };

    private Playlist.PlaybackOrder getPlayOrder() {
      // Resolves the play order from the playlist, else from the bound service, else SEQUENTIAL.
      // For example, before any playlist exists with the service bound, the service's order is
      // used.
      Playlist.PlaybackOrder order = null;
      if (order == null) {
        if (playlist != null) {
          order = playlist.playbackOrder;
        } else if (audioService != null) {
          order = audioService.getPlaybackOrder();
        } else {
          order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
      }
      return order;
    }

    private void bindPlaylistAdapter() {
      // The first call creates the adapter with this activity as click and menu listener. Later
      // calls only swap the playlist and, when bound, the cache.
      if (recyclerView != null) {
        if (recyclerView.getAdapter() == null) {
          recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
              cacheService, R.layout.podcast_list_row_podcast24212));
        } else {
          EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (cacheService != null) {
              adapter.setCache(cacheService);
            }
          }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
          // Scrolls back to the first fully visible row saved by savePlaybackState. A fresh
          // install uses row 0.
          int listIndex = prefs.getInt("listIndex", 0);
          if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
          }
        }

        if (refreshPending && playlist != null && audioService != null) {
          boolean isSame = playlist.isSameAs(audioService.getPlaylist());
          boolean isStopped = audioService.isStopped();
          // The first track starts only when the player is stopped, or paused on another playlist.
          // A pause on this playlist is left for the user to resume. The pending flag clears
          // either way.
          if (isStopped || (audioService.isPaused() && !isSame)) {
            playTrackAt(0);
          }
          refreshPending = false;
        }
      }
    }

    private void savePlaybackState() {
      // Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
      // state name and current index, in this activity's private preferences. Nothing is saved
      // when the layout manager is null.
      int listIndex = 0;
      if (layoutManager != null) {
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putInt("listIndex", listIndex);
            int currentTrack;
            if (playlist != null) {
              String playerState = playlist.state.name();
              editor.putString("playerState", playerState);
              currentTrack = playlist.getCurrentIndex();
              editor.putInt("currentTrack", currentTrack);
            }
            // commit writes synchronously, so the values are stored before onPause returns.
            editor.commit();
          }
        }
      }
    }

    @Override
    protected void onPause() {
      super.onPause();
      // State is saved on every pause, so the scroll position is ready when bindPlaylistAdapter
      // runs again.
      savePlaybackState();
      retainingConfiguration = false;
    }

  /**
   * Bound to the main thread's looper at construction, so work posted from callbacks reaches the
   * UI thread.
   */
  private final Handler handler = new Handler();

    private boolean isNewBadHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata)
    {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_METADATA);

                    String newLine = System.getProperty("line.separator");

                    // Empty metadata is recognised by identity with the TrackMetadata.empty()
                    // instance, not by content.
                    if (metadata != null &&
                        metadata != TrackMetadata.empty())
                    {
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            // A non-empty stream title goes under the item title after a blank
                            // line. For example, "Morning Show" with stream title "Song A" becomes
                            // "Morning Show", an empty line, then "Song A".
                            trackInfoTitle = item.title +
                                newLine +
                                newLine +
                                metadata.getStreamTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The stream block is one string of lines joined by the platform line
                        // separator: online or offline from streamStatus (non-zero means online),
                        // current and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live-stream info carries no tags, so artist, album and year are cleared and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points taking the activity explicitly, for callers outside this class.
     * hideTrackInfoProgress only drops the pending fetch and leaves the progress dialog to its own
     * removal.
     */
    static void showTrackInfo(Podcast24212 activity, AudioItem item, TrackMetadata metadata) { activity.showTrackInfo(item, metadata); }
    static void hideTrackInfoProgress(Podcast24212 activity) { activity.pendingMetadataTask = null; activity.pendingTrackItem = null; }
    static void resetTrackInfoFields(Podcast24212 activity) { activity.trackInfoScrollY = 0; }
    static void refreshTrackInfoView(Podcast24212 activity) { }

    /**
     * Ids of the managed dialogs, passed to showDialog and removeDialog. The switch in
     * onCreateDialog relies on them being distinct.
     */
    static final int DIALOG_GETTING_TRACK_METADATA = 3;
    static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
        case DIALOG_TRACK_INFO:
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          dialog = new AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Both OK and cancel clear the flag, so onSaveInstanceState does not record a
                  // dialog that is already closed.
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
              .create();
          break;
        case (DIALOG_GETTING_TRACK_METADATA): {
          ProgressDialog progressDlg = new ProgressDialog(this);
          dialog = progressDlg;
          progressDlg.setMessage(getString(R.string.getting_track_info));
          progressDlg.setIndeterminate(true);
          progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling aborts the fetch and removes the dialog, so the next request builds a
              // fresh progress dialog. When no fetch is pending, the dialog is only dismissed and
              // stays cached.
              if (pendingMetadataTask != null) {
                pendingMetadataTask.cancel(true);
                pendingMetadataTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_GETTING_TRACK_METADATA);
              }
            }
          });
          break;
        }
        default:
          dialog = super.onCreateDialog(id);
          break;
      }
      return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // A null or empty title shows the track_has_no_title text instead.
            if (trackInfoTitle != null &&
                trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section has a heading, a divider line and a text view. All three are
          // shown together when the value is non-empty and set to GONE otherwise, and views
          // missing from the layout are skipped.
          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null &&
              trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting waits until the new text has been laid out, so the offset saved by
                // onSaveInstanceState can be applied, not clamped to an empty view.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
      } else if (id == DIALOG_GETTING_TRACK_METADATA) {
        // Picks one of three loaders: live streams use Loader unless the uri already failed,
        // assets use AssetMetadataTask on a file descriptor, and all other items use
        // RemoteMetadataTask on the uri. Without an item, the dialog is removed on the next
        // handler turn.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackItem = item;
              MetadataListener callback = new MetadataListener() {
                @Override
                public void onMetadataLoaded(TrackMetadata metadata) {
                  // Null or empty metadata records the uri as bad, so the next request for that
                  // stream skips the network and shows empty info at once.
                  if (metadata == null || metadata == TrackMetadata.empty()) {
                    lastBadHtml = item.uri;
                    showTrackInfo(item, TrackMetadata.empty());
                  } else {
                    showTrackInfo(item, metadata);
                  }
                }
              };
              Loader task = new Loader(callback);
              pendingMetadataTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackTagsCallback callback = new TrackTagsCallback() {
              @Override
              public void onTagsLoaded(final String title, final String album,
                  final String artist, final String year) {
                // The tag callback may arrive off the main thread, so the dialog work is moved to
                // the UI thread before touching views or dialogs.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    pendingMetadataTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_METADATA);
                    // A missing or empty tag title falls back to the playlist item's title. Album,
                    // artist and year are taken as given, and empty ones are hidden later.
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            };
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              pendingMetadataTask = task;
              try {
                String fileName = item.uri;
                String folder = playlist.folder;
                // The asset path joins the playlist folder and the item uri. For example, folder
                // "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A null or empty folder uses the
                // uri alone.
                String filePath = folder != null && !"".equals(folder) ?
                    folder + "/" + fileName : fileName;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
              } catch (IOException ioe) {
                ioe.printStackTrace();
                pendingMetadataTask = null;
                pendingTrackItem = null;
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    });
                }
              }
            } else {
              RemoteMetadataTask task = new RemoteMetadataTask(callback);
              pendingMetadataTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_METADATA);
              }
            });
          }
        }
      }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      boolean handled = false;
      switch (item.getItemId())
      {
        case R.id.preferences:
          Intent intent = new Intent(this, PodcastPreferences.class);
          startActivity(intent);
          handled = true;
          break;
        case R.id.share:
          // Share text: while the service is active, "listening to" the now-playing text followed
          // by the current item's uri. Otherwise the playlist's current item is formatted by
          // buildListeningText. If still empty, it names the app. The no_track placeholder never
          // counts as real text.
          String text = "";
          if (audioService != null &&
              audioService.isActive())
          {
            String streamingText = audioService.getNowPlayingText();
            if (streamingText != null &&
                streamingText.length() > 0 &&
                !streamingText.equals(getString(R.string.no_track)))
            {
              text = getString(R.string.listening_to, streamingText);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              if (text.length() > 0)
              {
                text += " ";
              }
              text += currentItem.uri;
            }
          } else
          {
            if (playlist != null &&
                playlist.getCurrentIndex() != -1)
            {
              text = buildListeningText(playlist.getCurrentItem());
            }
          }
          if (text.length() == 0)
          {
            text = getString(R.string.listening_to, AppRegistry.getAppName(this, accentColor));
          }
          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(sendIntent);
          handled = true;
          break;
        case R.id.stop:
          if (audioService != null)
          {
            startService(new Intent(audioService.getStopAction(),
                null, Podcast24212.this, audioService.getClass()));
          }
          handled = true;
          break;
        case R.id.refresh:
          // Scroll position and state are saved before expanding, so the rebuilt list can scroll
          // back to the same row.
          savePlaybackState();
          expandPlaylist();
          handled = true;
          break;
        case R.id.shuffle_mode_on:
          // Only the activity's playlist object is changed. With no playlist, handled stays false
          // and the superclass gets the item.
          Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
          if (playlist != null)
          {
            playlist.playbackOrder = order;
            handled = true;
          }
          break;
        case R.id.shuffle_mode_off:
          order = Playlist.PlaybackOrder.SEQUENTIAL;
          if (playlist != null)
          {
            playlist.playbackOrder = order;
            handled = true;
          }
          break;
        case R.id.repeat_mode_off:
          if (playlist != null)
          {
            // setRepeatMode updates the service, the playlist and the stored preference. A null
            // message means no toast.
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_single:
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          }
          break;
        case R.id.repeat_mode_all:
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          }
          break;
        case R.id.goto_current_track:
          if (playlist != null &&
              audioService != null)
          {
            // The episode screen opens only for the service's current track of this playlist.
            // Otherwise a toast says there is no current track, and the item counts as handled
            // either way.
            boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            if (isPlaylistCurrent &&
                currentTrack != -1)
            {
              Intent launchIntent = new Intent(this, Podcast24212_Episode.class);
              launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              launchIntent.putExtra("TRACK_INDEX", currentTrack);
              Podcast24212_PlaylistManager.setPlaylist(playlist);
              startActivity(launchIntent);
            } else
            {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
          } else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
          handled = true;
          break;
        default:
          break;
      }
      return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
      boolean handled;
      int position = item.getItemId();
      if (position != -1)
      {
        switch (item.getGroupId())
        {
          case RINGTONE_MENU_GROUP:
            // The ringtone-type groups need write-settings access first (API 23+), then storage
            // permission. Each group acts only when its own enabled flag is true, and all
            // three default to false.
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                handleStoragePermission(RINGTONE_MENU_GROUP, position);
                // With write access already granted, the break skips the settings prompt and goes
                // straight to the storage-permission step.
                break;
              }
              requestWriteSettings(RINGTONE_MENU_GROUP, position);
            }
            break;
          case NOTIFICATION_SOUND_MENU_GROUP:
            if (notificationSoundEnabled)
            {
              if (canWriteSettings())
              {
                handleStoragePermission(NOTIFICATION_SOUND_MENU_GROUP, position);
                break;
              }
              requestWriteSettings(NOTIFICATION_SOUND_MENU_GROUP, position);
            }
            break;
          case ALARM_SOUND_MENU_GROUP:
            if (alarmSoundEnabled)
            {
              if (canWriteSettings())
              {
                handleStoragePermission(ALARM_SOUND_MENU_GROUP, position);
                break;
              }
              requestWriteSettings(ALARM_SOUND_MENU_GROUP, position);
            }
            break;
          case SHARE_MENU_GROUP:
            if (shareEnabled)
            {
              Intent sendIntent = null;
              if (playlist != null)
              {
                // Builds the same share text as the options menu, but for the long-pressed row
                // instead of the current track.
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                  String shareText = buildListeningText(trackItem);
                  if (shareText.length() == 0)
                  {
                    shareText = getString(R.string.listening_to,
                        AppRegistry.getAppName(this, accentColor));
                  }
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (sendIntent != null)
              {
                startActivity(sendIntent);
              }
            }
            break;
          case PROPERTIES_MENU_GROUP:
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null)
              {
                trackItem.type.isLiveStream();
                // Storing the item and then showing the progress dialog is what starts the fetch,
                // through onPrepareDialog.
                pendingTrackItem = trackItem;
                showDialog(DIALOG_GETTING_TRACK_METADATA);
              }
            }
            break;
          case AUDIO_DOWNLOAD_AND_PLAY_MENU_GROUP:
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null &&
                  trackItem.isDownloadable() &&
                  !trackItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  // With autoplay true, the finished download plays through the DOWNLOADED branch
                  // of AudioCacheServiceReceiver. When the cache service is not bound, the same
                  // request goes as a DOWNLOAD intent with AUTOPLAY set.
                  cacheService.startDownload(trackItem.uri, false, true);
                } else
                {
                  Intent downloadIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }
              }
            }
            break;
          case AUDIO_DOWNLOAD_MENU_GROUP:
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null &&
                  trackItem.isDownloadable() &&
                  !trackItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  // Plain download: the same two routes as above, with autoplay false.
                  cacheService.startDownload(trackItem.uri, false, false);
                } else
                {
                  Intent downloadIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          case AUDIO_CANCEL_DOWNLOAD_MENU_GROUP:
            if (playlist != null &&
                cacheService != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null)
              {
                // Cancelling needs the bound service. There is no intent fallback as there is for
                // download and delete.
                cacheService.cancelDownload(trackItem.uri);
              }
            }
            break;
          case AUDIO_STREAM_MENU_GROUP:
            // Stream and Play share playTrackAt, which resumes from the cache's saved progress.
            playTrackAt(position);
            break;
          case AUDIO_PLAY_MENU_GROUP:
            playTrackAt(position);
            break;
          case AUDIO_PAUSE_MENU_GROUP:
            if (audioService != null &&
                playlist != null)
            {
              // Pause, Stop and Rewind act on the service only for the current track of the
              // playlist the service holds. The same check populateContextMenu used decides here
              // again, in case state changed while the menu was open.
              boolean canControlPlayback = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrent(position);
              if (canControlPlayback)
              {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                startService(new Intent(audioService.getPauseAction(),
                                null, Podcast24212.this, audioService.getClass()));
              }
            }
            break;
          case AUDIO_STOP_MENU_GROUP:
            if (audioService != null &&
                playlist != null)
            {
              boolean canControlPlayback = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrent(position);
              if (canControlPlayback)
              {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                startService(new Intent(audioService.getStopAction(),
                                null, Podcast24212.this, audioService.getClass()));
              }
            }
            break;
          case AUDIO_REWIND_MENU_GROUP:
            if (audioService != null &&
                playlist != null)
            {
              boolean rewound;
              boolean canControlPlayback = playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrent(position);
              if (canControlPlayback)
              {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                // For the current track, the player seeks to 0 and the saved progress is zeroed
                // too, so a later restart also begins at the start.
                audioService.seekTo(0);
                if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(position), 0);
                }
                rewound = true;
              } else if (cacheService != null)
              {
                // For any other track only the saved progress is zeroed. playTrackAt will then
                // send SEEK_TO 0.
                cacheService.setProgress(playlist.getUri(position), 0);
                rewound = true;
              } else
              {
                rewound = false;
              }
              if (rewound)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case AUDIO_DELETE_MENU_GROUP:
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(position);
              if (trackItem != null)
              {
                if (cacheService != null)
                {
                  // Deletion goes through the bound service when present, or else through a DELETE
                  // intent. The DELETED broadcast then shows a toast if the uri belongs to this
                  // playlist.
                  cacheService.deleteCachedFile(trackItem.uri);
                } else
                {
                  Intent deleteIntent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", trackItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default:
            // Unknown groups return the superclass result directly and skip the handled flag
            // below.
            return super.onContextItemSelected(item);
        }
        handled = true;
      } else
      {
        handled = super.onContextItemSelected(item);
      }
      return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
      // goto_current_track is visible only when the service holds this playlist and it has a
      // current index other than -1.
      MenuItem menuItem = menu.findItem(R.id.goto_current_track);
      if (menuItem != null)
      {
        if (playlist != null &&
            audioService != null)
        {
          boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
          int currentTrack = playlist.getCurrentIndex();
          menuItem.setVisible(isPlaylistCurrent &&
              currentTrack != -1);
        } else
        {
          menuItem.setVisible(false);
        }
      }
      return super.onPrepareOptionsMenu(menu);
    }

    // Shows the progress indicator in the refresh action, or defers it until the menu exists
    private void showRefreshProgress()
    {
      // With the refresh item present the spinner replaces its icon and the deferred flag is
      // cleared. Otherwise the flag keeps the request for onCreateOptionsMenu.
      if (refreshMenuItem != null)
      {
        MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        refreshInProgress = false;
      } else
      {
        refreshInProgress = true;
      }
    }

    private void hideRefreshProgress()
    {
        // The flag is cleared even without a menu item, so a request still deferred is dropped.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept through a configuration change. onPause resets the
        // mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key differs from the field name, and onCreate reads the same "LastBad7Html" key.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Skipped when a cache bind is already in place or pending. onStop clears both flags after
        // unbinding.
        if (!cacheBound &&
            !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START",
                null, Podcast24212.this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
            {
                registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so a save does not overlap a file still being written.
        if (playlistExpandable && !Podcast24212_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            // Cancelling lets the loop stop between items and keeps onPostExecute from redrawing a
            // stopped screen.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter gives up the cache before the cache service is unbound, so rows stop
        // querying a service that is going away.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again. The spinner is hidden
        // while the menu item reference is still set.
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops any metadata fetch still running and drops the service reference, since the
        // activity will not be used again.
        if (pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Runs only for expandable playlists. An EXPANDED status re-expands, a SAVED one reloads
        // if no older than 24 hours, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast24212_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * requestCode is the menu group passed by handleStoragePermission, and pendingTrackIndex
     * holds the track index. Both pending fields are cleared afterwards, whether the permission
     * was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
          case RINGTONE_MENU_GROUP:
            // The result arrays can be empty when the request is interrupted, so the length is
            // checked before reading the first result. Only a grant runs the pending action, and
            // pendingTrackIndex from handleStoragePermission supplies the track.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
          case NOTIFICATION_SOUND_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          case ALARM_SOUND_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
          default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including ones routed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

  private void handleStoragePermission(int action, int trackIndex)
  {
    pendingRequestCode = action;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int whichButton)
              {
                switch (whichButton)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from the field at click time, so it is the action
                    // stored when this dialog opened unless a newer flow replaced it.
                    ActivityCompat.requestPermissions(Podcast24212.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Negative, and any other button, abandon the pending action.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else
      {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            action);
      }
    } else
    {
      switch (action)
      {
        case RINGTONE_MENU_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_MENU_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_MENU_GROUP:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // After running the action directly, the pending fields are cleared as a finished request
      // would clear them.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettings(int action, int trackIndex)
  {
    pendingRequestCode = action;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            switch (whichButton)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev459376.app646883"));
                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

    private void startAudioService() {
        // Binds with the START action and player type 2 only when neither a bind nor a pending
        // bind exists, so repeated calls from onStart and the autoplay path bind once.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.START",
                null, Podcast24212.this, AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startCacheStatusTask() {
        // Each call starts a fresh task and overwrites the field. onStop cancels the task held in
        // the field, which is the one started last.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    private void setStatusText(String text) {
        // The text is kept in statusText so onSaveInstanceState can restore it. The view is looked
        // up lazily, so a call before the layout holds the view only stores the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and cached. Unlike the title view, this cache is not cleared in onStop.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.SAVE",
                null,
                Podcast24212.this,
                Podcast24212_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24212_playlist.json");
        Podcast24212_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode goes to the service, the playlist and a stored preference under
        // REPEAT_MODE. The toast appears only for a non-empty message, so the options menu's null
        // message stays silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app646883.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track if it plays this playlist
    private void attachPlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. With a service that holds no playlist, the
        // new one is set directly without copying state.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares against the field this.playlist, which may still be the old
                // playlist, while the parameter is the new one. When the service's playlist does
                // not match the field, it must be the same as the new one, or the method returns
                // and the service keeps its playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSameAs(playlist)) {
                        int position = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept unless it is -1 or points at an item
                        // other than the service's current item. In that case the current item is
                        // searched in the new playlist, first by indexOf and then by uri. For
                        // example, index 3 holding another episode falls back to the position
                        // where the playing episode now sits.
                        if (position == -1 ||
                                !AudioItem.isSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                            AudioItem trackItem = audioService.getCurrentItem();
                            if (trackItem != null) {
                                position = playlist.indexOf(trackItem);
                                if (position == -1) {
                                    position = playlist.indexOfUri(trackItem.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }
                        // An index that is still -1 or out of range leaves the new playlist's
                        // current index unchanged.
                        if (playlist.isValidIndex(position)) {
                            playlist.setCurrentIndex(position);
                        }
                    } else {
                        return;
                    }
                }
                // The copied playback state is the snapshot that populateContextMenu reads for
                // cached and local items.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The Toast is created once, empty, and its text is
        // replaced on each call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Formats "title (album, artist, date) uri", leaving out empty parts and a date that does not
     * parse. For example, title "Intro" with only artist "Ann" gives "Intro (Ann) <uri>". Without a
     * title only the uri is used, and the result is always wrapped in listening_to.
     */
    private String buildListeningText(AudioItem trackItem)
    {
        String listeningToSomething = "";
        if (trackItem != null)
        {
            String track = trackItem.title;
            if (track != null && track.length() > 0)
            {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // A year counts only when DateParser can parse it. It is parsed again when
                // formatted, so the same string must parse both times.
                boolean hasYear = year != null && year.length() > 0 && DateParser.parse(year) != null;
                if (hasAlbum || hasArtist || hasYear)
                {
                    track += " (";
                    if (hasAlbum)
                    {
                        track += album;
                        if (hasArtist)
                        {
                            track += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // Dates are shown with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, so the
                            // locale decides the exact abbreviated form.
                            track += ", " +
                                DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    {
                        if (hasArtist)
                        {
                            track += artist;
                            if (hasYear)
                            {
                                track += ", " +
                                    DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else
                        {
                            if (hasYear)
                            {
                                track += DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    track += ")";
                }
                // A title was found in this branch, so the length test passes and the text ends
                // with a space before the uri.
                if (track.length() > 0)
                {
                    listeningToSomething = track + " ";
                }
                listeningToSomething += trackItem.uri;
            } else
            {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningToSomething = trackItem.uri;
                }
            }
        }
        listeningToSomething = getString(R.string.listening_to,
            listeningToSomething);
        return listeningToSomething;
    }

        @Override
        public void onClick(View v)
        {
            if (v != null)
            {
                int id = v.getId();
                if (id == R.id.play)
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Podcast24212.this,
                                audioService.getClass());
                        // Play starts the playlist's current index. Without a playlist it sends 0,
                        // and the service is then given a null playlist.
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
                        startService(intent);
                    }
                } else if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Podcast24212.this,
                                audioService.getClass()));
                    }
                } else if (id == R.id.stop)
                {
                    if (audioService != null)
                    {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Podcast24212.this,
                                audioService.getClass()));
                    }
                } else if (id == R.id.prev)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        // Previous uses the service's rewind action while the service holds this
                        // playlist. Otherwise only the local cursor moves back and the list is
                        // redrawn.
                        startService(new Intent(
                                audioService.getRewindAction(),
                                null,
                                Podcast24212.this,
                                audioService.getClass()));
                    } else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(
                                audioService.getSkipAction(),
                                null,
                                Podcast24212.this,
                                audioService.getClass()));
                    } else
                    {
                        if (playlist != null)
                        {
                            // The local cursor moves forward with AddMode.MANUAL, and the service
                            // is not involved.
                            playlist.next(Playlist.AddMode.MANUAL);
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle)
                {
                    Playlist.PlaybackOrder order = getPlayOrder();
                    String message;
                    // Only SEQUENTIAL turns into SHUFFLE. Any other order turns into SEQUENTIAL.
                    // The change and its toast happen only when a playlist exists.
                    if (order == Playlist.PlaybackOrder.SEQUENTIAL)
                    {
                        order = Playlist.PlaybackOrder.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else
                    {
                        order = Playlist.PlaybackOrder.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null)
                    {
                        playlist.playbackOrder = order;
                        showToast(message);
                    }
                } else if (id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step. Without a playlist the cycle starts from OFF.
                    switch (mode)
                    {
                        case OFF :
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK :
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS :
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private boolean isPlayingCurrentPlaylist()
        {
            // True whenever the bound service holds this playlist, whether it is playing, paused
            // or stopped.
            return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the "material" key, whether the parent screen can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A colour of -1 leaves the previously stored swatch colour.
        if (color != -1) {
            toolbarSwatchColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast24212_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppRegistry.getThemeColor(this);

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A saved pendingTrackItem also counts as showing info, so a fetch under way is
            // treated like an open dialog when choosing the load age below.
            restoredShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is applied at once if the title view exists, and it is
                // kept in the field either way.
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A refresh request does not survive recreation.
        refreshPending = false;

        if (!Podcast24212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24212_track_types, R.array.Podcast24212_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long loadMaxAge = 0;
                // With an info dialog being restored, loadPlaylist receives a maximum age of 0
                // instead of 24 hours (86,400,000 ms).
                if (!showingTrackInfo && !restoredShowingTrackInfo) {
                    loadMaxAge = 1000L * 60 * 60 * 24;
                }
                loadPlaylist(loadMaxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder;
                playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast24212/podcast_playlist_646883_459376_24212";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast24212_track_files,
                        R.array.Podcast24212_track_titles,
                        R.array.Podcast24212_track_descriptions,
                        R.array.Podcast24212_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.playbackOrder = getPlayOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24212_Episode";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and bound right away, with no manager round-trip.
                playlist = playlistBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags. A recreated activity keeps the values
                // restored from the bundle.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24212_track_types, R.array.Podcast24212_track_files);
            }
            if (Podcast24212_PlaylistManager.isExpanding(this)) {
                // If the manager is still expanding, the spinner is requested now. It is deferred
                // until the menu exists if necessary.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation. It stays -1 when no display is returned.
            rotation = display.getRotation();
        }
    }

  private int rotation = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1)
                {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
