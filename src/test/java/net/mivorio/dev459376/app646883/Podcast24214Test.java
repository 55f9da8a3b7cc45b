/*
 * Drives the Podcast24214 list and episode screens through the PodcastScreenTest helpers, against
 * the feed server, the audio service and the cache. Row menu items are picked and compared by
 * group id, not by title. From what the tests do, 11 is download and play, 12 download, 13 cancel,
 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. Other tests check
 * playlist manager broadcasts and stored status, send download progress broadcasts by hand, and
 * drive the manager service directly. The static loaded playlist is cleared before each test, so
 * each open starts from the feed or the saved file.
 */
package net.mivorio.dev459376.app646883;

import static net.mivorio.dev459376.app646883.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

/** The Podcast24214 screens started from the home screen, on the feed FeedServer serves. */
public class Podcast24214Test extends PodcastScreenTest<Podcast24214, Podcast24214_Episode> {
    /**
     * P prefixes the package to the action, extra and preference names built below, and SERVER is
     * the base of every episode uri.
     */
    private static final String P = "net.mivorio.dev459376.app646883.", SERVER = "http://127.0.0.1:8724/podcast24214/";
    private static final String EP1 = SERVER + "episode1.wav", EP2 = SERVER + "episode2.wav";

    public Podcast24214Test() {
        super(3, Podcast24214.class, Podcast24214_Episode.class);
    }

    @Before
    public void clearPlaylist() {
        // Runs before each test so that no loaded playlist carries over from the previous one.
        Podcast24214_PlaylistManager.setLoadedPlaylist(null);
    }

    /** The context menu a long press on a row builds, as the group ids of its items. */
    private List<Integer> groups(int index) {
        List<Integer> groups = new ArrayList<>();
        Menu menu = menu(index);
        // Hidden items are skipped, so the list holds exactly the groups a user is offered, in
        // menu order.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void select(int index, int group) throws Exception {
        // Taps the item in the row's menu whose group id equals group.
        tap(index, item -> item.getGroupId() == group);
    }

    @Test
    public void listShowsTheFeedsEpisodesSavedLoadedAgainRefreshedAndOpensOneOnTap() throws Exception {
        open();
        assertEquals(3, rows());
        assertEquals("Long Reads, episode 2", text(row(0), R.id.title_text));
        // The first open, from the feed, sends one save broadcast.
        assertEquals(1, broadcasts("PLAYLIST_SAVED"));
        Podcast24214_PlaylistManager.setLoadedPlaylist(null);
        Podcast24214 again = open().get();
        // With the playlist cleared, the second open loads the saved list and says so once.
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals("Trailer", text(row(2), R.id.title_text));

        option(again, R.id.refresh);
        // The refresh adds one expansion to the earlier one, giving 2.
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        row(1).performClick();
        // Tapping row 1 starts the episode screen for track index 1.
        assertEquals(1, started(again, Podcast24214_Episode.class).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowMenuStreamsThenPausesRewindsAndStops() throws Exception {
        open();
        // Before anything plays: download and play, download, stream, share.
        assertEquals(List.of(11, 12, 14, 4), groups(0));
        select(0, 14);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        audio.seekTo(5000);
        // while streaming: download (not download and play), pause, stop, rewind, share
        assertEquals(List.of(12, 16, 17, 18, 4), groups(0));
        // The position was moved to 5000 ms. After rewind it must be below that, and < allows for
        // playback moving on from 0.
        select(0, 18);
        assertTrue(audio.getPosition() < 5000);
        select(0, 16);
        assertTrue(audio.isPaused());
        select(0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuDownloadsPlaysSharesDeletesAndDownloadsToPlay() throws Exception {
        Podcast24214 activity = open().get();
        select(1, 12);
        assertTrue(cache.isCached(EP1));
        // Once cached, row 1 offers play, delete and share.
        assertEquals(List.of(15, 19, 4), groups(1));
        select(1, 15);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        select(2, 4);
        // The share for the trailer row is its title, a space, then its uri, inside the
        // listening_to string.
        assertEquals(app.getString(R.string.listening_to, "Trailer " + SERVER + "trailer.wav"), shared(activity));
        // Stops the playing file before deleting its download.
        select(1, 17);
        select(1, 19);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        select(0, 11); // download and play
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(EP2, audio.getCurrentItem().uri);
    }

    @Test
    public void rowMenuCancelsARunningDownload() throws Exception {
        open();
        server.blockedPath = "/podcast24214/episode1.wav";
        select(1, 12);
        downloading(EP1);
        // During a running download the row offers only cancel and share.
        assertEquals(List.of(13, 4), groups(1));
        select(1, 13);
        cancelled(EP1);
    }

    @Test
    public void optionsMenuSharesStopsSetsRepeatGoesToTheTrackAndOpensSettings() throws Exception {
        Podcast24214 activity = open().get();
        option(activity, R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared(activity));
        option(activity, R.id.goto_current_track);
        // With nothing playing, Go to current track starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(1, 14);
        option(activity, R.id.share);
        // While episode 1 streams, the share text is the now-playing text inside listening_to,
        // then a space and the uri.
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()) + " " + EP1, shared(activity));
        option(activity, R.id.goto_current_track);
        assertEquals(1, started(activity, Podcast24214_Episode.class).getIntExtra("TRACK_INDEX", -1));
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            option(activity, items[i]);
            // The index 2 - i relies on RepeatMode declaring OFF, ONE_TRACK, ALL_TRACKS in that
            // order. For example, i = 0 picks values()[2], ALL_TRACKS, for repeat_mode_all.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[2 - i];
            assertEquals(mode, audio.getPlaylist().repeatMode);
            // Each mode is also stored by name under REPEAT_MODE in the SoundBoardActivity
            // preferences file, read here with mode 0, private.
            assertEquals(mode.name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        option(activity, R.id.stop);
        assertTrue(audio.isStopped());
        option(activity, R.id.preferences);
        started(activity, PodcastPreferences.class);
    }

    @Test
    public void playerButtonsPlayMoveOnAndBackPauseStopAndRepeat() throws Exception {
        Podcast24214 activity = open().get();
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(activity, R.id.next);
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(activity, R.id.prev);
        assertEquals(EP2, audio.getCurrentItem().uri);
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoActionShowsTheEpisodesTitleAndDescriptionInTheDialog() throws Exception {
        Podcast24214 activity = open().get();
        org.robolectric.fakes.RoboMenuItem info = new org.robolectric.fakes.RoboMenuItem(0);
        info.setGroupId(6); // handled by the screen, though the row menu does not offer it
        // Called on the activity directly, because no row menu holds this item. A bare item
        // carrying only the group id is enough.
        activity.onContextItemSelected(info);
        // Waits until the latest dialog is an AlertDialog before reading its texts.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long Reads, episode 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Episode 2 of Long Reads.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void episodeShowsItsTextsGoesToTheListsTrackAndKeepsItsTrackOnRecreation() throws Exception {
        open();
        // Episode 1 streams while the screen opens on row 0, so Go to current track has another
        // track to switch to.
        select(1, 14);
        ActivityController<Podcast24214_Episode> controller = episode(0);
        Podcast24214_Episode episode = controller.get();
        assertEquals("Long Reads, episode 2", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Long Reads.", text(episode, R.id.description_text));
        assertEquals("0:45", text(episode, R.id.time_total));
        option(episode, R.id.preferences);
        started(episode, PodcastPreferences.class);

        assertTrue(options(episode).findItem(R.id.goto_current_track).isVisible());
        option(episode, R.id.goto_current_track);
        // The screen now shows track 2 of 3, the streaming episode 1.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        controller.recreate();
        run();
        // The recreated screen keeps the track it switched to, not the one its starting intent
        // named.
        assertEquals("Long Reads, episode 1", text(controller.get(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsStopsAndShares() throws Exception {
        open();
        Podcast24214_Episode episode = episode(0).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        // Status labels come from the cache status's getLabel, so they follow the app's strings.
        assertEquals(STREAMING.getLabel(app), text(episode, R.id.status_text));
        SeekBar bar = seek(episode, 20000);
        run();
        assertTrue(audio.getPosition() >= 20000);
        option(episode, R.id.rewind);
        assertTrue(audio.getPosition() < 20000);
        // Rewind also puts the bar back to 0.
        assertEquals(0, bar.getProgress());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(PAUSED.getLabel(app), text(episode, R.id.status_text));
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
        option(episode, R.id.share);
        String shared = shared(episode);
        assertTrue(shared, shared.startsWith(app.getString(R.string.listening_to, "Long Reads, episode 2 (")));
        assertTrue(shared, shared.endsWith(") " + EP2));
    }

    @Test
    public void episodeDownloadsThenOffersDeleteAndDeletes() throws Exception {
        open();
        Podcast24214_Episode episode = episode(1).get();
        assertTrue(options(episode).findItem(R.id.download).isVisible());
        assertFalse(options(episode).findItem(R.id.delete).isVisible());
        option(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        assertEquals(DOWNLOADED.getLabel(app), text(episode, R.id.status_text));
        assertFalse(options(episode).findItem(R.id.download).isVisible());
        assertTrue(options(episode).findItem(R.id.delete).isVisible());
        option(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void episodeShowsDownloadProgressAndCancels() throws Exception {
        open();
        Podcast24214_Episode episode = episode(1).get();
        // blockedPath is set for episode 1 so its download is still running for the progress and
        // cancel checks.
        server.blockedPath = "/podcast24214/episode1.wav";
        option(episode, R.id.download);
        downloading(EP1);
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        // A progress broadcast sent by hand with 2048 of 4096 bytes. The bar shows it as 2 of 4,
        // which is 1024 bytes per step.
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", EP1)
                .putExtra(P + "extra.PROGRESS_BYTES", 2048L).putExtra(P + "extra.TOTAL_BYTES", 4096L));
        idle();
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, bar.getProgress());
        assertEquals(4, bar.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading "));
        option(episode, R.id.cancel_download);
        cancelled(EP1);
        // After the cancel, the status shows the CANCELLED label.
        assertEquals(CANCELLED.getLabel(app), text(episode, R.id.status_text));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadMode() throws Exception {
        // In download mode, play on episode 1 caches it first and then plays the cached file.
        playMode(PlayMode.DOWNLOAD);
        open();
        click(episode(1).get(), R.id.play);
        assertTrue(cache.isCached(EP1));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(EP1, audio.getCurrentItem().uri);
    }

    @Test
    public void repeatIndicatorCyclesThroughItsModesAndShuffleIndicatorToggles() throws Exception {
        Podcast24214 activity = open().get();
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            // Each click also shows its own toast, in the same order as the modes.
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
        option(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
    }

    @Test
    public void unreadableSavedPlaylistIsReportedAsALoadErrorAndTheFeedIsExpanded() throws Exception {
        // Writes a lone brace as the saved playlist so it cannot be read. The open then reports
        // PLAYLIST_NOT_LOADED with status ERROR_LOADING and still lists the three feed rows.
        try (java.io.OutputStream out = app.openFileOutput("Podcast24214_playlist.json", 0)) {
            out.write("{".getBytes("UTF-8"));
        }
        open();
        Intent notLoaded = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("PLAYLIST_NOT_LOADED")).findFirst().get();
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertEquals(3, rows());
    }

    @Test
    public void expandAfterCancelIsReportedCancelledOnce() {
        Podcast24214_PlaylistManager manager =
                org.robolectric.Robolectric.buildService(Podcast24214_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand first, so the EXPAND handled directly afterwards
        // finds it already received.
        manager.onStartCommand(new Intent(P + "Podcast24214.PlaylistManager.action.CANCEL"), 0, 1);
        // An empty built playlist is set as the loaded one before expanding.
        Podcast24214_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(app).build());
        manager.onHandleIntent(new Intent(P + "Podcast24214.PlaylistManager.action.EXPAND"));
        // The cancelled expansion sends exactly one ERROR broadcast and stores
        // CANCELLED_EXPANDING.
        assertEquals(1, broadcasts("PlaylistManager.broadcast.ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast24214_PlaylistManager.readStatus(app));
    }

    @Test
    public void episodeOpenedWithoutATrackIndexBindsAndPreparesItsMenu() throws Exception {
        open();
        // Started with no TRACK_INDEX extra, the screen still binds, and after run its menu keeps
        // delete hidden.
        Podcast24214_Episode episode = org.robolectric.Robolectric.buildActivity(Podcast24214_Episode.class,
                new Intent(app, Podcast24214_Episode.class)).setup().get();
        run();
        assertFalse(options(episode).findItem(R.id.delete).isVisible());
    }
}
