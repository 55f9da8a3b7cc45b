/*
 * Shows one podcast's episodes in a RecyclerView and drives playback and downloads through two
 * bound services: an audio player and an audio cache. A playlist manager service loads, expands
 * and saves the episode list as a JSON file. onCreate either builds the playlist straight from
 * resource arrays or asks the manager for it; the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast then swaps the new list in, links it to the player and redraws the adapter. onStart
 * binds both services and registers four broadcast receivers, and onStop saves, cancels, unbinds
 * and unregisters what onStart set up. The service connections and the cache's LOADED broadcast
 * start a CacheSyncTask, which brings cached download and playback statuses in line with the files
 * on disk and the player. Context menu items carry the playlist position as their item id and the
 * action as their group id, and the set-as-sound actions carry that position through the
 * permission steps in the pendingPermission fields.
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
 * Acts as its own click listener for the playback buttons and as the adapter's listener for row
 * taps and row context menus, so user actions reach the services through methods of this activity.
 */
public class Podcast24215 extends MivorioActivity implements View.OnClickListener,
		EpisodeAdapter.OnEpisodeClickListener,
		EpisodeAdapter.OnEpisodeMenuListener {
	
	/**
	 * Static, so every instance shares it; when false, populateContextMenu leaves out both
	 * download items even for media that is not cached.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper that isParentReachable consults.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Root view of the inflated track info layout, kept from onCreateDialog so onPrepareDialog can
	 * fill its sections and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState,
	 * restored in onCreate and reapplied in onPrepareDialog, and showTrackInfoDialog sets it back
	 * to 0 for each newly loaded item.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the sections of the info dialog; onPrepareDialog hides any section whose
	 * text is null or empty, together with its heading and divider line. showTrackInfoDialog sets
	 * artist, album and year to empty strings.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built from live metadata, or empty when no metadata came back.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before the progress dialog is shown and read
	 * by onPrepareDialog to pick a loader. It is cleared once the info dialog is posted or the
	 * load is cancelled, and stored as a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata load; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and it is null when no load is running.
	 */
	CancellableTask trackInfoTask;
	/**
	 * URI of the last live stream that returned no metadata; onPrepareDialog skips the load for
	 * that URI and shows the dialog with empty metadata. Declared volatile and saved across
	 * recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe an expandable playlist. In that case the list comes
	 * from the playlist manager, onRestart may reload or expand it and onStop saves it. Computed
	 * in onCreate unless it was restored from the saved bundle.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Null until audioConnection connects and again after onDestroy; most callers check it before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * When set, the first track starts once both the service and the list are ready, from either
	 * the connection callback or refreshAdapter. The flag is then cleared, so this happens only
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheSnapshot cacheList;
	/**
	 * A bind request and a finished connection are tracked apart. The request flag stops onStart
	 * from binding twice and tells onStop that unbindService must be called; the bound flag
	 * follows the connection callbacks.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Latest reconcile task. Each new connection or cache LOADED broadcast replaces it with a
	 * fresh one, and onStop cancels whichever is current.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Last text put in the track title view, kept so it survives recreation through the saved
	 * bundle.
	 */
	private String statusText;
	
	/**
	 * -1 means no colour has been resolved yet; onCreate then reads the theme colour, and the
	 * share paths pass it when asking for the app name.
	 */
	int accentColor = -1;
	
	/*
	 * Constants for saving variables.
	 */
	private static class SavedVarKeys {
		/**
		 * Each key pairs a put in onSaveInstanceState with a get in onCreate, so renaming one on
		 * only one side loses that value after recreation. The scroll offset is stored only while
		 * the info dialog shows and is read back with 0 as its default.
		 */
		static final String STATUS_TEXT = "StatusText";
		static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
		static final String TRACK_INFO_TITLE = "TrackInfoTitle";
		static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
		static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
		static final String TRACK_INFO_YEAR = "TrackInfoYear";
		static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
		static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
		static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
		static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
		static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
		static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
		static final String LAST_BAD_HTML = "LastBad7Html";
		static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	}
	
	/*
	 * Group ids of the context menu items.
	 */
	private static class ContextMenuGroups {
		/**
		 * onContextItemSelected switches on these ids, while the item id carries the playlist
		 * position. The three set-as groups act only while their matching allowed flag is true.
		 */
		static final int SET_AS_RINGTONE = 1;
		static final int SET_AS_NOTIFICATION_SOUND = 2;
		static final int SET_AS_ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int PROPERTIES = 6;
		static final int DOWNLOAD = 11;
		static final int DOWNLOAD_ONLY = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int STREAM = 14;
		static final int PLAY = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int REWIND = 18;
		static final int DELETE = 19;
	}
	
	/**
	 * Ids passed to showDialog and received by onCreateDialog and onPrepareDialog; the progress
	 * dialog is removed with removeDialog each time, so it is rebuilt for every fetch.
	 */
	static final int TRACK_DETAILS_DIALOG = 2;
	static final int TRACK_DETAILS_PROGRESS_DIALOG = 3;
	
	/**
	 * Request reason and playlist position, kept while a permission dialog or the settings screen
	 * is open, since the callbacks that finish the request only get a request code. A value of -1
	 * in both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	/**
	 * The three reasons double as permission request codes, so onRequestPermissionsResult can
	 * switch on them; REQUEST_WRITE_SETTINGS is an activity result code instead.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Replaced in onStart with the default play mode from the preferences screen.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/**
	 * One Toast is made lazily and reused by setRepeatMode, so each repeat-mode message is set on
	 * the same Toast.
	 */
	private Toast toast = null;
	private int unsetMarkerA = 0xDFFFFFFF;
	private int unsetMarkerB = 0xDFFFFFFF;
	/**
	 * Same request/bound split as for the cache service; bindAudioService and startPlaybackAt set
	 * the request flag, and onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	
	/*
	 * If true, the set-as-ringtone action is handled.
	 */
	private boolean ringtoneAllowed = false;
	/*
	 * If true, the set-as-notification-sound action is handled.
	 */
	private boolean notificationAllowed = false;
	/*
	 * If true, the set-as-alarm-sound action is handled.
	 */
	private boolean alarmAllowed = false;
	
	/*
	 * Whether the share item is offered in the context menu.
	 */
	private boolean shareEnabled = true;
	/*
	 * Whether the share item is shown in the options menu.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Flipped on each run of blinkTimer's runnable, which shows the current-time view when this is
	 * true and hides it when false.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread; loader callbacks
	 * use it to reach the dialog methods there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	
	/*
	 * Used to respond to changes in the state of the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is cast to ServiceBinder and the service is read through its serviceRef.
			// If that yields null, audioService stays null and the whole playlist block is
			// skipped, though audioBound is still set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			// An empty player takes this activity's list. A player that already holds a list keeps
			// it. Only when isSameAs says it is this list does the activity adopt the player's
			// instance, so the adapter and the player share one object and one current index.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/* Audio service doesn't have a playlist yet.
					 */
					audioService.setPlaylist(playlist);
					// Each place that hands this list to the player sets player type 2, and most
					// also turn cache use on.
					audioService.playerType = 2;
					audioService.setUseCache(true);
				} else {
					/* Audio service already has a playlist.
					 */
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Runs once the player is known, so the task can mark the current track as
				// playing, streaming or paused.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				if (autoPlayPending) {
					startPlaybackAt(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the player is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};
	
	/*
	 * Used to respond to changes in the state of the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at this activity's cache file; the LOADED broadcast for
			// that same file name starts another sync in AudioCacheServiceReceiver.
			cacheService.switchCache("Podcast24215_cache.dat");
			/* If the audio service and this playlist are the same, let the
			 * audio service use the cache.
			 */
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						audioService.setUseCache(true);
					}
				}
			}
			// The adapter gets the cache so rows can show download state and saved progress;
			// onStop and a disconnect take it away again.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The snapshot and the adapter's cache are dropped together, so rows no longer read
			// from a service that is gone.
			cacheList = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}

	};
	
	/**
	 * Each run flips the current-time view. timeVisible starts false, so the first run hides the
	 * view and sets the flag, and the second run shows it again. Nothing happens while the view
	 * has not been found.
	 */
	private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Copies the player's position into the seek bar and the time label; a position of -1 is
	 * passed to the seek bar as is and the label shows "0:00". It reposts itself on the seek bar
	 * every 1000 ms only while the player is playing, so it stops on its own at pause or stop and
	 * must be posted again to restart.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						// The view is looked up lazily and cached, because the field may be null
						// before layout or after it was reset.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					} else {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Run again in 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/*
	 * Builds the share text: the title, an optional "(artist, album, date)"
	 * part and the track URI.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String title = "";
		if (trackItem != null) {
			String itemTitle = trackItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String date = trackItem.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				// A date counts only when DateParser can read it; an unreadable date is left out
				// of the parentheses as if absent. The date is parsed again where it is formatted.
				boolean haveDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
				title = itemTitle;
				// Example: title "Ep 1", artist "Ann" and no album give "Ep 1 (Ann) " followed by
				// the URI. The parentheses are added only when at least one of artist, album or a
				// readable date is present.
				if (haveArtist || haveAlbum || haveDate) {
					title = itemTitle + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveDate) {
							// With artist "Ann", album "Live" and a readable date this gives "Ep 1
							// (Ann, Live, <short date>)"; the date uses FORMAT_SHOW_DATE with
							// abbreviated names.
							title = title
									+ ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(
															date).getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						title = title + album;
						if (haveDate) {
							title = title
									+ ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(
															date).getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDate) {
						// With a date but no artist or album, the date follows the opening
						// parenthesis with no comma.
						title = title
								+ DateUtils
										.formatDateTime(
												this,
												DateParser.parse(date)
														.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
					}
					title = title + ")";
				}
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + trackItem.uri;
			} else {
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					title = trackItem.uri;
				}
			}
		}
		// The assembled text is passed as the format argument of the listening_to string, so
		// callers get that wrapper around it.
		return getString(R.string.listening_to, title);
	}
	
	private void requestStoragePermission(int itemReason, int itemId) {
		// The reason and position are stored before any dialog opens, because the rationale dialog
		// and onRequestPermissionsResult read them from the fields rather than from arguments.
		pendingPermissionRequest = itemReason;
        pendingPermissionItem = itemId;
        // When the permission is missing and no rationale is needed, the request goes out directly
        // with the reason as the request code. The answer arrives in onRequestPermissionsResult,
        // which reads the position from pendingPermissionItem.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String title = getString(R.string.file_save_permission_request);
                // The rationale dialog asks first. Only its positive button issues the request,
                // using the stored reason as the request code; the negative button, any other
                // button and a cancel all clear both pending fields.
                showPermissionDialog(title, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
				            ActivityCompat.requestPermissions(Podcast24215.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
				        	pendingPermissionRequest = -1;
				            pendingPermissionItem = -1;
							break;
						default:
				        	pendingPermissionRequest = -1;
				            pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
			        	pendingPermissionRequest = -1;
			            pendingPermissionItem = -1;
					}
				});
            } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                            itemReason);
            }
        } else {
        	// Permission has already been granted
			switch (itemReason) {
			// Already granted: the reason is mapped to a RingtoneManager type and applied at once,
			// and the pending fields are cleared below since no callback will follow. An unknown
			// reason does nothing but is still cleared.
			case REQUEST_SET_RINGTONE:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
        	pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
	}
	
	/**
	 * Asks the playlist manager service to load the list saved in the JSON file, passing the age
	 * limit in milliseconds as an extra. The manager answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver build the list again from
	 * resources with expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliSecs) {
		Intent intent = new Intent(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.LOAD",
				null, this, Podcast24215_PlaylistManager.class);
		intent.putExtra(
						"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
						"Podcast24215_playlist.json");
		intent.putExtra(
				"net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}
	
	private void showPermissionDialog(String text,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button id; the cancel
		// listener covers the dialog closing without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Called from a loader callback with the metadata result. The task and pending item are
	 * cleared at once. The dialog work is posted to the handler, so removing the progress dialog
	 * and showing the info dialog happen on the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem trackItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
					
					// Set values that determine what sections to display
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// Reached only for a non-null result that is not the very instance
						// TrackMetadata.empty() returns, since the check uses != rather than
						// equals.
						String eol = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							// A stream title is appended after a blank line. For title "Morning"
							// and stream title "Song A" the result is "Morning", two line
							// separators, then "Song A".
							trackInfoTitle = trackItem.title + eol + eol + metadata.getStreamTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						// Builds five lines: online or offline from streamStatus, where any
						// nonzero value counts as online; then current and unique listeners, peak,
						// maximum and bitrate, each from its format string.
						trackInfoShoutcast = ((metadata.streamStatus != 0) ? 
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + eol
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
						// A live stream is remembered, so the next request for it skips the fetch.
						if (trackItem.type.isLiveStream()) {
							lastBadHtml = trackItem.uri;
						}
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					// A new item starts at the top. showingTrackInfo must be set before
					// showDialog, because onPrepareDialog fills the dialog only while it is true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_DETAILS_DIALOG);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}
	/**
	 * Static forwarders that act on a given instance's private track-info state, so callers
	 * holding only a Podcast24215 reference can show the dialog or reset the request.
	 */
	static void showTrackInfoDialog(Podcast24215 podcast, AudioItem trackItem, TrackMetadata metadata) { podcast.showTrackInfoDialog(trackItem, metadata); }
	static void resetTrackInfoScroll(Podcast24215 podcast) { podcast.trackInfoScrollY = 0; }
	static void clearTrackInfoRequest(Podcast24215 podcast) { podcast.trackInfoTask = null; podcast.pendingTrackItem = null; }
	
	/**
	 * Applies the mode to the player, to the playlist and to the shared preferences under
	 * REPEAT_MODE, committed synchronously, so the choice outlasts the activity. A null or empty
	 * message shows no toast, which is how the options menu paths stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev459376.app646883.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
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
	}
	
	private boolean isNewHtml(String html) {
		// True for any non-null URI that differs from lastBadHtml; with no remembered URI, every
		// non-null URI counts as new.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private boolean isCachedFileOnDisk(String uri) {
		// False without a bound cache or a URI; otherwise asks the cache for the file path and
		// checks that the file exists. Called from CacheSyncTask's background thread.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	private void setTrackTitle(String trackTitle) {
		// The text is kept in statusText before the view is touched, so it is saved even when the
		// view cannot be found yet.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the key "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private void requestWriteSettingsPermission(int itemReason, int itemId) {
        // On Android M and later the write-settings right is granted on a system settings screen,
        // not through a runtime request. The positive button opens that screen for this package
        // and waits for REQUEST_WRITE_SETTINGS in onActivityResult, which continues with the
        // storage request from the pending fields. Every other way out clears them.
        pendingPermissionRequest = itemReason;
        pendingPermissionItem = itemId;
        String title = getString(R.string.write_settings_permission_request);
        showPermissionDialog(title, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:net.mivorio.dev459376.app646883");
					goToSettings.setData(uri);
					startActivityForResult(goToSettings,
							REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
		        	pendingPermissionRequest = -1;
		            pendingPermissionItem = -1;
					break;
				default:
		        	pendingPermissionRequest = -1;
		            pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
	        	pendingPermissionRequest = -1;
	            pendingPermissionItem = -1;
			}
		});
    }
	
	/**
	 * Moves the list's cursor to the position, takes the row's item from the adapter and asks the
	 * player to play it. Nothing starts when the adapter has no item there or the player is not
	 * bound yet.
	 */
	private void startPlaybackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(position);
		}
		if (trackItem != null) {
			if (audioService != null) {
				// The whole list goes to the player along with the index, so next and previous
				// work within this list once playback starts.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
				Intent actionPlay = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				actionPlay.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX",
						position);
				if (cacheService != null) {
					// A saved progress of 0 or more is sent as SEEK_TO, so a half-heard episode
					// resumes where it stopped; a negative value sends no seek. Example: progress
					// 95000 puts 95000 in SEEK_TO.
					int seekTarget = cacheService.getProgress(trackItem.uri);
					if (seekTarget >= 0) {
						actionPlay.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", seekTarget);
					}
				}
				startService(actionPlay);
				// The title view is dropped, so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// When the connection was lost, the play intent is also used to bind again, and
				// audioConnection then takes over the playlist handling.
				if (!audioBound) {
					audioBindRequested = true;
					bindService(actionPlay, audioConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, the list exists, the position is valid,
	 * the item is not a live stream and, for ringtones only, that the device has a phone radio.
	 * Each failed check shows its own toast. When all pass, SetRingtoneService gets the item, the
	 * list's folder and the sound type.
	 */
	private void setRingtone(int position, int which) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(which)),
								Toast.LENGTH_LONG).show();
						return;
					} else {
						/* Ringtones can't be set on devices without a phone.
						 */
				        boolean onMobile = true;
				        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        // PHONE_TYPE_NONE means the device has no telephony radio, and a missing
				        // TelephonyManager is treated as a phone. Notification and alarm sounds
				        // are still allowed without a phone.
				        if (manager != null &&
				            manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				           onMobile = false; 
				        }
						if (!onMobile && which == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM",
								trackItem);
						intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE",
								which);
						startService(intent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(which)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays. The intent
	 * carries only resource ids, the file name and the save flag, so the list's name, source,
	 * order, repeat mode and detail screen go through setCurrentPlaylist before the service is
	 * started. The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast24215_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24215/podcast_playlist_646883_459376_24215";
		builder.source = Playlist.PlaylistSource.MANUAL;
		// Taken before the new list exists, so a refresh keeps the order of the list being
		// replaced, or the player's order when there is no list.
		builder.playbackOrder = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24215_Episode";
		Podcast24215_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24215_track_files);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24215_track_titles);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24215_track_descriptions);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Podcast24215_track_types);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
				"Podcast24215_playlist.json");
		intent.putExtra(
				"net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current list and
	 * cache. It then restores the scroll position saved by savePosition. If auto-play is pending,
	 * it starts the first track when the player is stopped or is paused on another list.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24215));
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
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				// Example: a player paused on another podcast's list starts this list at track 0,
				// while a player paused on this list is left alone.
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!playingThisPlaylist))) {
					startPlaybackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/*
	 * Returns the playback order used for new playlists.
	 */
	private Playlist.PlaybackOrder getPlaylistOrder() {
		// Order of preference: the current list's order, then the player's, then SEQUENTIAL.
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
	
	/**
	 * Stores the first fully visible row, plus the list's state name and current index, in this
	 * activity's preferences; refreshAdapter reads the row back as "listIndex". When no row is
	 * fully visible, the index -1 becomes 0.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			/*
			 * -1 means no item is completely visible.
			 */
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * False without a bound player or a list; otherwise whether isSameAs matches the player's
	 * list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
			}
		}
		return playingThisPlaylist;
	}
	
	/**
	 * Below Android M the permission comes with the app, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean writeAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeAllowed = Settings.System.canWrite(this);
		}
		return writeAllowed;
	}
	
    /**
     * Before the menu is built there is no item to turn into a spinner, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    	    MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    	    startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not start a stale
     * spinner.
     */
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.setActionView(refreshMenuItem, null);
    	}
    	startProgressWhenReady = false;
    }

	/**
	 * Hands the current list to the manager through setCurrentPlaylist and then starts the SAVE
	 * action with the same file name that loadPlaylistIfStale and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.SAVE",
				null, this, Podcast24215_PlaylistManager.class);
		intent.putExtra(
						"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME",
						"Podcast24215_playlist.json");
		Podcast24215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void bindAudioService() {
		// Both flags are checked so a pending bind is not repeated; audioConnection sets
		// audioBound when the service arrives.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent bindIntent = new Intent(
					"net.mivorio.dev459376.app646883.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	/*
	 * Hands a newly loaded playlist to the audio service, carrying over the
	 * current track and playback state when the service plays the same list.
	 */
	private void linkPlaylist(Playlist newPlaylist) {
		// Both receivers assign the playlist field before calling this, so here playlist and
		// newPlaylist are the same object. The index matching runs only when the player's list
		// does not match it; otherwise just the playback state is copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A player busy with some other list keeps it, and nothing is handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only when the new list's item at it still matches
					// the service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by URI. That way a reordered or refreshed list
					// still points at the track that is playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player's playback state is copied to the new list, so the rows and
				// populateContextMenu show play or pause to match it.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached with or without a previous player list, so an empty player also gets the new
			// list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	public SetRingtoneReceiver() {
    		super();
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if ("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
    }
	
    /*
     * Used to refresh the podcast list when a playlist is loaded or expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	public PlaylistManagerReceiver() {
    		super();
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// Decides, before the field is replaced, whether the player plays this list. It is
        	// false without a player, or when the player holds a list that isSameAs rejects; a
        	// player with no list counts as playing this one. The new list is then set to repeat
        	// OFF, keeps the old order, and is linked, shown, saved and, when the player was on
        	// it, handed over.
        	if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean playingThisPlaylist = true;
            	if (audioService == null || audioService.getPlaylist() != null
            			&& !audioService.getPlaylist().isSameAs(playlist)) {
            		playingThisPlaylist = false;
            	}
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistOrder();
            	Playlist newPlaylist = Podcast24215_PlaylistManager.getCurrentPlaylist();

        		if (newPlaylist != null) {
                	playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.playbackOrder = order;
    				linkPlaylist(playlist);
        			refreshAdapter();
        			// Only a loaded list is saved again here; the expanded branch does not call
        			// savePlaylist, and expandPlaylist's intent carries SAVE_AFTER_EXPANDING
        			// instead.
        			savePlaylist();
        			if (playingThisPlaylist) {
        				audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
        			}
        			supportInvalidateOptionsMenu();
        		}
        	} else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
        	} else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean playingThisPlaylist = true;
            	if (audioService == null || audioService.getPlaylist() != null
            			&& !audioService.getPlaylist().isSameAs(playlist)) {
            		playingThisPlaylist = false;
            	}
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaylistOrder();
            	Playlist newPlaylist = Podcast24215_PlaylistManager.getCurrentPlaylist();

        		if (newPlaylist != null) {
                	playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.playbackOrder = order;
    				linkPlaylist(playlist);
        			refreshAdapter();
        			if (playingThisPlaylist) {
        				audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
        			}
        			supportInvalidateOptionsMenu();
        		}
    			// The spinner is hidden even when the manager had no list to hand over.
    			hideRefreshProgress();
        	} else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusName = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
            		// The status name must match a PlaylistStatus constant, since Enum.valueOf
            		// throws IllegalArgumentException otherwise. Only ERROR_EXPANDING acts, by
            		// hiding the spinner.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            		switch (status) {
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
    
	/*
	 * Brings the downloaded flags and statuses of cached items in line with
	 * the files on disk and the state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

		public CacheSyncTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Void... params) {
			// Runs on a background thread and only calls the cache service and reads the playlist;
			// the adapter is told about changes later in onPostExecute on the main thread.
			boolean stateChanged = false;
			// Read once: a broadcast may replace the field on the main thread during the walk.
			Playlist playlist = Podcast24215.this.playlist;
			if (playlist != null && cacheService != null) {
				// Settings are read once per run, so every item is judged by the same values.
				boolean cachingAllowed = CacheSettings.isCachingAllowed();
				boolean queueDownloads = CacheSettings.isAutoDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Off this list, the current item is the empty item; the status block further
					// down also needs playingThisPlaylist, so no row is marked as playing.
					AudioItem currentTrackItem = (playingThisPlaylist) ? audioService.getCurrentItem()
							: AudioItem.empty();
					int numTracks = playlist.size();
					// The loop also ends once onStop cancels the task.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem
									.isSameAs(currentTrackItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								/* Clear the downloaded flag if the cached file is gone.
								 */
								if (cacheItem.downloaded && !(cachingAllowed && isCachedFileOnDisk(uri))) {
									// Example: a downloaded item whose file was deleted, or any
									// downloaded item while caching is turned off, has its
									// downloaded flag cleared.
									cacheService.setCached(uri, false);
									stateChanged = true;
								}
								// The status comes from the cacheItem read before setCached, so it
								// is the status as it was at the start of this item.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items are started only when auto-download is allowed and
								// the item is downloadable and not a live stream.
								if (queueDownloads && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										cacheService.startDownload(trackItem.uri, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING status left on a row that is not the
									// player's current item of this list is reset here.
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									stateChanged = true;
								}
							}
							// The current track's status is set from the player on every run, and
							// stateChanged becomes true then, so the list is redrawn whenever the
							// player is playing or paused on this list.
							if (playingThisPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri,
												CacheItem.CacheStatus.STREAMING);
										stateChanged = true;
									} else {
										cacheService.setStatus(uri,
												CacheItem.CacheStatus.PLAYING);
										stateChanged = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri,
											CacheItem.CacheStatus.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are checked; statuses are left as
					// they are.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
									&& !(cachingAllowed && isCachedFileOnDisk(uri))) {
								cacheService.setCached(uri, false);
								stateChanged = true;
							}
						}
					}
				}
			}
			
			// True when the list needs to be refreshed
            return new Boolean(stateChanged);
		}

	    @Override
	    protected final void onPostExecute(Object result) {
			// The result is a boxed Boolean and is unboxed here on the main thread. A cancelled
			// task redraws nothing, even if it had changed some flags before it stopped.
			if (!isCancelled() && ((Boolean) result).booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}
	
    /*
     * Responds to updates from the audio cache service, such as download status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Any status change redraws the whole list.
        	if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
        	} else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action)
        			|| "net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Only URIs in this list count. With AUTOPLAY true, as the download-and-play item
				// sends when the cache service was not bound, the player is given this list and
				// told to play that index, resuming from saved progress. The activity then binds
				// to the player if needed.
				String fromUri = intent
						.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = -1;
				    if (playlist != null) {
				        trackIndex = playlist.indexOfUri(fromUri);
				    }
					if (trackIndex != -1) {
						boolean autoplay = intent.getBooleanExtra(
								"net.mivorio.dev459376.app646883.extra.AUTOPLAY",
								false);
						if (autoplay) {
			                if (audioService != null) {
			                	audioService.setPlaylist(playlist);
			                	audioService.playerType = 2;
			                	audioService.setUseCache(true);
			                }
			                Intent actionPlay = new Intent(
			                		"net.mivorio.dev459376.app646883.audio.action.PLAY",
			                		null, Podcast24215.this, AudioService.class);
			                actionPlay.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", trackIndex);
			                actionPlay.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
			                // Resumes from the saved position, as startPlaybackAt does.
			                if (cacheService != null && cacheService.getProgress(fromUri) >= 0) {
			                	actionPlay.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", cacheService.getProgress(fromUri));
			                }
			                startService(actionPlay);
			                bindAudioService();
				        }
					}
				}
        	} else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted file belongs to this list.
				String fromUri = intent
						.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = -1;
					if (Podcast24215.this.playlist != null) {
						trackIndex = Podcast24215.this.playlist.indexOfUri(fromUri);
					}
					if (trackIndex != -1) {
						Toast.makeText(Podcast24215.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
        	} else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
        		// Only the cache file chosen with switchCache starts a sync and a redraw.
        		if (filename != null && filename.equals("Podcast24215_cache.dat")) {
        			cacheSyncTask = new CacheSyncTask();
        			if (cacheSyncTask != null) {
        				cacheSyncTask.execute();
        			}
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
                		adapter.notifyDataSetChanged();
            		}
        		}
        	} else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
        		String message = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
        		// Empty or missing messages are ignored.
        		if (message != null && message.length() > 0) {
					Toast.makeText(Podcast24215.this, message,
							Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }
    
    /*
     * Used to refresh parts of the podcast list as their playback positions and
     * status change while playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// Every player broadcast is ignored unless the player is on this list, so another
        	// podcast's playback does not touch these rows.
        	if (isPlayingThisPlaylist()) {
            	if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
                	String stateName = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
                	int playerType = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
                		adapter.notifyDataSetChanged();
            		}
            	} else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
                	// The seek bar and time label follow POSITION_CHANGED, and a missing
                	// SEEK_POSITION extra reads as 0. Nothing is updated while the seek bar is
                	// null.
                	if (seekBar != null) {
                		int seekPosition = intent.getIntExtra(
                				"net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
                		seekBar.setProgress(seekPosition);
        				if (timeCurrentView == null) {
        					timeCurrentView = (TextView) findViewById(R.id.time_current);
        				}
        				if (timeCurrentView != null) {
        					timeCurrentView.setText(TimeFormatter
        							.formatTime(seekPosition));
        				}
                	}
            	} else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	} else if ("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)) {
            	} else if ("net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
					// A player error replaces the track title and is kept in statusText, so it is
					// still shown after recreation.
					String message = intent
							.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
            	}
            }
        }
    }
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen's result is handled here. When the right was granted and
		// a request is pending, the flow goes on to the storage permission with the saved reason
		// and position; a refusal clears both.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The share item is pinned to the toolbar with its icon when sharing is on and removed
	    // when it is off. The refresh item exists only when needRefreshAction is set, and a
	    // spinner requested earlier starts once the item is found. The menu then goes to
	    // MivorioActivity's three-argument onCreateOptionsMenu.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    	if (shareMenuEnabled) {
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
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshProgress();
	    	}
		} else {
		    refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(
	    		inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		// After the superclass finishes, cancels any running metadata load with interruption and
		// drops the pending item and the player reference.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each case that acts sets result true; anything else, or a case that found no list, goes
		// to the superclass.
		boolean result = false;
	    switch (item.getItemId()) {
	    case R.id.preferences:
	        Intent intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
	        result = true;
	    	break;
	    case R.id.share:
	    	String listeningToText = "";
            // With an active player, its now-playing text is used unless it is empty or equals the
            // no_track string, and the current item's URI is appended after a space. Example: now
            // playing "Ep 2" gives the listening_to text for "Ep 2", a space, then its URI.
            // Without an active player the list's current item is used, and failing both, the app
            // name.
            if (audioService != null && audioService.isActive()) {
	    		String nowPlaying = audioService.getNowPlayingText();
	    		if (nowPlaying != null && nowPlaying.length() > 0
	    				&& !nowPlaying.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, nowPlaying);
	    		}
				AudioItem currentTrackItem = audioService.getCurrentItem();
				if (currentTrackItem != null) {
					if (listeningToText.length() > 0) {
						listeningToText += " ";
					}
					listeningToText += currentTrackItem.uri;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			listeningToText = buildNowPlayingText(playlist.getCurrentItem());
			}
            if (listeningToText.length() == 0) {
            	listeningToText = getString(R.string.listening_to, AppRegistry.getAppName(
								this, accentColor));
            }
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
	        startActivity(shareIntent);
	        result = true;
	    	break;
	    case R.id.stop:
	        if (audioService != null) {
	        	intent = new Intent(audioService.getStopAction(),
	                null, this, audioService.getClass());
	            startService(intent);
	        }
	    	result = true;
	    	break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so refreshAdapter can
			// restore it.
			savePosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			{
				// Shuffle here sets only this list's order field; nothing is sent to the player.
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
				if (playlist != null) {
					playlist.playbackOrder = order;
					result = true;
				}
				break;
			}
		case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
				if (playlist != null) {
					playlist.playbackOrder = order;
					result = true;
				}
				break;
			}
		// Repeat changes go through setRepeatMode with no message, so the menu paths show no
		// toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
            // The episode screen opens only when the player is on this list with a valid index;
            // the list is passed through setCurrentPlaylist and the screen gets the index as
            // TRACK_INDEX. Otherwise no_current_track is shown.
            if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
            	if (playingThisPlaylist && currentTrackIndex != -1) {
                    Intent detail = new Intent(this,
                    		Podcast24215_Episode.class);
                    detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detail.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast24215_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(detail);
            	} else {
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
            	}
            } else {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
            }
    		result = true;
			break;
		default:
			result = false;
			break;
		}
	    return (result) ? result : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, list state and current index on each pause.
		savePosition();
		configChanging = false;
	}
	
	@Override
	public void onClick(View view)	{
		if (view != null) {
		    int id = view.getId();
		    // Play hands the list to the player and plays its current index, or index 0 without a
		    // list.
		    if (id == R.id.play)	{
		        if (audioService != null)
		        {
	            	audioService.setPlaylist(playlist);
					audioService.playerType = 2;
		            Intent intent = new Intent(audioService.getPlayAction(),
		                    null, this, audioService.getClass());
		            intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX",
		            		(playlist != null) ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
		            startService(intent);
		        }
		    } else if (id == R.id.pause)	{
		        if (audioService != null)
		        {
		            Intent intent = new Intent(audioService.getPauseAction(),
		                    null, this, audioService.getClass());
		            startService(intent);
		        }
		    } else if (id == R.id.stop) {
		        if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(),
		                    null, this, audioService.getClass());
		            startService(intent);
		        }
		    } else if (id == R.id.prev) {
				// On this list, previous and next go to the player as rewind and skip actions.
				// Otherwise only the list's cursor moves and the rows are redrawn; no audio
				// starts.
				boolean playingThisPlaylist = isPlayingThisPlaylist();
				if (playingThisPlaylist) {
		            Intent intent = new Intent(audioService.getRewindAction(),
		                    null, this, audioService.getClass());
		            startService(intent);
				} else {
		    		if (playlist != null) {
		    			playlist.previous();
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
		    		} else {
		        		Toast.makeText(this,
		        				R.string.error_no_playlist,
		        				Toast.LENGTH_LONG).show();
		    		}
				}
	        } else if (id == R.id.next) {
				boolean playingThisPlaylist = isPlayingThisPlaylist();
				if (playingThisPlaylist) {
		            Intent intent = new Intent(audioService.getSkipAction(),
		                    null, this, audioService.getClass());
		            startService(intent);
				} else {
		    		if (playlist != null) {
		    			playlist.next(Playlist.AddMode.MANUAL);
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
		    		} else {
		        		Toast.makeText(this,
		        				R.string.error_no_playlist,
		        				Toast.LENGTH_LONG).show();
		    		}
				}
		    } else if (id == R.id.indicator_shuffle && playlist != null) {
		    	// The playlist's own order is toggled.
		    	if (getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
		    		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
		    		playlist.playbackOrder = order;
		    		Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
		    	} else {
		    		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		    		playlist.playbackOrder = order;
		    		Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
		    	}
		    } else if (id == R.id.indicator_repeat) {
		    	// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
		    	// naming the new mode; without a list it starts from OFF.
		    	Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		    	switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
		    }
		}
	}

	/*
	 * Opens the episode screen for the list item.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored. The list goes through setCurrentPlaylist, and the
		// episode screen is started by an EpisodeLauncher that is handed to
		// AdManager.showInterstitial.
		if (position >= 0) {
	        Intent detail = new Intent(this, Podcast24215_Episode.class);
	        detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        detail.putExtra("TRACK_INDEX", position);
	        Podcast24215_PlaylistManager.setCurrentPlaylist(playlist);
	        EpisodeLauncher showDetail = new EpisodeLauncher(this, detail);
	        AdManager.showInterstitial(this, showDetail);
		}
	}
	
	/*
	 * Build the context menu with the items that fit the playback and cache
	 * state of the track at the given position.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
    	// An invalid position or a missing list builds an empty menu. Every item added uses the
    	// position as its item id, which onContextItemSelected reads back.
    	if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache, only the share item can appear.
			if (cacheService != null) {
    			// Downloadable, non-local items not yet in the cache get download and stream
    			// items; anything else gets play, pause, stop, rewind and delete items.
    			boolean isMediaFile = item != null && item.isDownloadable()
    					&& !item.isLocal()
            			&& !cacheService.isCached(item.uri);
				if (isMediaFile) {
					if (downloadEnabled) {
	                	boolean enabled = false;
	                	if (cacheService != null) {
	                	    CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
	                	    // Example: a QUEUED or DOWNLOADING item gets no download items, a
	                	    // STOPPED one gets both, and a STREAMING one gets only download-only.
	                	    if (status != CacheItem.CacheStatus.QUEUED &&
	                	            status != CacheItem.CacheStatus.DOWNLOADING &&
	                	            status != CacheItem.CacheStatus.DOWNLOADED &&
	                	            status != CacheItem.CacheStatus.PLAYING) {
	                        	enabled = true;
	                	    }
	                	}
						if (enabled) {
	    					/*
	    					 * No download-and-play option for a track that is streaming.
	    					 */
		                	if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
				                menu.add(ContextMenuGroups.DOWNLOAD, position, Menu.NONE,
				                		R.string.audio_context_menu_download_and_play);
		                	}
			                menu.add(ContextMenuGroups.DOWNLOAD_ONLY, position, Menu.NONE,
			                		R.string.audio_context_menu_download);
						}
					}
        			String uri = item.uri;
		        	boolean isDownloading = false;
		        	if (cacheService != null) {
		        	    CacheItem.CacheStatus status = cacheService.getStatus(uri);
		        	    if (status == CacheItem.CacheStatus.DOWNLOADING) {
		        	        isDownloading = true;
		        	    }
		        	}
					if (isDownloading) {
		                menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, position, Menu.NONE,
		                		R.string.audio_context_menu_cancel_download);
					}
                	boolean enabled = false;
                	if (cacheService != null) {
                	    CacheItem.CacheStatus status = cacheService.getStatus(uri);
                	    // Unlike the download check, QUEUED does not hide Stream, and STREAMING
                	    // does.
                	    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                	            status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                        	enabled = true;
                	    }
                	}
					if (enabled) {
		                menu.add(ContextMenuGroups.STREAM, position, Menu.NONE,
		                		R.string.audio_context_menu_stream);
					}
					// Pause needs the player to be playing this exact row. Stop and rewind also
					// accept paused, and rewind appears only when the player's position is above
					// 0.
					boolean playingThisPlaylist = (audioService != null) ?
							playlist.isSameAs(audioService.getPlaylist()) : false;
					boolean isCurrentTrack = 
							playingThisPlaylist && playlist.isCurrent(position);
					if (isCurrentTrack) {
						if (audioService.isPlaying()) {
			                menu.add(ContextMenuGroups.PAUSE, position, Menu.NONE,
			                		R.string.audio_context_menu_pause);
						}
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
		                menu.add(ContextMenuGroups.STOP, position, Menu.NONE,
		                		R.string.audio_context_menu_stop);
	                    if (audioService != null && audioService.getPosition() > 0) {
			                menu.add(ContextMenuGroups.REWIND, position, Menu.NONE,
			                		R.string.audio_context_menu_rewind);
	                    }
					} else if (cacheService.getProgress(item.uri) > 0) {
		                // For any other row, rewind appears when the cache holds progress above 0
		                // for it.
		                menu.add(ContextMenuGroups.REWIND, position, Menu.NONE,
		                		R.string.audio_context_menu_rewind);
					}
	            } else {
					boolean playingThisPlaylist = (audioService != null) ?
							playlist.isSameAs(audioService.getPlaylist()) : false;
					boolean isCurrentTrack = playingThisPlaylist && playlist
							.isCurrent(position);
	            	// Uses the list's state, which linkPlaylist copies from the player, rather
	            	// than asking the player.
	            	AudioService.PlaybackState status = playlist.state;
					boolean showPlay = true;
					// Play is hidden only for the current row while it is Playing. Pause shows for
					// Playing or Preparing, and stop for any state other than Stopped.
					if (isCurrentTrack) {
						if (status == AudioService.PlaybackState.Playing) {
							showPlay = false;
						}
					}
					if (showPlay) {
		                menu.add(ContextMenuGroups.PLAY, position, Menu.NONE,
		                		R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
	                    if (status == AudioService.PlaybackState.Playing
	                    		|| status == AudioService.PlaybackState.Preparing) {
			                menu.add(ContextMenuGroups.PAUSE, position, Menu.NONE,
			                		R.string.audio_context_menu_pause);
	                    }
	                    if (status != AudioService.PlaybackState.Stopped) {
			                menu.add(ContextMenuGroups.STOP, position, Menu.NONE,
			                		R.string.audio_context_menu_stop);
	                    }
	                    if (audioService != null && audioService.getPosition() > 0) {
			                menu.add(ContextMenuGroups.REWIND, position, Menu.NONE,
			                		R.string.audio_context_menu_rewind);
	                    }
	            	} else if (cacheService.getProgress(item.uri) > 0) {
	                    menu.add(ContextMenuGroups.REWIND, position, Menu.NONE,
		                		R.string.audio_context_menu_rewind);
	                }
    				// Delete appears only for items the cache holds.
    				if (item != null && cacheService.isCached(item.uri)) {
		                menu.add(ContextMenuGroups.DELETE, position, Menu.NONE,
		                		R.string.audio_context_menu_delete);
    				}
	            }
			}
			if (shareEnabled) {
                menu.add(ContextMenuGroups.SHARE, position, Menu.NONE,
                		R.string.audio_context_menu_share);
			}
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		
		// The item id is the playlist position, and -1 goes to the superclass. Unknown groups
		// return the superclass's answer straight away, while every known group returns true
		// whether or not it acted.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case ContextMenuGroups.SET_AS_RINGTONE:
				if (ringtoneAllowed) {
					// Without the write-settings right, the user is sent to the settings screen
					// first and the storage request follows from onActivityResult; with it, the
					// storage request starts at once.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case ContextMenuGroups.SET_AS_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case ContextMenuGroups.SET_AS_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			case ContextMenuGroups.SHARE:
				{
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String titleText = buildNowPlayingText(trackItem);
								if (titleText.length() == 0) {
									titleText = getString(R.string.listening_to, AppRegistry.getAppName(
													this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
			case ContextMenuGroups.PROPERTIES:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// The item is stored first, because onPrepareDialog for the progress
						// dialog reads pendingTrackItem to choose and start a loader.
						pendingTrackItem = trackItem;
						showDialog(TRACK_DETAILS_PROGRESS_DIALOG);
					}
				}
				break;
			case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // With a bound cache the download starts directly and break leaves the
                        // switch. Otherwise a DOWNLOAD intent with AUTOPLAY true goes to the cache
                        // service, and its DOWNLOADED or ALREADY_IN_CACHE broadcast starts
                        // playback in AudioCacheServiceReceiver.
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false,
                                    true);
                            break;
                        }
                        Intent downloadIntent = new Intent(
                                "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent
                                .putExtra(
                                        "net.mivorio.dev459376.app646883.extra.FROM_URI",
                                        trackItem.uri);
                        downloadIntent
                                .putExtra(
                                        "net.mivorio.dev459376.app646883.extra.AUTOPLAY",
                                        true);
                        startService(downloadIntent);
                    }
                }
                break;
			case ContextMenuGroups.DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same as the download-and-play item, but with false as the last
                        // startDownload argument and AUTOPLAY false on the intent, so the receiver
                        // starts nothing when that broadcast arrives.
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false,
                                    false);
                            break;
                        }
                        Intent downloadIntent = new Intent(
                                "net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent
                                .putExtra(
                                        "net.mivorio.dev459376.app646883.extra.FROM_URI",
                                        trackItem.uri);
                        downloadIntent
                                .putExtra(
                                        "net.mivorio.dev459376.app646883.extra.AUTOPLAY",
                                        false);
                        startService(downloadIntent);
                    }
                }
                break;
			case ContextMenuGroups.CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
			case ContextMenuGroups.STREAM:
				// Stream and Play both call startPlaybackAt with the same position.
				startPlaybackAt(position);
    			break;
			case ContextMenuGroups.PLAY:
				startPlaybackAt(position);
				break;
			case ContextMenuGroups.PAUSE:
				// Pause and stop act only on the player's current row of this list.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(
							audioService.getPlaylist())
							&& playlist.isCurrent(position);
					if (playingThisPlaylist) {
			            audioService.playerType = 2;
			            audioService.setUseCache(true);
		                Intent intent = new Intent(audioService.getPauseAction(),
		                        null, this, audioService.getClass());
		                startService(intent);
					}
				}
				break;
			case ContextMenuGroups.STOP:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(
							audioService.getPlaylist())
							&& playlist.isCurrent(position);
					if (playingThisPlaylist) {
			            audioService.playerType = 2;
			            audioService.setUseCache(true);
		                Intent intent = new Intent(audioService.getStopAction(),
		                        null, this, audioService.getClass());
		                startService(intent);
					}
				}
				break;
			case ContextMenuGroups.REWIND:
				if (audioService != null && playlist != null) {
					boolean refresh;
					boolean playingThisPlaylist = playlist.isSameAs(
							audioService.getPlaylist())
							&& playlist.isCurrent(position);
					// The current row is sought to 0 in the player. Whenever a cache is bound, the
					// saved progress is also reset to 0 so the next play starts from the
					// beginning, and the rows are redrawn.
					if (playingThisPlaylist) {
			            audioService.playerType = 2;
			            audioService.setUseCache(true);
			            audioService.seekTo(0);
			            if (cacheService != null) {
			                cacheService.setProgress(playlist.getUri(position), 0);
			            }
			            refresh = true;
					} else if (cacheService != null) {
	                    cacheService.setProgress(playlist.getUri(position), 0);
	                    refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
		                RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                }
					}
				}
                break;
			case ContextMenuGroups.DELETE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
        				// With a bound cache the file is deleted directly; otherwise a DELETE
        				// intent with the URI goes to the cache service.
        				if (cacheService != null) {
	        				cacheService.deleteCachedFile(trackItem.uri);
	        				break;
        				}
    					Intent deleteIntent = new Intent(
    							"net.mivorio.dev459376.app646883.AudioCache.action.DELETE",
    							null, getApplicationContext(),
    							AudioCacheService.class);
    					deleteIntent.putExtra(
    							"net.mivorio.dev459376.app646883.extra.FROM_URI",
    							trackItem.uri);
    					startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the list view and restores saved state. It then either waits for a busy playlist
		// manager, asks it to load an expandable list, or builds a fixed list straight from the
		// resource arrays. Volume keys are routed to the music stream and the banner ad is loaded
		// at the end.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24215_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
	        accentColor = AppRegistry.getThemeColor(this);
		}
        boolean gettingTrackInfo = false;
		if (savedInstanceState != null)  {
			showingTrackInfo = savedInstanceState
					.getBoolean(SavedVarKeys.SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(SavedVarKeys.LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
							SavedVarKeys.GETTING_TRACK_INFO);
			// A fetch counts as in progress when an item was pending or the info dialog was
			// showing; this decides the reload age below.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(SavedVarKeys.TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SavedVarKeys.TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(SavedVarKeys.STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SavedVarKeys.START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SavedVarKeys.NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(SavedVarKeys.PLAYLIST_IS_EXPANDABLE);
		}
		// Auto-play is cleared on each creation.
		autoPlayPending = false;
        // While the manager is loading or expanding, no list is built here; its broadcast delivers
        // one.
        if (!Podcast24215_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistIsExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast24215_track_types,
							R.array.Podcast24215_track_files);
        	if (playlistIsExpandable) {
        		needRefreshAction = true;
        		/*
        		 * Reload right away while track info is being shown or fetched,
        		 * otherwise only when the saved playlist is older than a day.
        		 */
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);
        	} else {
		        // A list that cannot be expanded is built here from the four resource arrays, with
		        // the same name, source, repeat mode and detail screen that expandPlaylist uses.
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        builder.name = "Podcast24215/podcast_playlist_646883_459376_24215";
		        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
		        		this, R.array.Podcast24215_track_files,
						R.array.Podcast24215_track_titles,
						R.array.Podcast24215_track_descriptions, R.array.Podcast24215_track_types);
		        trackBuilder.source = Playlist.PlaylistSource.MANUAL;
		        trackBuilder.playbackOrder = getPlaylistOrder();
		        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        trackBuilder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24215_Episode";
		        this.playlist = trackBuilder.build();
	            refreshAdapter();
        	}
        } else {
        	// After recreation the flags came from the bundle; a fresh start computes them here.
        	if (savedInstanceState == null) {
        		playlistIsExpandable = Playlist
    					.isExpandable(this,
    							R.array.Podcast24215_track_types,
    							R.array.Podcast24215_track_files);
        		needRefreshAction = playlistIsExpandable;
        	}
        	// Restores the spinner for an expansion that is still running.
        	if (Podcast24215_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    // Save device orientation
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	// Display.getRotation returns one of the Surface.ROTATION constants.
	    	lastRotation = display.getRotation();
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // Managed dialogs: onCreateDialog builds one per id, and onPrepareDialog runs before each
	    // showing. The progress dialog's cancel stops the load. The info dialog's view is kept in
	    // trackInfoView, and both its OK button and a cancel clear showingTrackInfo.
	    Dialog dialog;
	    switch(id) {
	    case TRACK_DETAILS_PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Without a running task nothing is reset and removeDialog is not called.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
					}
				}
			});
	        break;
	    case TRACK_DETAILS_DIALOG:
		    LayoutInflater factory = LayoutInflater
					.from(this);
			final View view = factory
					.inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(
					view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
	    	break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // The info dialog's five sections are filled from the trackInfo fields, each shown with
	    // its heading and divider only when its text is non-empty. For the progress dialog this is
	    // where the load starts: the pending item chooses a live-stream, asset or remote loader,
	    // and each one reports through showTrackInfoDialog.
	    super.onPrepareDialog(id, dialog);
	    if (id == TRACK_DETAILS_DIALOG) {
	    	if (showingTrackInfo) {
		    	if (trackInfoView != null) {
					TextView labelview = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (labelview != null) {
						// An empty title falls back to the track_has_no_title string instead of
						// being hidden.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							labelview.setText(trackInfoTitle);
						} else {
							labelview.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					labelview = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (labelview != null) {
							labelview.setText(trackInfoArtist);
							labelview.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (labelview != null) {
							labelview.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					labelview = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (labelview != null) {
							labelview.setText(trackInfoAlbum);
							labelview.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (labelview != null) {
							labelview.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					labelview = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (labelview != null) {
							labelview.setText(trackInfoYear);
							labelview.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (labelview != null) {
							labelview.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					labelview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (labelview != null) {
							labelview.setText(trackInfoShoutcast);
							labelview.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (labelview != null) {
							labelview.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					labelview = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (labelview != null) {
							labelview.setText(trackInfoDescription);
							labelview.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the scroll view has
								// laid out its new text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
						if (labelview != null) {
							labelview.setVisibility(View.GONE);
						}
					}
		    	}
	        }
	    } else if (id == TRACK_DETAILS_PROGRESS_DIALOG) {
			// Example: a live stream whose URI equals lastBadHtml skips the loader and shows empty
			// metadata at once; any other live stream starts Loader on its URI.
			final AudioItem trackItem = pendingTrackItem;
	    	if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataListener listener = new MetadataListener() {
							@Override
			        		public final void onMetadataLoaded(TrackMetadata metadata) {
			    				showTrackInfoDialog(trackItem, metadata);
			        		}
						};
						Loader shoutcastLoader = new Loader(listener);
					    trackInfoTask = shoutcastLoader;
					    shoutcastLoader.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfoDialog(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					MetadataListener listener = new MetadataListener() {
						@Override
		        		public final void onMetadataLoaded(TrackMetadata metadata) {
							showTrackInfoDialog(trackItem, metadata);
		        		}
	        	    };
		        	// Asset items are opened from the app's assets under the list's folder. An
		        	// IOException opens the info dialog with empty metadata instead of failing.
		        	if (trackItem.isAsset()) {
		        		AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
			            trackInfoTask = assetLoader;
			            try {
			            	String trackUrl = trackItem.uri;
			            	String folderName = playlist.folder;
			            	// Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a
			            	// null or empty folder leaves the URI alone.
			            	String fullName = folderName != null && !"".equals(folderName)
			            			? folderName + "/" + trackUrl : trackUrl;
			                assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fullName) });
			            } catch (IOException e) {
			                e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											showTrackInfoDialog(
													trackItem,
													TrackMetadata.empty());
										}
									});
							}
			            }
		        	} else {
		            	RemoteMetadataTask remoteLoader = new RemoteMetadataTask(listener);
	            		trackInfoTask = remoteLoader;
		                remoteLoader.execute(new String[] { trackItem.uri });
		        	}
				}
	    	} else if (handler != null) {
				// With no pending item, as after a cancel, the progress dialog is removed by a
				// posted runnable.
				handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog(TRACK_DETAILS_PROGRESS_DIALOG);
							}
						});
			}
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the player is on this list and the
		// list has a current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
		    boolean visible = true;
	        if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService
						.getPlaylist());
			    int currentTrackIndex = playlist.getCurrentIndex();
	        	if (playingThisPlaylist && currentTrackIndex != -1) {
	                visible = true;
	        	} else {
	                visible = false;
	        	}
	        } else {
	            visible = false;
	        }
	        gotoItem.setVisible(visible);
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // The stored position, not the request, says which item to apply. The pending fields are
	    // cleared after every result, including codes handled by the superclass.
	    switch (requestCode) {
	        case REQUEST_SET_RINGTONE:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem,
							RingtoneManager.TYPE_RINGTONE);
	            } 
	        	break;
	        case REQUEST_SET_NOTIFICATION_SOUND:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem,
							RingtoneManager.TYPE_NOTIFICATION);
	            } 
	        	break;
	        case REQUEST_SET_ALARM_SOUND:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem,
							RingtoneManager.TYPE_ALARM);
	            } 
	        	break;
	        default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
    	pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists act here: an EXPANDED status rebuilds the list, and a SAVED one is
		// reloaded from the file when it is older than a day. AdManager is told about the restart
		// only in this case.
		if (playlistIsExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast24215_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// A saved list is reloaded once it is older than a day.
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The pending item is stored only when present, so a restored null means no fetch. The
		// scroll offset is read from the live view only while the info dialog shows; otherwise the
		// key is left out and onCreate reads 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState
					.putParcelable(SavedVarKeys.GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState
				.putString(SavedVarKeys.LAST_BAD_HTML, lastBadHtml);
		savedInstanceState
				.putBoolean(SavedVarKeys.SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SavedVarKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState
				.putString(SavedVarKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SavedVarKeys.START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SavedVarKeys.NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SavedVarKeys.PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		savedInstanceState
				.putString(SavedVarKeys.STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reads the default play mode, binds the player and the cache, and registers the four
		// receivers. Each receiver is registered only while its field is null, and onStop nulls it
		// after unregistering, so registrations stay paired with onStop.
		playbackMode = PodcastPreferences
				.getDefaultPlayMode(this);
		bindAudioService();
		// The request flag, not the bound flag, guards the bind, so a bind still waiting for its
		// connection is not sent again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent bindIntent = new Intent(
					"net.mivorio.dev459376.app646883.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(bindIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (cacheServiceReceiver != null) {
	            registerReceiver(cacheServiceReceiver, intentFilter);
	        }
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, intentFilter);
	        }
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"net.mivorio.dev459376.app646883.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            registerReceiver(playlistReceiver, intentFilter);
	        }
		}
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is busy saving or expanding. It then cancels
		// the sync task, unbinds both services if a bind was requested, unregisters the receivers,
		// drops cached views and hides the spinner. The adapter loses the cache before the cache
		// service is unbound.
		super.onStop();
		if (playlistIsExpandable) {
			if (!Podcast24215_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
		// unbindService is called whenever a bind was requested, even one still waiting to
		// connect, and both flags are cleared so onStart binds again.
		if (audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView
				.getAdapter());
		if (adapter != null) {
			adapter.setCache(null);
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (cacheServiceReceiver != null) {
	        unregisterReceiver(cacheServiceReceiver);
	        cacheServiceReceiver = null;
		}
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (ringtoneReceiver != null) {
	        unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
	        unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}
		// The views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int textColor) {
		// -1 means no swatch colour, and the previous toolbarColor is then kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
}
