/*
 * An IntentService that loads, expands and saves a shared Playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD goes
 * through loadPlaylist and a Playlist.PlaylistStore, EXPAND builds a new playlist from four
 * string-array resources with a Playlist.PlaylistBuilder, and SAVE, or EXPAND with saving
 * requested, goes through savePlaylist. Each step records its PlaylistStatus through setStatus,
 * both in a field and in a private SharedPreferences file, so the static readStatus helpers can
 * query it without a service instance. The static currentPlaylist is the hand-off between actions:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
 */
package net.mivorio.dev459376.app646883;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24213_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; the broadcasts read it to tell receivers the
	 * outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written only by onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so the main thread (onStartCommand, onDestroy) can cancel the store the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives a destroyed service instance and is shared by every caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;


	public Podcast24213_PlaylistManager() {
		super("Podcast24213_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, falling back to UNKNOWN when
	 * the key is absent; valueOf throws IllegalArgumentException for a stored string that names no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Queries the persisted status rather than the field, so other components can ask while no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it waits in the worker queue,
	 * so CANCEL can flag work that is already running; the super call still queues the intent,
	 * which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store is left alone while saving, so a save in progress is not cut short; a store
		// still loading is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.action = Playlist.PlaylistStore.StoreAction.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day. Zero or less turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(
						"net.mivorio.dev459376.app646883.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename goes straight to ERROR_LOADING, and the error
				// broadcast then omits the filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation from any source wins over the load result, even when a playlist
					// came back, and currentPlaylist then stays unchanged.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver calling getCurrentPlaylist
								// sees the new playlist; the status stays FRESH as loadPlaylist
								// left it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The Playlist was not loaded; the broadcast carries the status.

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(
									"net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra(
									"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taking a local copy means expansion works on one playlist even if the static
				// field is replaced meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist playlist = null;
					final String playlistId = playlistToExpand.id;

					// Each missing resource-id extra defaults to 0.
					final int filesResId = intent.getIntExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveToFile = intent.getStringExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a non-empty name; a null name passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveExpandedList = !"".equals(saveToFile) &&
							intent.getBooleanExtra(
									"net.mivorio.dev459376.app646883.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlist = null;
						// Reported once here; the checks below are for an expander that ran.
						return;
					}
					else {
						// Expand the playlist

						Resources res = getResources();
						if (res != null) {
							// Stored in the field before addTracks runs, so a CANCEL arriving
							// during expansion can reach this builder.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.title);

							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descResId);
								String[] types = res.getStringArray(typesResId);

								playlistExpander.description = playlistToExpand.description;
								playlistExpander.link = playlistToExpand.link;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;

								Playlist.PlaylistBuilder builder = playlistExpander.addTracks(files, titles,
										descrs, types);

								playlist = builder.build();
							}
						}
					}

					// A builder cancelled during expansion overrides the result even if build
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding was cancelled

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							// When saving follows, savePlaylist moves the status on to SAVING and
							// then SAVED or ERROR_SAVING, so EXPANDED is only the persisted value
							// until then.
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}

							if (saveExpandedList) {
								savePlaylist(playlist, saveToFile);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or name
				// ends as ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME"));
			}

			else if ("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early; rejected input and an IOException both
	 * fall through to the shared error tail below, while other exceptions propagate.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Assigning the field while status is SAVING lets onDestroy recognise this store and
			// leave the save running.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					return;

				} catch (IOException e) {
					// fall through
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns non-null only when the status ends as FRESH; otherwise the status it set explains
	 * why, and onHandleIntent puts that into the PLAYLIST_NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before load, so the age is measured against the start of loading, not its
				// end.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// Only return a non-null result if the loading process was completed
				// and there was no serious problem with the resulting Playlist and
				// the Playlist deserialized is neither too old (if the maximum age for
				// a Playlist was set to a positive value) nor dated in the future.

				boolean completed = (!playlistStore.isCancelled()
						&& !playlistStore.hasFailed());

				// If the store was cancelled or failed without throwing, status becomes
				// ERROR_LOADING and null is returned.
				if (completed) {
					// With a maximum age of one day, a file stored 25 hours ago is STALE. A timestamp
					// later than now gives a negative age, which is also STALE.
					long age = now - playlistStore.timestamp;
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
					}
					else {
						// The serialized Playlist is too old for the maximum age specified,
						// or dated in the future.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The broadcast carries the status name at the moment of the call, so each caller sets the
	 * status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("net.mivorio.dev459376.app646883.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(errorIntent);
	}

	/**
	 * The field is written before the preferences, and commit writes synchronously, so a
	 * readStatus call in another component sees the new value once this returns; blocking is
	 * acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev459376.app646883.Podcast24213.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

}
