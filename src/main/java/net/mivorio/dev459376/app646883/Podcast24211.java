/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound audio service
 * and download state through a bound audio cache service. onCreate either builds the playlist
 * straight from the track resource arrays or asks the playlist manager service to load or expand
 * it; the result arrives later as a broadcast that replaces the shared playlist field. onStart
 * binds both services and registers four broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them all again. The service connections reconcile the activity's
 * playlist with the one the audio service already holds, then start a background CacheSyncTask
 * that aligns cache item states with the list and the player. Playlists travel to the manager and
 * to the episode screen through the static setLoadedPlaylist, which must be called before the
 * matching startService or startActivity.
 */
package net.mivorio.dev459376.app646883;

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
 * Serves as the click listener for the player buttons, for list rows, and as the builder of each
 * row's context menu; refreshAdapter passes this activity to the EpisodeAdapter for both row
 * roles.
 */
public class Podcast24211 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.OnEpisodeMenuListener {
	
	// config options
	private static boolean allowDownload = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	
	// instance variables
	
	int themeColor = -1;
	
	/**
	 * True when the track resources must be expanded by the playlist manager rather than read
	 * directly. It then controls the async load in onCreate, the save in onStop and the reload in
	 * onRestart, and survives recreation through PLAYLIST_IS_EXPANDABLE_KEY.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Request code 1, 2 or 3 of a ringtone, notification or alarm request kept across permission
	 * dialogs; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist index chosen from the context menu (the menu item
	 * id), which setAsSound later uses as the track index; -1 means nothing is pending.
	 */
	private int pendingSoundType = -1;
	
	/**
	 * The activity's copy of the episode list. Broadcasts from the playlist manager replace it,
	 * and onServiceConnected may swap it for the audio service's own instance when both describe
	 * the same list.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cachedListing;
	
	/**
	 * Taken from the binder in audioConnection; null until the first connection and again after
	 * onDestroy, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private TextView trackTitleView, timeCurrentView;
	private String statusText;
	private int toolbarColor;
	private Toast toast = null;
	
	private int unsetPosition = -536870913;
	private int unsetSeek = -536870913;
	
	// Audio cache
	private AudioCacheService cacheService;
	/**
	 * Created and registered in onStart and unregistered in onStop; the null check there keeps a
	 * single registration per start.
	 */
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceStartRequested turns true as soon
	 * as a bind is issued. onStop unbinds when either is set, so a bind still in flight is also
	 * released, and startAudioService checks both so no second bind is issued.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Same pairing as for the audio service: cacheBindRequested marks an issued bind, cacheBound a
	 * completed connection, and both are cleared in onStop.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Context menu groups 1, 2 and 3 act only while the matching flag is true; populateContextMenu
	 * adds no items in those groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-row share entry (group 4); shareMenuEnabled decides whether the
	 * toolbar share item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// flashing cursor in progress text idea
	private boolean blinkVisible = false;
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog, reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields are filled by fillTrackInfo, persisted through the TRACK_INFO
	 * keys, and read by onPrepareDialog; an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. Non-null means the progress dialog (id 3) is in
	 * play; it is saved as a parcelable so onCreate can tell a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, if any; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	CancellableTask infoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; isNewHtml returns false for it,
	 * so that stream is not queried again. The volatile modifier makes a write on one thread
	 * visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be shown; cleared by the dialog's OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Reset to false in onCreate; when set, the first track is played on service connect or in
	 * refreshAdapter, and the flag is consumed there.
	 */
	private boolean pendingAutoPlay;
	
	// List view
	protected RecyclerView recyclerView;
	/**
	 * Also used by refreshAdapter and saveListState to restore and record the scroll position
	 * under "listIndex".
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Latest cache sync task; onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * The refresh menu item, or null when the menu is not created yet or refresh is not needed.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Created with the activity, so it posts to the thread that constructed it; used to run dialog
	 * work from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	
	/**
	 * Reconciles the two playlists once the audio service connects, then starts a cache sync and
	 * any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service in serviceRef; the cast assumes the
			// audio service returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a non-empty list that is the same list, the
					// activity adopts the service's instance, so index and order changes made here
					// act on the object the service plays; a different non-empty list is left
					// untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(usesAudioCache());
						usesAudioCache();
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service holds no list or an empty one, so it takes the activity's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(usesAudioCache());
				}
				usesAudioCache();
				// Runs on every connection; the task itself does nothing beyond returning false
				// when the cache service is not bound yet.
				startCacheSync();
				// The autoplay request is consumed here so a later reconnect does not start
				// playback again.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The "go to current track" item depends on audioService, so the menu is rebuilt now
			// that it exists.
			supportInvalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Points the cache service at this screen's cache file, hands it to the adapter and resyncs
	 * cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The same file name is matched in AudioCacheServiceReceiver's LOADED branch to
			// trigger a resync.
			cacheService.switchCache("Podcast24211_cache.dat");
			usesAudioCache();
			// Cache use is switched on in the player only when it is playing this activity's list.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}
			// recyclerView is assigned in onCreate, which runs before onStart issues this bind.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter drops its cache reference so rows stop reading download state from a
			// dead service.
			cacheBound = false;
			cachedListing = null;
			usesAudioCache();
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	
	/**
	 * Each run flips timeCurrentView between visible and invisible, so alternate runs hide and
	 * show the time; nothing happens before the view has been looked up.
	 */
	private BlinkRunner blinkTask = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the player position into the seek bar and time text and reschedules itself every 1000
	 * ms only while the service reports playing, so it stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the bar still receives -1 but
					// the text falls back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast24211.this.progressUpdater, 1000L);
					}
				}
				else {
					hasPlayerControls();
				}
			}
		}
	};
	
	// Text used when sharing an item
	private String getItemDescription(AudioItem item) {
		// Builds "title (artist, album, date) uri", leaving out missing parts and their commas,
		// then wraps it in the listening_to string. For title "Ep 1", artist "Ann", no album and a
		// parseable date it yields "Ep 1 (Ann, <short date>) <uri>". Without a title only the uri
		// is used, and a null item gives an empty text inside the template.
		String text;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				// The date counts only when DateParser can parse it; an unparseable date is
				// dropped instead of being printed raw.
				boolean hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Request codes 1, 2 and 3 double as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm. With
	 * storage permission already granted the sound is set at once and the pending pair cleared;
	 * otherwise the pair stays pending until the permission answer or a dialog dismissal.
	 */
	private void trySetSound(int requestCode, int soundType) {
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = soundType;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog explains the request first; OK
			// requests the permission, Cancel or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog wires one listener to both buttons, so the
								// button is told apart by which.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24211.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
			}
			else {
				// No rationale needed, so the permission is requested directly; the pending pair
				// is cleared in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					// soundType carries the playlist index here, and the RingtoneManager constant
					// picks the kind of sound.
					setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingSoundType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers by expanding. For example onRestart passes 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.LOAD", null,
				this, Podcast24211_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24211_playlist.json");
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * OK and Cancel share one click listener, so callers switch on the button; the cancel listener
	 * covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Clears the fetch state first so a later save no longer records a pending fetch, then posts
	 * the dialog work to the handler so it runs through the main looper even when called from a
	 * task callback. The posted work removes the progress dialog, fills the fields, resets the
	 * scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Static bridges that let other classes drive this activity's track info state: show results,
	 * clear a pending fetch, or reset the scroll.
	 */
	static void showTrackInfo(Podcast24211 a, AudioItem i, TrackMetadata m){a.showTrackInfo(i,m);}
	static void hideTrackInfoProgress(Podcast24211 a){a.infoTask=null;a.pendingItem=null;}
	static void resetTrackInfoFields(Podcast24211 a){a.trackInfoScrollY=0;}
	static void refreshTrackInfoView(Podcast24211 a){}
	
	/**
	 * The order is applied to the playlist, and to the service's when it plays this list. Without
	 * a playlist nothing changes and false is returned. A null message shows no toast.
	 */
	private boolean setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
		if (playlist == null) {
			return false;
		}
		playlist.playbackOrder = order;
		if (isPlaylistPlaying()) {
			audioService.getPlaylist().playbackOrder = order;
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	/**
	 * Applies the mode to the service and the playlist, then persists its name under REPEAT_MODE
	 * with a synchronous commit. One Toast is reused, so successive mode changes update the same
	 * toast's text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app646883.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
	 * Metadata is compared by reference with TrackMetadata.empty(). With real metadata the stream
	 * title is appended after two line separators and a status block lists online or offline
	 * (streamStatus non-zero means online), current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are always cleared, so onPrepareDialog
	 * hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Always false.
	 */
	private static boolean hasPlayerControls() {
		return false;
	}
	
	/**
	 * True for a non-null url other than the last stream that returned empty metadata; a null url
	 * gives false.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * The checks run in this order so getFilePath is called only with a bound service and a
	 * non-empty uri.
	 */
	private boolean cachedFileExists(String uri) {
		// Example: uri "ep1.mp3" with a bound service checks whether the file at the service's
		// path for that uri exists.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	private static String formatTime(int millis) {
		return TimeFormatter.formatTime(millis);
	}
	
	/**
	 * Stores the pending pair and, on OK, opens the system write settings screen for this package
	 * with request code 50; onActivityResult continues from there. Cancel or dismissal clears the
	 * pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int soundType) {
		this.pendingRequestCode = requestCode;
		this.pendingSoundType = soundType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev459376.app646883"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}
	
	/**
	 * Keeps the text for saved state and looks the title view up lazily; playTrack and onStop drop
	 * the cached view, so the next call finds it again.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	// Hands a newly loaded playlist to the service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The service keeps its own playlist when it is playing a different one (isSameAs
		// false), so a reload never hijacks playback elsewhere. The remap only runs when the
		// service holds a playlist other than the activity's. Callers assign `playlist =
		// newPlaylist` first, so that is the usual path after a load or expand.
		if (audioService != null && newPlaylist != null) {
			// A null service playlist skips the remap and state copy, and the new list is handed
			// over directly.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if it points at the item the service
					// is actually playing; otherwise the playing item is looked up in the new
					// list, first as the same item, then by uri. Example: the service plays
					// "b.mp3", which sits at index 5 in the new list, so index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the player's state onto the new list so rows show the right play state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Always false.
	 */
	private static boolean showsNowPlayingText() {
		return false;
	}
	
	/**
	 * Marks the row as current, takes the item from the adapter, hands the playlist to the service
	 * with cache use on and sends a play intent for that index. Nothing happens when the adapter
	 * or the service is missing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", index);
			// Resumes where the cache recorded progress; a negative value means none, so no seek
			// extra is added.
			if (cacheService != null) {
				int position = cacheService.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", position);
				}
			}
			// Starting the service as well as binding keeps playback independent of this
			// activity's binding.
			startService(intent);
			trackTitleView = null;
			// Binds with the same intent when no connection exists yet; serviceStartRequested lets
			// onStop release the bind even before it completes.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio when a ringtone is requested; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device without a TelephonyManager counts as having a phone; only an
						// explicit PHONE_TYPE_NONE blocks ringtones.
						boolean hasPhone = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Always true, so every setUseCache(usesAudioCache()) call enables the cache.
	 */
	private static boolean usesAudioCache() {
		return true;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Applied to every playlist the manager loads or expands, replacing whatever mode it carried.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Always false.
	 */
	private static boolean autoPlaysOnLoad() {
		return false;
	}
	
	/**
	 * The builder playlist is handed over through the static setLoadedPlaylist before the service
	 * starts, so the manager finds it when it runs. The spinner stays until an EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast24211_PlaylistManager.class);
		// The builder holds no tracks; the manager fills it from the resource array ids passed
		// below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast24211/podcast_playlist_646883_459376_24211";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24211_Episode";
		Podcast24211_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast24211_track_files);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast24211_track_titles);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast24211_track_descriptions);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast24211_track_types);
		// The manager writes the expanded list back to this JSON file because SAVE_AFTER_EXPANDING
		// is true, which is why the EXPANDED handler does not save again.
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24211_playlist.json");
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use with this activity as row click and menu listener,
	 * otherwise swaps in the current playlist and cache. It then scrolls to the "listIndex" saved
	 * by saveListState.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService,
						R.layout.podcast_list_row_podcast24211));
			}
			else {
				EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay runs when the player is stopped, or paused
				// on a different list; a paused player on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Falls back from the playlist's order to the service's, then to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			}
			else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			}
			else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}
	
	/**
	 * Stores the first fully visible row, with -1 (no fully visible row, as on an empty list)
	 * saved as 0, plus the playlist state name and current index. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Looks the time view up lazily and caches it for progressUpdater and the blink task.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * True when the service holds a list the same as this one, whatever the playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before Android M, WRITE_SETTINGS is granted at install, so the check only applies from M on.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Replaces the refresh item's view with an indeterminate spinner; when the menu does not exist
	 * yet the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Clears the pending flag even when there is no item, so a later menu creation does not show a
	 * stale spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshProgressPending = false;
	}
	
	/**
	 * Hands the playlist over statically before starting the SAVE action, so the manager finds it
	 * when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.SAVE", null,
				this, Podcast24211_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", "Podcast24211_playlist.json");
		Podcast24211_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Only binds; BIND_AUTO_CREATE creates the service if needed. The two flags keep repeated
	 * onStart calls from issuing a second bind while one is active or pending.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("net.mivorio.dev459376.app646883.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Each call starts a fresh task; syncTask keeps only the latest for onStop to cancel.
	 */
	private void startCacheSync() {
		syncTask = new CacheSyncTask();
		if (syncTask != null) {
			syncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Opens the episode screen for the tapped row with CLEAR_TOP, handing the playlist over
	 * statically first; the launch waits behind an interstitial through EpisodeLauncher. Negative
	 * indexes are ignored.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast24211_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast24211_PlaylistManager.setLoadedPlaylist(playlist);
			AdManager.showInterstitial(this, new EpisodeLauncher(this, intent));
		}
	}
	
	/**
	 * Fills a row's menu; each group id is the action that onContextItemSelected runs, and the
	 * item id is the row index. Without a cache service only the share entry can appear.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Remote downloadable items not yet cached get download and streaming options;
				// local, cached or non-downloadable items get the playback set further down.
				if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isCached(item.uri)) {
					if (allowDownload) {
						CacheItem.CacheStatus downloadStatus;
						boolean canDownload;
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it
						// streams.
						if (cacheService != null && (downloadStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING) {
							canDownload = true;
						}
						else {
							canDownload = false;
						}
						if (canDownload) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					boolean canStream;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (cacheService != null && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING) {
						canStream = true;
					}
					else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service plays this list and this row is
					// its current track; it is false whenever audioService is null, so the
					// following calls never dereference a null service.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					// This branch reads the playlist's stored state rather than querying the
					// service.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items the cache holds.
					if (item != null && cacheService.isCached(item.uri)) {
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Returning from the write settings screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If access was granted,
		// trySetSound resumes and may now ask for storage permission; otherwise the pending pair
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					trySetSound(pendingRequestCode, pendingSoundType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the player buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Start/resume playback
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or 0 without a list.
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Podcast24211.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast24211.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service; otherwise
				// only the list's cursor moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					// Play previous track
					startService(new Intent(audioService.getRewindAction(), null, Podcast24211.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Podcast24211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					// Play next track
					startService(new Intent(audioService.getSkipAction(), null, Podcast24211.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AddMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Podcast24211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				String shuffleMessage;
				Playlist.PlaybackOrder order = getPlaybackOrder();
				
				// Toggles between the two orders; any order other than SEQUENTIAL becomes
				// SEQUENTIAL.
				if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
					order = Playlist.PlaybackOrder.SHUFFLE;
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
				}
				else {
					order = Playlist.PlaybackOrder.SEQUENTIAL;
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
				}
				setPlaybackOrder(order, shuffleMessage);
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the mode counts as
				// OFF, so the first tap sets ONE_TRACK on the service and in preferences.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		int itemId = item.getItemId();
		// Items from the row menus carry the row index as id; other items are passed on to the
		// superclass.
		if (itemId != -1) { // -1 for no index set
			int groupId = item.getGroupId();
			// Group ids match those used when building the context menu
			switch (groupId) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound, asking for write
				// settings access first when it is missing.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							trySetSound(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							trySetSound(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							trySetSound(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				// Shares the row's description as plain text, falling back to the app name when it
				// is empty.
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String description = getItemDescription(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppRegistry.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Group 6 opens the progress dialog; onPrepareDialog for id 3 then
							// starts the metadata fetch for pendingItem.
							audioItem.type.isLiveStream();
							// Show dialog to get track info
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download with or without autoplay. Without a bound cache
				// service an intent starts it with the AUTOPLAY flag, and
				// AudioCacheServiceReceiver starts playback when DOWNLOADED or ALREADY_IN_CACHE
				// arrives.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
					playTrack(itemId);
					break;
				case 15:
					playTrack(itemId);
					break;
				// Pause and stop act only on the row that is the current track of this list in the
				// service.
				case 16:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist) {
							if (playlist.isCurrent(itemId)) {
								audioService.playerType = 2;
								audioService.setUseCache(true);
								// Use pause action to pause playback
								startService(new Intent(audioService.getPauseAction(), null, Podcast24211.this, audioService.getClass()));
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist) {
							if (playlist.isCurrent(itemId)) {
								audioService.playerType = 2;
								audioService.setUseCache(true);
								startService(new Intent(audioService.getStopAction(), null, Podcast24211.this, audioService.getClass()));
							}
						}
					}
					break;
				// Rewind seeks the current track to 0 and clears its saved progress; for any other
				// row it clears the saved progress only, which needs the cache service. Rows
				// redraw only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean resetTrack = false;
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrent(itemId)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							resetTrack = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							resetTrack = true;
						}
						if (resetTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly or through an intent; the DELETED broadcast
				// later shows a toast.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("net.mivorio.dev459376.app646883.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev459376.app646883.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly, skipping handled =
					// true.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Sets up the list, restores saved dialog and refresh state, then obtains the playlist:
	 * directly from resources, through an async load, or by waiting for manager work already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast24211_activity_title);
		
		// The list and layout manager must exist before refreshAdapter runs below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppRegistry.getThemeColor(this);
		}
		
		// Read saved values
		boolean showingDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A dialog counts as showing when a fetch was pending or the info dialog was up.
			showingDialog = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		pendingAutoPlay = false;
		
		// The manager is idle, so this instance starts the work itself.
		if (!Podcast24211_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not currently loading or expanding the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24211_track_types, R.array.Podcast24211_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// With a dialog being restored the max age is 0; otherwise 24 * 60 minutes, which
				// becomes 86,400,000 ms below.
				long maxPlaylistAgeMinutes = (showingTrackInfo || showingDialog) ? 0 : (24 * 60);
				loadPlaylistIfStale(maxPlaylistAgeMinutes * 60 * 1000);
			}
			else {
				// Build the playlist straight from the track resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast24211/podcast_playlist_646883_459376_24211";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast24211_track_files,
						R.array.Podcast24211_track_titles, R.array.Podcast24211_track_descriptions,
						R.array.Podcast24211_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.playbackOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "net.mivorio.dev459376.app646883.Podcast24211_Episode";
				playlist = resourceBuilder.build();
				
				refreshAdapter();
			}
		}
		else {
			// The manager is already busy; a fresh start still works out the expandable flags, and
			// the running work's broadcast delivers the list.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24211_track_types, R.array.Podcast24211_track_files);
			}
			if (Podcast24211_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Insert ad(s) if needed
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only when a default display is available.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Id 2 builds the track info dialog around an inflated view kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; id 3 builds an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case 3: // progress while getting track info
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch and clears its state; with
				// no task running the dialog is simply dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Keeps the share item always visible with its icon, or removes it; keeps the refresh item and
	 * applies a pending spinner when refreshNeeded, otherwise removes it and forgets the
	 * reference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Now decide which items to include
		
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Cancels any metadata fetch and drops the references to the pending item and the service; the
	 * services were unbound in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
	}
	
	/**
	 * Handles stop, share, preferences, refresh, shuffle, repeat and jumping to the current track;
	 * unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		String message = "";
		Intent intent = null;
		
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast24211.this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share action
				message = "";
				// While the service is active the share text is its now-playing text plus the
				// playing item's uri; a now-playing text equal to the no_track string is left out.
				// Otherwise the list's current item is described.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += streamItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						message = getItemDescription(audioItem);
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppRegistry.getAppName(this, themeColor));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				
				handled = true;
				break;
			case R.id.preferences:
				// Launch Preferences activity
				startActivity(new Intent(Podcast24211.this, PodcastPreferences.class));
				handled = true;
				break;
			
			// Playlist management options
			case R.id.refresh:
				// Save the list position and expand the playlist again
				saveListState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				// Returns false without a playlist, so the item then falls through to the
				// superclass.
				handled = setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				handled = setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Opens the episode screen for the track the service plays from this list, handing the
			// list over statically; the menu item is shown only in the same case by
			// onPrepareOptionsMenu.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					
					if (samePlaylist && currentTrack != -1) {
						intent = new Intent(this, Podcast24211_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast24211_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		
		if (!handled) {
			// Pass it on
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Records the list position on every pause so refreshAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}
	
	/**
	 * For id 2 copies the stored track info into the dialog; for id 3 starts fetching metadata for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each section (artist, album, year, stream status, description) shows its
				// heading, line and text only when its value is non-empty, and hides all three
				// otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets it run after the view is laid out, where
							// scrollTo has content to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried only if their uri has not returned empty metadata
				// before; an empty result records the uri in lastBadHtml, and a known bad uri
				// shows empty info at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataListener listener = new MetadataListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								if (metadata == TrackMetadata.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						Loader loader = new Loader(listener);
						infoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					MetadataListener listener = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
							// null or empty folder opens "ep1.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without an item the progress dialog has nothing to fetch; the removal is posted
				// so it runs after the current prepare and show finish.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Shows "go to current track" only when the service plays this list and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible((samePlaylist && currentTrack != -1));
			}
			else {
				item.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 come from trySetSound; a cancelled request has empty results, so nothing is
	 * set. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}
	
	/**
	 * For expandable lists only: a manager status of EXPANDED expands again, SAVED reloads when
	 * older than 24 hours, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast24211_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAgeMinutes = (24 * 60);
				loadPlaylistIfStale(maxPlaylistAgeMinutes * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info, fetch and refresh state read back in onCreate. pendingItem is written
	 * only when non-null, so it restores as null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		if (pendingItem != null) {
			savedState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		
		savedState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		
		savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressPending);
		savedState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		
		savedState.putString(STATUS_TEXT_KEY, statusText);
	}
	
	/**
	 * Binds both services and registers the cache, audio, ringtone and playlist receivers; each
	 * registration is skipped while its receiver already exists, and onStop clears them so the
	 * next start registers afresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// set preferences
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to the audio and cache services and register the receivers
		startAudioService();
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("net.mivorio.dev459376.app646883.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (cacheServiceReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, downloadFilter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("net.mivorio.dev459376.app646883.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev459376.app646883.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters every receiver, drops cached views and clears
	 * the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast24211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (serviceBound || serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		// Drop the adapter's reference to the cache
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		if (cacheBound || cacheBindRequested) {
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
		
		// Don't hang on to these objects
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * -1 means no swatch colour, so the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev459376.app646883.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev459376.app646883.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: loaded and expanded lists replace the activity's
	 * playlist, a missing saved list triggers an expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service keeps its own list when it
				// is absent or holds a different one, and then the new list is not pushed to it
				// below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before the swap, so the order in use survives the reload while the repeat
				// mode is reset to the default.
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist loaded = Podcast24211_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// The freshly loaded list is written back to its JSON file through the
					// manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					autoPlaysOnLoad();
					hasPlayerControls();
					usesAudioCache();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same rule as for a loaded list; no save follows because the manager already
				// saved the expanded list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist expanded = Podcast24211_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					usesAudioCache();
					supportInvalidateOptionsMenu();
				}
				// Hidden even when no expanded list was handed over, so the spinner never stays up
				// after this broadcast.
				hideRefreshProgress();
			}
			else if (!"net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	
	/**
	 * Reacts to cache broadcasts: redraws on status changes, toasts deletions of this list's items
	 * and errors, resyncs when this screen's cache file loads, and starts autoplay after a
	 * download.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			usesAudioCache();
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (!"net.mivorio.dev459376.app646883.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"net.mivorio.dev459376.app646883.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null
							&& playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast24211.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				else if ("net.mivorio.dev459376.app646883.AudioCache.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FILENAME");
					if (filename != null && filename.equals("Podcast24211_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				else if (!"net.mivorio.dev459376.app646883.AudioCache.broadcast.CANCELLED".equals(action)
						&& "net.mivorio.dev459376.app646883.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast24211.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				// DOWNLOADED or ALREADY_IN_CACHE: when the uri is in this list and the intent
				// asked for autoplay, playback starts at that index through a PLAY intent, and
				// startAudioService then binds if no bind exists.
				String uri = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					else {
						index = -1;
					}
					if (index != -1 && intent.getBooleanExtra("net.mivorio.dev459376.app646883.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setUseCache(usesAudioCache());
						}
						Intent playIntent = new Intent("net.mivorio.dev459376.app646883.audio.action.PLAY", null,
								Podcast24211.this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev459376.app646883.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2);
						// Resumes from the saved progress, as the row's play does.
						if (cacheService != null) {
							playIntent.putExtra("net.mivorio.dev459376.app646883.extra.SEEK_TO", cacheService.getProgress(uri));
						}
						Podcast24211.this.startService(playIntent);
						startAudioService();
					}
				}
			}
		}
	}
	
	/**
	 * Acts only while the service plays this list: redraws rows on state changes, moves the seek
	 * bar on position updates, and shows error messages as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("net.mivorio.dev459376.app646883.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("net.mivorio.dev459376.app646883.extra.STATE");
					intent.getIntExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("net.mivorio.dev459376.app646883.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						hasPlayerControls();
					}
				}
				else if ("net.mivorio.dev459376.app646883.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlayingText();
				}
				else if (!"net.mivorio.dev459376.app646883.broadcast.TRACK_CHANGED".equals(action)
						&& "net.mivorio.dev459376.app646883.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app646883.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}
	
	// Brings the cache states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a background thread; with the audio service bound it checks every item,
		 * otherwise it only clears cached flags whose files are gone.
		 */
		public CacheSyncTask() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// A broadcast may replace the playlist field on the main thread meanwhile, so the
			// loops below count and read one list.
			final Playlist playlist = Podcast24211.this.playlist;
			if (playlist != null && cacheService != null) {
				// isCachingAllowed decides whether a cached file may still count as downloaded;
				// isAutoDownloadAllowed decides whether queued items start downloading.
				boolean storageReadable = CacheSettings.isCachingAllowed();
				boolean storageWritable = CacheSettings.isAutoDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as the current
					// item.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// The loop also stops once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A downloaded item whose file is missing, or for which caching is
								// not allowed, is marked as not cached.
								if (cacheItem.downloaded && !(storageReadable && cachedFileExists(uri))) {
									cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded
									&& !(storageReadable && cachedFileExists(uri))) {
								cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws the rows only when some state changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Bundle key shared by onSaveInstanceState and onCreate; renaming it loses the restored value.
	 */
	static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	
	/**
	 * Keys for the saved track info, fetch and refresh state; each must stay identical in
	 * onSaveInstanceState and onCreate.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	
}
