/*
 * Lists a podcast's episodes in a RecyclerView and drives playback, downloads, ringtone use and
 * track info for them through a bound audio service and a bound cache service. The episode list is
 * either built at once from four resource arrays or, when those resources mark it expandable,
 * loaded or expanded by a playlist manager service that answers with broadcasts. onStart binds
 * both services and registers four broadcast receivers; onStop saves the playlist, cancels the
 * cache sync, unbinds both services and unregisters the receivers, so the service fields are
 * usable only between those two calls. Each time a service connects or the cache finishes loading,
 * a CacheSyncTask reconciles cache entries with the files on disk and with what the audio service
 * is playing. Context-menu entries carry the episode position as their item id and a MENU_GROUP_
 * constant as their group, and onContextItemSelected dispatches on that group.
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
import android.content.res.Resources;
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

import net.mivorio.dev459376.app646883.AudioService.PlaybackState;
import net.mivorio.dev459376.app646883.Playlist.AddMode;
import net.mivorio.dev459376.app646883.Playlist.PlaybackOrder;
import net.mivorio.dev459376.app646883.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Podcast24213 extends MivorioActivity
		implements View.OnClickListener, EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.OnEpisodeMenuListener
{
	/**
	 * Name of this screen's cache store. It is passed to switchCache when the cache service
	 * connects, and a LOADED broadcast starts a sync only when its FILENAME extra equals this
	 * value.
	 */
	private static final String CACHE_FILENAME = "Podcast24213_cache.dat";
	/**
	 * File the playlist manager loads from and saves to; it goes into every LOAD, SAVE and EXPAND
	 * request, so all three work on the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast24213_playlist.json";
	/**
	 * Playlist name given to both builders, the one in onCreate and the one in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Podcast24213/podcast_playlist_646883_459376_24213";
	/**
	 * Class name stored in each playlist as its detail activity, matching the episode screen that
	 * onEpisodeClick opens.
	 */
	private static final String PLAYLIST_ITEM_FACTORY_CLASS = "net.mivorio.dev459376.app646883.Podcast24213_Episode";

	private static final int CONTENT_VIEW_RES_ID = R.layout.audio_main;
	/**
	 * The four parallel resource arrays (files, titles, descriptions, types) are always passed
	 * together: to addTracks for a fixed list, and as extras to the manager when expanding.
	 * Playlist.isExpandable decides from the types and files arrays which of the two paths
	 * onCreate takes.
	 */
	private static final int FILES_RESOURCE_ID = R.array.Podcast24213_track_files;
	private static final int TITLES_RESOURCE_ID = R.array.Podcast24213_track_titles;
	private static final int DESCRIPTIONS_RESOURCE_ID = R.array.Podcast24213_track_descriptions;
	private static final int TYPES_RESOURCE_ID = R.array.Podcast24213_track_types;

	// Default to showing download actions
	private static boolean sDownloadingEnabled = true;

	/**
	 * Context-menu group ids. Each entry's group names the action and its item id holds the
	 * episode position, which onContextItemSelected reads back; the numbers only need to be
	 * distinct from each other.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM_ONLY = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start
	 * the metadata fetch, and setTrackInfo then swaps it for DIALOG_TRACK_INFO with the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must match in
	 * both places or the value silently resets to its default.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Used by isParentReachable with the "material" argument.
	 */
	private static ParentChecker PARENT_CHECKER = new ParentChecker();
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone action only for this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These codes double as the pending action type and as the request code given to
	 * requestPermissions, so onRequestPermissionsResult can tell which sound type to set.
	 * PERMISSION_REQUEST_NONE (-1) means nothing is pending.
	 */
	private static final int PERMISSION_REQUEST_NONE = -1;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	// player type used by this screen when talking to the audio service
	static final int PODCAST_PLAYER_TYPE = 2;

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet set; onCreate fills it from AppRegistry, and the share fallback text uses
	 * it to look up the app name.
	 */
	int themeColor = -1;

	/**
	 * The refresh menu item, kept only while needRefresh is true. It is null before the options
	 * menu is built, so showRefreshProgress records progressPending instead of showing the
	 * spinner.
	 */
	private MenuItem refreshItem;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;  // assume we want to stream
	private int toolbarColor;
	/**
	 * Together with pendingRequestItemId, remembers which sound type and which episode position
	 * wait on a permission step. Every outcome (grant, refusal, cancel, or acting at once) resets
	 * the pair to NONE and -1.
	 */
	private int pendingRequestType = PERMISSION_REQUEST_NONE;
	private Playlist playlist;// backing playlist
	private Toast toast = null;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * this is set, and it survives recreation through the saved state.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	// settings flags
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * cacheBindRequested is set before bindService so repeated onStart calls bind once, and onStop
	 * unbinds only when it is set; cacheServiceBound is set only after the connection arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSnapshot pendingCacheUpdate;

	// cache tracking receiver
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The most recently started sync; onStop cancels it. A new connection or cache LOADED
	 * broadcast replaces it with a fresh task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
	 * so the same stream is not queried again, and it is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Episode position for the pending permission step; -1 when none.
	 */
	private int pendingRequestItemId = -1;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	private boolean audioBound = false;
	/**
	 * Taken from the binder on connection and set to null in onDestroy; audioBindRequested guards
	 * against a second bindService call until onStop unbinds.
	 */
	private AudioService audioService;
	private boolean audioBindRequested = false;
	/**
	 * When true, the next audio connection or refreshAdapter call starts playback at track 0 and
	 * clears it; onCreate starts it as false.
	 */
	private boolean refreshPending;
	/**
	 * Set when the refresh spinner is wanted before the menu item exists. onCreateOptionsMenu
	 * shows the spinner once the item is found, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Flipped by blinkRunnable on each run.
	 */
	private boolean textBlinkVisible = false;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * True from setTrackInfo until the dialog's OK button or cancel; saved so the dialog content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The track info dialog's contents. onPrepareDialog hides the matching row for any of these
	 * that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Episode whose metadata is being fetched. It is saved as a parcelable, and onCreate treats a
	 * restored non-null value as a fetch in flight.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by setTrackInfo.
	 */
	CancellableTask pendingTask;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; metadata
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connection, this screen's playlist goes to the service only when the service has none; if
	 * the service already holds the same playlist, this screen adopts the service's instance
	 * instead. A service holding a different non-empty playlist is left untouched.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service; its target may be null, which the check
			// below handles.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service list counts as no list, so this playlist and the player type
				// are handed over.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setUseCache(true);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// Both sides now share one Playlist object, so index and state changes made by
					// either are seen by the other; the adapter is switched to the same object.
					playlist = serviceList;
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setUseCache(true);
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						// update its list source
						adapter.setPlaylist(serviceList);
					}
				}
				// Every connection with a playlist reconciles the cache against the newly known
				// playback state.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				// A refresh that wanted playback started before the service was bound is carried
				// out here.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track reflects the now-known service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * On connection the cache file is selected first, then the audio service and adapter are given
	 * access and a sync starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Switches to this screen's store before anything below reads cache state.
			cacheService.switchCache(CACHE_FILENAME);
			// Cache use is turned on for the audio service only when it is playing this very
			// playlist.
			if (audioService != null && playlist != null)
				if (playlist.isSameAs(audioService.getPlaylist()))
					audioService.setUseCache(true);
			// The adapter may not exist yet if the playlist is still loading; refreshAdapter
			// passes cacheService when it creates or updates the adapter later.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// NOW we can update it with the cache service
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter is unplugged so it does not keep a listener on a service that is gone.
			cacheServiceBound = false;
			pendingCacheUpdate = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// unplug it from the cache service to clear any
				// stale status listener
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each run flips textBlinkVisible after applying it, so successive runs alternate the
	 * current-time view between visible and invisible.
	 */
	private BlinkRunner blinkRunnable = new BlinkRunner(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (textBlinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms while the service is still playing; once playback stops or the service is gone the chain
	 * ends. A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						// The time view is looked up lazily, since it may not exist when the
						// runnable is first created.
						if (timeCurrentView == null)
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						if (timeCurrentView != null)
							timeCurrentView.setText(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						if (timeCurrentView == null)
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						if (timeCurrentView != null)
							timeCurrentView.setText("0:00");
					}
					if (audioService != null && audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// text views
	private TextView trackTitleView;
	/**
	 * Looked up on first use by the progress runnable and position broadcasts.
	 */
	private TextView timeCurrentView;

	/**
	 * Text last shown in the title view; saved and restored so recreation shows it again.
	 */
	private String statusText;

	// current player position
	private SeekBar seekBar;

	private int savedFlagsA = -536870913;
	private int savedFlagsB = -536870913;

	/**
	 * Share and status text. For example, title "Ep", artist "Ann" and album "Live" give "Ep (Ann,
	 * Live) " followed by the uri. A year is parsed and shown as an abbreviated date, and left out
	 * when it does not parse. Without a title only the uri is used. With neither, the listening_to
	 * text is built from an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		// Untitled items fall through to the uri-only branch below.
		String itemDescription = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				if (title.length() > 0)
				{
					String artist = item.artist;
					String album = item.album;
					String year = item.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasYear = year != null && year.length() > 0;
					// Parentheses are added only when at least one of artist, album or year is
					// present.
					if (hasArtist || hasAlbum || hasYear)
					{
						title += " (";
						if (hasArtist)
						{
							title += artist;
							if (hasAlbum)
							{
								title += ", " + album;
							}
							if (hasYear)
							{
								// A year that DateParser cannot parse is dropped; the artist and
								// album parts stay.
								Date date = DateParser.parse(year);
								if (date != null)
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								Date date = DateParser.parse(year);
								if (date != null)
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasYear)
						{
							// With only a year there is no leading comma, so title "Ep" with a
							// parsable year gives "Ep (" plus the formatted date and ")".
							Date date = DateParser.parse(year);
							if (date != null)
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						if (title.length() > 0)
							title += ")";
					}
				}
				// The uri follows the title after one space, so the shared text carries a link to
				// the episode.
				itemDescription = title;
				if (itemDescription.length() > 0)
					itemDescription += " ";
				itemDescription += item.uri;
			}
			else
			{
				// An item with neither title nor uri leaves itemDescription empty.
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
				{
					itemDescription = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when the
		// description is empty.
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Builds an empty playlist with this screen's name, current shuffle order, repeat OFF and
	 * detail class, publishes it to the manager and sends an EXPAND request carrying the four
	 * resource ids. SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME.
	 * The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24213_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_PATH;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.playbackOrder = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = PLAYLIST_ITEM_FACTORY_CLASS;
		Playlist expandedPlaylist = builder.build();
		// Published before the intent is sent, so the playlist is in place when the service
		// handles the request.
		Podcast24213_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", FILES_RESOURCE_ID);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", TITLES_RESOURCE_ID);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RESOURCE_ID);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RESOURCE_ID);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
		// it.
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, with window as the maximum age in milliseconds.
	 * onCreate passes 0 or one day (86,400,000 ms), onRestart one day. The answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long window)
	{
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.LOAD", null,
				this, Podcast24213_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", window);
		startService(intent);
	}

	/**
	 * Marks trackIndex current and, when the adapter yields an item and the service is known,
	 * gives the service this playlist and starts its play action at that index. Without an item or
	 * service only the playlist index changes.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
		{
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
			// Resumes where the cache says the episode was left; a stored progress of 0 still
			// sends SEEK_TO 0, while a negative value sends no seek.
			if (cacheService != null)
			{
				int seekTo = cacheService.getProgress(track.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so setStatusText looks the view up again.
			trackTitleView = null; // in case it was recreated
			// The same play intent is used to bind, so the screen connects if it had not yet.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the pending type and position first, because the rationale dialog and the permission
	 * callback read them from the fields. If the storage permission is already held, the action
	 * runs at once; otherwise the system request uses requestType as its code and is answered in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestType, int itemId)
	{
		pendingRequestType = requestType;
		pendingRequestItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field at click time rather than the parameter, so it
								// uses whatever request is pending when the user confirms.
								ActivityCompat.requestPermissions(Podcast24213.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE: // cancel
							default:
								pendingRequestType = PERMISSION_REQUEST_NONE;
								pendingRequestItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = PERMISSION_REQUEST_NONE;
						pendingRequestItemId = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			// Permission already held: the request type maps straight onto a RingtoneManager type.
			switch (requestType)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setMediaAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setMediaAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM_SOUND:
					setMediaAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared after acting so a later permission callback does not repeat the action.
			pendingRequestType = PERMISSION_REQUEST_NONE;
			pendingRequestItemId = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that position is
	 * valid, that the item is not a live stream, and that a ringtone target has phone service. It
	 * then hands the item, the playlist folder and the type to SetRingtoneService; each failed
	 * check shows its own toast instead.
	 */
	private void setMediaAsRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
		if (hasExternalStorage)
		{
			// what do we have to work with here?
			Playlist plist = playlist;
			if (plist != null)
			{
				AudioItem item = null;
				if (plist.isValidIndex(position))
					item = plist.getItem(position);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having phone service; only
						// TYPE_RINGTONE needs one, so notification and alarm sounds go ahead on
						// devices without phone service.
						boolean hasPhoneService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER", plist.folder);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw(new IllegalArgumentException("Invalid type: " + type));
		}
		return typeName;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; null gives false. For example, with
	 * lastBadHtml "a", passing "a" gives false, so that stream is not fetched again.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml))
			result = true;
		return result;
	}

	/**
	 * Before API 23 no write-settings grant exists, so this is always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to save to PLAYLIST_FILENAME;
	 * the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.SAVE", null,
				this, Podcast24213_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast24213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called from metadata callbacks. It clears the pending fetch right away, then posts the
	 * dialog work to the handler so all view changes happen on the handler's thread.
	 */
	private void setTrackInfo(final AudioItem item, final TrackMetadata meta)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not dismissed, so the next fetch builds a
					// fresh one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newLine = System.getProperty("line.separator");
					// Compared by identity, so only the instance returned by TrackMetadata.empty()
					// counts as no metadata.
					if (meta != null && meta != TrackMetadata.empty())
					{
						String title = item.title;
						// A stream title is appended after a blank line; title "Ep" with stream
						// title "Song" gives "Ep", two line separators, then "Song".
						if (meta.getStreamTitle().length() > 0)
							title += newLine + newLine + meta.getStreamTitle();
						trackInfoTitle = title;
						String shoutcast = "";
						// A non-zero streamStatus is shown as online. The listener, peak, max and
						// bitrate lines follow, each on its own line.
						shoutcast += (meta.streamStatus != 0)
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners, meta.currentListeners,
								meta.uniqueListeners) + newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + newLine;
						shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + newLine;
						shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These are blanked so onPrepareDialog hides the artist, album and year rows
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no metadata is not fetched again.
					if (item.type.isLiveStream() && (meta == null || meta == TrackMetadata.empty())
							&& isNewBadHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Static access points to one instance's track info state: showTrackInfo routes to
	 * setTrackInfo, the clear and reset helpers touch the fields directly, and
	 * prepareTrackInfoDialog has an empty body.
	 */
	static void clearTrackInfoRequest(Podcast24213 podcast) { podcast.pendingTask = null; podcast.pendingItem = null; }
	static void resetTrackInfoScroll(Podcast24213 podcast) { podcast.trackInfoScrollY = 0; }
	static void prepareTrackInfoDialog(Podcast24213 podcast) { }
	static void showTrackInfo(Podcast24213 podcast, AudioItem item, TrackMetadata metadata) { podcast.setTrackInfo(item, metadata); }

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
	 * playlist's state name and current index, in this activity's private preferences. commit
	 * writes synchronously; refreshAdapter reads LIST_INDEX_KEY back to restore the scroll.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, position);
					// store current player state
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.state.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shuffle order comes from the playlist first, then from the audio service, and is SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.PlaybackOrder currentShuffleMode()
	{
		PlaybackOrder order = null;
		if (order == null)
		{
			if (playlist != null)
				order = playlist.playbackOrder;
			else if (audioService != null)
				order = audioService.getPlaybackOrder();
			else
				order = PlaybackOrder.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if needed. audioBindRequested stops a
	 * second bind until onStop unbinds and clears it; playTrackAt sets the same flag when it
	 * binds.
	 */
	private void startAudioService()
	{
		if (!audioBound)
		{
			if (!audioBindRequested)
			{
				audioBindRequested = true;
				Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Binds the cache service once per start; the connection callback then selects CACHE_FILENAME
	 * and starts a sync.
	 */
	private void loadCache()
	{
		if (!cacheServiceBound)
		{
			if (!cacheBindRequested)
			{
				cacheBindRequested = true;
				Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START", null,
						this, AudioCacheService.class);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// copies the service's view of the track into the freshly loaded playlist
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// If the service's list matches the current one, only the playback state is copied. If it
		// is neither matching nor the same as newPlaylist, the method returns without touching the
		// service. Otherwise the current position is carried over and newPlaylist is given to the
		// service. A service with no list at all just receives newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only while it still points at the service's
					// current item; otherwise that item is searched for in newPlaylist, first as
					// an item and then by uri. For example, if the item moved from index 3 to
					// index 5, position becomes 5.
					int position = serviceList.getCurrentIndex();
					if (position == -1 || !AudioItem.isSame(serviceList.getItem(position),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
							position = -1;
					}
					// A position not found (-1) leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// Copies the service's playback state so the context menu, which reads
				// playlist.state, matches the player.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
		}
	}

	// navigation
	public void onClick(View v)
	{
		// Transport buttons act on the service only while it is known. Prev and next go to the
		// service when it plays this playlist, and otherwise just move the list selection.
		if (v == null)
			return;
		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PODCAST_PLAYER_TYPE;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist.
				intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex(): 0);
				intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
				startService(intent);
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// isPlayingPlaylist only checks that the service holds this playlist, not that audio
			// is running, so a paused service still receives the rewind action.
			boolean playlistIsPlaying = isPlayingPlaylist();
			if (playlistIsPlaying)
			{
				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			boolean playlistIsPlaying = isPlayingPlaylist();
			if (playlistIsPlaying)
			{
				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(AddMode.MANUAL); // emulate manual selection
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// SEQUENTIAL becomes SHUFFLE and every other order becomes SEQUENTIAL. Only the
			// playlist is changed; the service sees the new order when it shares the same Playlist
			// object.
			PlaybackOrder shuffleMode = currentShuffleMode();
			String toastText;
			if (shuffleMode == PlaybackOrder.SEQUENTIAL)
			{
				shuffleMode = PlaybackOrder.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = PlaybackOrder.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null)
				playlist.playbackOrder = shuffleMode;
			Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the next mode is
			// ONE_TRACK.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Records the text for saving and shows it in the track title view, looking that view up if
	 * the reference was cleared.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the write-settings screen: if the grant is now present and a request is
		// pending, the flow moves on to the storage-permission step; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != PERMISSION_REQUEST_NONE &&
						pendingRequestItemId != -1)
				{
					requestStoragePermission(pendingRequestType, pendingRequestItemId);
				}
			}
			else
			{
				pendingRequestType = PERMISSION_REQUEST_NONE;
				pendingRequestItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the pending request, then asks the user to open the system write-settings screen for
	 * this package; the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int type, int itemId)
	{
		pendingRequestType = type;
		pendingRequestItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permIntent.setData(Uri.parse("package:net.mivorio.dev459376.app646883"));
							startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE: // cancel
						default:
							pendingRequestType = PERMISSION_REQUEST_NONE;
							pendingRequestItemId = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = PERMISSION_REQUEST_NONE;
					pendingRequestItemId = -1;
				}
			});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The adapter is created on the first call, with a cacheService that may still be null. Later
	 * calls swap in the current playlist and attach the cache once it is bound. Then the saved
	 * scroll position is restored, and a pending refresh may start playback.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
							cacheService, R.layout.podcast_list_row_podcast24213));
			}
			else
			{
				EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (cacheService != null)
					{
						// we can assign it now that it's valid
						adapter.setCache(cacheService);
					}
				}
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Defaults to row 0 when no position has been saved yet.
				int index = preferences.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(serviceList);
				// Playback restarts at track 0 only when the service is stopped, or paused on a
				// different playlist; a service paused on this playlist keeps its place.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24213_activity_title);

		// Initialize our View object.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets the list skip some layout
		// work on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppRegistry.getThemeColor(this);

		// Set when a metadata fetch was in flight before recreation.
		boolean gettingTrackInfo = false;
		// If we're picking up where we left off, restore
		// the currently selected items.
		if (savedInstanceState != null)
		{
			// Restores the track info dialog fields, status text and refresh flags saved by
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_KEY);
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setStatusText(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		// Always starts false here; only the audio connection and refreshAdapter act on it.
		refreshPending = false;
		// With the manager idle, an expandable playlist is loaded from the saved file (answered
		// later by broadcast), while a fixed one is built now from resources and shown at once. If
		// the manager is already busy, no new request is sent and the screen waits for its
		// broadcast.
		if (!Podcast24213_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
			if (playlistExpandable)
			{
				needRefresh = true;
				// load with cache
				long cacheExpiration = showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1);
				loadPlaylist(cacheExpiration);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_PATH;
				builder = builder.addTracks(this, FILES_RESOURCE_ID, TITLES_RESOURCE_ID, DESCRIPTIONS_RESOURCE_ID, TYPES_RESOURCE_ID);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.playbackOrder = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = PLAYLIST_ITEM_FACTORY_CLASS;
				playlist = builder.build();

				// load the adapter
				refreshAdapter();
			}
		}
		else
		{
			// On recreation the restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
				needRefresh = playlistExpandable;
			}
			if (Podcast24213_PlaylistManager.isExpanding(this))
			{
				// An expand already under way gets its spinner back, or progressPending if the
				// menu does not exist yet.
				showRefreshProgress();
			}
		}
		// volume keys should control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int screenRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Built once per id until removeDialog; onPrepareDialog fills the inflated view each
			// time the dialog is shown.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The OK button and cancel both clear the flag, so a later
								// recreation does not bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so setTrackInfo never runs for it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is pinned to the action bar with its icon while shareMenuVisible is set, otherwise
		// removed. The refresh item is kept only for expandable playlists, and a spinner requested
		// before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible)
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
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a running metadata fetch so its callback does not reach this destroyed activity;
		// the service reference is dropped too.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.share:
			{
				// While the service is active, the share text is the listening_to form of its
				// now-playing text plus the current item's uri. Now-playing "Song" with uri "u"
				// gives listening_to("Song") followed by " u", and a no_track text is left out.
				// Without an active service the current playlist item is described; with nothing
				// at all, the app name is used.
				String shareText = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							AppRegistry.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first, so the rebuilt list can return to it.
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			}

			// The shuffle items leave handled false, so super also receives them.
			case R.id.shuffle_mode_on:
			{
				PlaybackOrder shuffleMode = PlaybackOrder.SHUFFLE;
				if (playlist != null)
					playlist.playbackOrder = shuffleMode;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				PlaybackOrder shuffleMode = PlaybackOrder.SEQUENTIAL;
				if (playlist != null)
					playlist.playbackOrder = shuffleMode;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// is there a current playlist
				if (playlist != null && audioService != null)
				{
					// Opens the episode screen only for this playlist's current track while the
					// service holds the playlist; otherwise no_current_track is shown.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

					int trackIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && trackIndex != -1)
					{
						Intent intent = new Intent(this, Podcast24213_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						// share the playlist with the episode screen
						Podcast24213_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Position is saved on every pause so the list can be restored later.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Called on every showDialog. For track info, each optional row is shown with its text or
		// hidden with GONE when empty; for the progress dialog, the fetch for pendingItem starts
		// here.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title falls back to track_has_no_title.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
							tv.setText(getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null	)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog lays out its
								// text; an immediate scrollTo on unmeasured content would have no
								// effect.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried only when their uri is not the last one that gave no
				// metadata; a known bad stream shows empty info at once.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						Loader metadataTask = new Loader(new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								setTrackInfo(item, metadata);
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
					else
					{
						setTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = item;
					MetadataListener listener = new MetadataListener()
					{
						@Override
						public void onMetadataLoaded(TrackMetadata metadata)
						{
							setTrackInfo(item, metadata);
						}
					};
					// Assets are opened from the APK, prefixed with the playlist folder when one
					// is set: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						pendingTask = assetTask;
						try
						{
							String uri = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						// Any other item is read from its uri by RemoteMetadataTask; its result
						// arrives through the same listener.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// no pending item, close
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * True when the service holds this same playlist; playback state is not checked.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this playlist and it has a
		// current index, the same test onOptionsItemSelected applies.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// if there is not a current playlist, disable
			if (playlist == null || audioService == null)
				item.setVisible(false);
			else
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				boolean available = isCurrentPlaylist && trackIndex != -1;
				item.setVisible(available);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The position comes from pendingRequestItemId, since the system callback carries only the
		// request code. The pending pair is cleared afterwards for every code, including those
		// passed to super.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setMediaAsRingtone(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = PERMISSION_REQUEST_NONE;
		pendingRequestItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status expands again, SAVED loads with a
		// one-day age limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast24213_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Written only when a fetch is in flight, so onCreate's null check tells the two cases
		// apart.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(PENDING_ITEM_KEY, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is captured from the live dialog only while it shows; otherwise the
		// key is absent and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_KEY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart()
	{
		// Both services are bound before the receivers are registered. Each registration is
		// skipped while its field is set, so onStart without a matching onStop does not register
		// twice.
		super.onStart();
		// see if we should be streaming or downloading
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// bind the service to gain access to cache
		loadCache();
		if (cacheServiceReceiver == null)
		{
			// receiver for cache events
			IntentFilter cacheFilter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				registerReceiver(cacheServiceReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			// receiver for audio events
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// receiver for ringtone events
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// receiver for playlist manager events
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast24213_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The sync is cancelled before the services are unbound, so its loop stops at the next
		// isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter is unplugged from the cache before the cache is unbound, clearing its
		// listener on that service.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// unplug it from the cache service to clear any
			// stale status listener
			adapter.setCache(null);
		}
		if (cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Views are dropped so the next start looks them up again, and the refresh spinner is
		// cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Applies the mode to the service and the playlist and persists its name under REPEAT_MODE in
	 * a separate preferences file. A toast follows only when a message is given, so the menu path
	 * (null message) stays silent. One Toast is reused, so quick taps replace its text instead of
	 * stacking.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev459376.app646883.SoundBoardActivity", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		// -1 means no muted color was found; the previous toolbar color is kept.
		if (mutedColor != -1)
			toolbarColor = mutedColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void showRefreshProgress()
	{
		// Without the menu item the request is remembered in progressPending and applied when
		// onCreateOptionsMenu runs.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	// OnEpisodeClickListener
	@Override
	public void onEpisodeClick(int position)
	{
		// Negative positions are ignored. The playlist is published for the episode screen, and
		// the intent is handed to AdManager.showInterstitial together with an EpisodeLauncher.
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast24213_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			// share the playlist with the episode screen
			Podcast24213_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new EpisodeLauncher(this, intent));
		}
	}

	private void hideRefreshProgress()
	{
		// Also clears progressPending, so a later menu rebuild does not show the spinner again.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	private void showPermissionDialog(final String message,
		final android.content.DialogInterface.OnClickListener listener,
		final android.content.DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel; callers tell them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position)
	{
		// Cache-dependent entries appear only while the cache service is bound; Share is added for
		// any valid position. Every entry carries position as its item id.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem janksound = playlist.getItem(position);
			if (janksound != null)
			{
				menu.setHeaderTitle(janksound.title);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null)
			{
				// A downloadable remote item not yet cached gets download, cancel and stream
				// entries. Any other item (local, not downloadable, or already cached) falls to
				// the play, pause, stop and delete branch below.
				if (janksound != null && janksound.isDownloadable() && !janksound.isLocal()
						&& !cacheService.isCached(janksound.uri))
				{
					if (sDownloadingEnabled)
					{
						String uri = janksound.uri;
						boolean canDownload = cacheService != null;
						if (canDownload)
						{
							// some item states prohibit downloading
							CacheItem.CacheStatus status = cacheService.getStatus(uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also withheld while the
							// item is streaming.
							canDownload = status != CacheItem.CacheStatus.QUEUED &&
										status != CacheItem.CacheStatus.DOWNLOADING &&
										status != CacheItem.CacheStatus.DOWNLOADED &&
										status != CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload)
						{
							if (cacheService.getStatus(janksound.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					String uri = janksound.uri;
					boolean inProgress = (cacheService != null)
								? cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING
								: false;
					if (inProgress)
					{
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					uri = janksound.uri;
					boolean canStream = cacheService != null;
					if (canStream)
					{
						// some item states prohibit streaming
						CacheItem.CacheStatus status = cacheService.getStatus(uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						canStream = status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					}
					if (canStream)
					{
						menu.add(MENU_GROUP_STREAM_ONLY, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
					boolean playlistPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					boolean active = playlistPlaying;
					if (active && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// For the active item, Rewind needs a service position above 0; for any other
					// item it needs stored cache progress above 0.
					if (active && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(janksound.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean playlistPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					boolean active = playlistPlaying;
					// Uses playlist.state, which syncPlaylistWithService copies from the service,
					// rather than querying the service.
					PlaybackState status = playlist.state;
					// Play is offered unless this is the active item and it is playing.
					if (!active || status != PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (active )
					{
						// Pause also covers Preparing, so a start can be interrupted before audio
						// begins.
						if (status == PlaybackState.Playing || status == PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (status != PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(janksound.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					if (janksound != null)
					{
						if (cacheService.isCached(janksound.uri))
						{
							menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (shareMenuEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only MENU_ITEM_HANDLED makes this return true. Each episode group counts as handled even
		// when its checks let it do nothing, so such clicks do not reach super.
		final int MENU_ITEM_CANCELED = 0;
		final int MENU_ITEM_HANDLED = 1;
		final int MENU_ITEM_SKIPPED = 2;
		int handled = MENU_ITEM_CANCELED;
		int position = item.getItemId();
		// An item id of -1 is not an episode entry and goes straight to super.
		if (position != -1)
		// otherwise not an episode
		{
			switch (item.getGroupId())
			{
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						// Without the write-settings grant the system screen is opened first;
						// onActivityResult then continues with the storage-permission step.
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
						else
							requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
						else
							requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_SET_ALARM_SOUND:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
						else
							requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, position);
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String shareText = describeItem(audioItem);
								// describeItem always applies the listening_to format; the app
								// name fallback applies only when that result is empty.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											AppRegistry.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_TRACK_INFO:
					// get data for display
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							track.type.isLiveStream();
							// Set before showDialog so onPrepareDialog finds the item to fetch.
							pendingItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// With the cache bound, startDownload differs from the
							// MENU_GROUP_DOWNLOAD case only in its last argument. Unbound, a
							// DOWNLOAD intent with AUTOPLAY true is sent instead, and the
							// resulting DOWNLOADED broadcast starts playback in
							// AudioCacheServiceReceiver.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), net.mivorio.dev459376.app646883.AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), net.mivorio.dev459376.app646883.AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				// Stream-only and Play both go through playTrackAt, which resumes from stored
				// cache progress.
				case MENU_GROUP_STREAM_ONLY:
					playTrackAt(position);
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_PLAY:
					playTrackAt(position);
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_PAUSE:
					// Pause and Stop act only when the clicked position is the current item of
					// this playlist in the service.
					boolean playlistPlaying = audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					if (playlistPlaying)
					{
						audioService.playerType = PODCAST_PLAYER_TYPE;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_STOP:
					playlistPlaying = audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position);
					if (playlistPlaying)
					{
						audioService.playerType = PODCAST_PLAYER_TYPE;
						audioService.setUseCache(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_REWIND:
					if (audioService != null && playlist != null)
					{
						playlistPlaying = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(position);
						boolean rewound = true;
						// For the active item the service seeks to 0 and the stored progress is
						// reset; for any other item only the stored progress is reset. Without a
						// cache service nothing changes and the list is not redrawn.
						if (playlistPlaying)
						{
							audioService.playerType = PODCAST_PLAYER_TYPE;
							audioService.setUseCache(true);
							// seek to beginning
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						else
							rewound = false;
						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				case MENU_GROUP_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deletes through the bound service, or through a DELETE intent when
							// it is not bound; a DELETED broadcast then shows a toast for items of
							// this playlist.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null,
										getApplicationContext(), net.mivorio.dev459376.app646883.AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = MENU_ITEM_HANDLED;
					break;

				default:
					handled = (super.onContextItemSelected(item)) ? MENU_ITEM_HANDLED : MENU_ITEM_SKIPPED;
					break;
			}
		}
		else
			handled = (super.onContextItemSelected(item)) ? MENU_ITEM_HANDLED : MENU_ITEM_SKIPPED;

		return handled != MENU_ITEM_SKIPPED && handled != MENU_ITEM_CANCELED;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Parent activity class names come from a string array resource.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return PARENT_CHECKER.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(CONTENT_VIEW_RES_ID);
	}

	// broadcast receivers
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Status changes only redraw the list; the adapter reads the new status from the
			// cache.
			if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
				// Only uris found in this playlist matter. With AUTOPLAY set, the service receives
				// this playlist, a PLAY intent starts the track from its stored progress, and
				// startAudioService binds the screen if needed.
				if (uri != null && uri.length() > 0)
				{
					int position = (playlist != null) ? playlist.indexOfUri(uri) : -1;
					if (position != -1)
					{
						boolean autoplay = intent.getBooleanExtra(
								"net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
						if (autoplay)
						{
							// start playing it
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = PODCAST_PLAYER_TYPE;
								audioService.setUseCache(true);
							}
							Intent playIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
									Podcast24213.this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", position);
							playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
							if (cacheService != null)
								playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", cacheService.getProgress(uri));
							startService(playIntent);
							startAudioService();
						}
					}
				}
			}
			else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						int position = playlist.indexOfUri(uri);
						if (position != -1)
						{
							Toast.makeText(Podcast24213.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action))
			{
				// cache has finished loading, safe to use now
				String fileName = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
				// Broadcasts for other cache files are ignored; for this one a fresh sync runs and
				// the list is redrawn.
				if (fileName != null && fileName.equals(CACHE_FILENAME))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					// if cache was loading, adapter may need updating
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
				// Empty or missing messages show no toast.
				if (msg != null && msg.length() > 0)
				{
					Toast.makeText(Podcast24213.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Every audio broadcast is ignored unless the service holds this playlist.
			boolean samePlaylist = isPlayingPlaylist();
			if (samePlaylist)
			{
				if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
					int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
					// adjust state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra defaults to 0 when absent.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (timeCurrentView == null)
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						if (timeCurrentView != null)
							timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
					// Errors replace the title text, and setStatusText records them for saving.
					if (errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the previous playlist before it is replaced: attach when the
				// service has no list, skip when there is no service or it holds a different list.
				// Precedence makes this no-service OR (list present AND not the same).
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					attachToService = false;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the loaded list keeps the old shuffle
				// order; repeat is always reset to OFF.
				Playlist.PlaybackOrder shuffleMode = currentShuffleMode();
				Playlist plist = Podcast24213_PlaylistManager.getCurrentPlaylist();
				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = mode;
					playlist.playbackOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// The loaded list is written back after syncing, so the file holds the synced
					// index and state.
					savePlaylist();
					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We couldn't get the playlist, so expand it from resources
				expandPlaylist();
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except that no save is sent here, because the
				// expand request already asked for one, and the spinner is hidden.
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))
					attachToService = false;
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = currentShuffleMode();
				Playlist plist = Podcast24213_PlaylistManager.getCurrentPlaylist();
				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = mode;
					playlist.playbackOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus enumValue = PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING has an effect, clearing the spinner; other statuses are
					// ignored.
					switch (enumValue)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with disk and with playback on a background thread. Downloaded
	 * entries whose file is missing, or all of them when caching is not allowed, are marked
	 * uncached; queued items may start downloading; PLAYING and STREAMING marks move to the
	 * current track. doInBackground reports whether anything changed, and onPostExecute redraws
	 * the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// synchronize cache files with cache store
		@Override
		protected Object doInBackground(Object... params)
		{
			// A broadcast may replace the field on the main thread while this loop runs.
			final Playlist playlist = Podcast24213.this.playlist;
			// Set on any write to the cache, so the list is redrawn only when something changed.
			boolean saveUpdate = false;
			if (playlist != null && cacheService != null)
			{
				// Read once per run, so a settings change applies from the next sync.
				boolean keepAllFiles = CacheSettings.isCachingAllowed();
				boolean autoDownloadQueuedItems = CacheSettings.isAutoDownloadAllowed();
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// With a different playlist in the service, AudioItem.empty() stands in, so no
					// track here counts as current.
					AudioItem currentAudioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// isCancelled is checked on every step, so onStop's cancel ends the loop
					// promptly.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem janksound = playlist.getItem(i);
						if (janksound != null)
						{
							String key = janksound.uri;
							boolean currentTrack = janksound.isSameAs(currentAudioItem);
							if (cacheService.hasItem(key))
							{
								// what is its cache status?
								CacheItem item = cacheService.getItem(key);
								if (item.downloaded)
								{
									// if the file is missing, mark it as uncached
									boolean uncache = !keepAllFiles || cacheService == null ||
											key == null || key.length() == 0 ||
											(!new File(cacheService.getFilePath(key)).exists());
									if (uncache)
									{
										cacheService.setCached(key, false);
										saveUpdate = true;
									}
								}
								CacheItem.CacheStatus status = item.status;
								// A queued item is downloaded only when auto download is allowed
								// and the item is downloadable and not a live stream.
								if (autoDownloadQueuedItems && status == CacheItem.CacheStatus.QUEUED)
								{
									if (janksound.isDownloadable() && !janksound.type.isLiveStream())
									{
										// queue for download
										cacheService.startDownload(janksound.uri, false, false);
									}
								}
								else
								{
									// A PLAYING or STREAMING mark on anything other than the
									// service's current track is reset to STOPPED.
									if (status == CacheItem.CacheStatus.PLAYING ||
											status == CacheItem.CacheStatus.STREAMING)
									{
										if (!samePlaylist || !currentTrack)
										{
											cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
											saveUpdate = true;
										}
									}
								}
							}
							// The current track becomes STREAMING or PLAYING while audio runs, or
							// PAUSED when paused; a stopped player leaves its status as it is.
							if (samePlaylist && currentTrack)
							{
								// set status
								boolean isPlaying = audioService.isPlaying();
								boolean isPaused = !isPlaying && audioService.isPaused();
								if (isPlaying)
								{
									boolean isStreaming = audioService.isStreaming();
									CacheItem.CacheStatus newStatus = (isStreaming)
											? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING;
									cacheService.setStatus(key, newStatus);
									saveUpdate = true;
								}
								else if (isPaused)
								{
									cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
									saveUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file-existence check runs; playing marks
					// are left alone.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem janksound = playlist.getItem(i);
						if (janksound != null)
						{
							String key = janksound.uri;
							if (cacheService.hasItem(key) && cacheService.getItem(key).downloaded)
							{
								// if the file is missing, mark it as uncached
								boolean uncache = !keepAllFiles || cacheService == null ||
										key == null || key.length() == 0 ||
										(!new File(cacheService.getFilePath(key)).exists());
								if (uncache)
								{
									cacheService.setCached(key, false);
									saveUpdate = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the untyped AsyncTask passes its result as Object.
			return new Boolean(saveUpdate);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean dirty = (Boolean) result;
			// Nothing is drawn after a cancel, or when the sync changed nothing.
			if (!isCancelled() && dirty && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
