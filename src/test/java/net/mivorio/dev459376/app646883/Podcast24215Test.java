/*
 * Drives the Podcast24215 list and episode screens through the shared PodcastScreenTest helpers,
 * then checks the audio service, the download cache, the playlist manager's broadcasts and toasts.
 * Each test starts with no current playlist, so the manager must load or expand one anew. Tests
 * that need a download in progress first block its path on the server, so the transfer stays
 * running on the worker thread. Before an action, a test counts the broadcasts sent so far, so
 * managerBroadcasts only inspects those sent after it. Some tests call the manager and audio
 * service directly to reach the cancel, load-error and foreign-playlist paths.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Podcast24215 screens, opened from the home screen; the services they start are run as the system would. */
public class Podcast24215Test extends PodcastScreenTest<Podcast24215, Podcast24215_Episode> {
    /**
     * Prefix shared by the manager's action, broadcast and extra names; each intent joins it with
     * its own suffix.
     */
    private static final String P = "net.mivorio.dev459376.app646883.";
    /**
     * Row 0 of the list holds episode 2 and row 1 holds episode 1, so EP2 is the uri expected
     * after acting on row 0.
     */
    private static final String EP2 = "http://127.0.0.1:8724/podcast24215/episode2.wav";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24215/episode1.wav";

    public Podcast24215Test() {
        super(4, Podcast24215.class, Podcast24215_Episode.class);
    }

    /**
     * The manager's current playlist is static, so it is cleared before each test; otherwise a
     * list left by an earlier test would be used instead of loading or expanding the feed.
     */
    @Before
    public void clearPlaylist() {
        Podcast24215_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Returns the short names (the text after the last dot, e.g. PLAYLIST_SAVED) of
     * playlist-manager broadcasts sent at or after index from, skipping all other broadcasts; from
     * must not exceed the number sent, or subList throws.
     */
    private List<String> managerBroadcasts(int from) {
        List<String> names = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size()))
            if (intent.getAction().startsWith(P + "Podcast24215.PlaylistManager.broadcast."))
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** A download of episode 1 that the server holds back, running on the worker thread. */
    private void runningDownload(Activity screen) throws Exception {
        // Blocking this path makes the server hold back the response, so the download is still
        // running when the cancel entries are checked.
        server.blockedPath = "/podcast24215/episode1.wav";
        // The list acts through the row's context menu; any other screen acts through its options
        // menu.
        if (screen == list) tap(1, "Download"); else option(screen, R.id.download);
        downloading(EP1);
    }

    @Test
    public void listShowsTheFeedsEpisodesSavedLoadedOnTheNextStartAndReexpandedOnRefresh() throws Exception {
        open();
        assertEquals(3, rows()); // two episodes and the live stream
        assertEquals("Night Radio, episode 2", text(row(0), R.id.title_text));
        assertEquals("10:00", text(row(0), R.id.time_total));
        // The first expansion writes the playlist to this file, which the next start reads.
        assertTrue(app.getFileStreamPath("Podcast24215_playlist.json").exists());

        // Tearing down the list screen and calling run lets pending work finish before the
        // restart.
        listScreen.pause().stop().destroy();
        run();
        // Clearing the static playlist again forces the second open to load from the saved file.
        Podcast24215_PlaylistManager.setCurrentPlaylist(null);
        server.brokenPath = "/podcast24215/feed.xml"; // the next start must not need the feed
        int sent = shadowOf(app).getBroadcastIntents().size();
        open();
        // The restart loads the file and then saves it; it never expands the feed, which is broken
        // at this point.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts(sent));
        assertEquals("Night Radio, episode 1", text(row(1), R.id.title_text));

        // With the feed reachable again, refresh must expand it and save the result, still giving
        // three rows.
        server.brokenPath = null;
        sent = shadowOf(app).getBroadcastIntents().size();
        option(list, R.id.refresh);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(sent));
        assertEquals(3, rows());
        episode(1);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        open();
        // Before playback, row 0 offers only the entries for a track that is neither playing nor
        // downloaded.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), offered(0));
        tap(0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        // Idling the main looper for three seconds lets playback reach the state in which row 0's
        // menu offers the playback entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), offered(0));
        tap(0, "Pause");
        assertTrue(audio.isPaused());
        // Rewind sets the position to 0 even while playback is paused.
        tap(0, "Rewind");
        assertEquals(0, audio.getPosition());
        tap(0, "Stop");
        assertTrue(audio.isStopped());

        // Only the start and end of the shared text are checked; the part in parentheses is not
        // compared.
        tap(0, "Share");
        String text = shared(list);
        assertTrue(text, text.startsWith("Listening to Night Radio, episode 2 (") && text.endsWith(") " + EP2));
    }

    @Test
    public void contextMenuDownloadsPlaysTheFileAndDeletesIt() throws Exception {
        open();
        // Download on its own caches the file without starting playback, and the row then offers
        // Play and Delete download in place of the streaming entries.
        tap(1, "Download");
        assertTrue(cache.isCached(EP1));
        assertFalse(audio.isPlaying());
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), offered(1));
        tap(1, "Play");
        assertTrue(audio.isPlayingCachedFile());
        tap(1, "Delete download");
        // The deletion finishes asynchronously, so the test waits for the cache to drop the entry
        // before checking the file and the toast.
        waitFor(() -> !cache.isCached(EP1));
        assertFalse(new File(cache.getFilePath(EP1)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDownloadAndPlayPlaysTheFileOnceDownloaded() throws Exception {
        open();
        // This single entry both caches the file and plays the cached copy.
        tap(0, "Download and play");
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }

    @Test
    public void contextMenuOffersCancelWhileDownloadingAndCancels() throws Exception {
        open();
        runningDownload(list);
        // While the download is held back, only cancel and share are offered.
        assertEquals(Arrays.asList("Cancel download", "Share"), offered(1));
        tap(1, "Cancel download");
        cancelled(EP1);
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackRepeatsStopsAndOpensSettings() throws Exception {
        open();
        // With nothing playing, share sends a generic text built from the app name, and
        // goto_current_track shows a toast instead of opening a screen.
        option(list, R.id.share);
        assertEquals(list.getString(R.string.listening_to, AppRegistry.getAppName(list, list.accentColor)), shared(list));
        option(list, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Once row 1 streams, share names that episode and ends with its uri, and
        // goto_current_track opens the episode screen with TRACK_INDEX 1.
        tap(1, "Stream");
        option(list, R.id.share);
        String text = shared(list);
        assertTrue(text, text.contains("episode 1") && text.endsWith(" " + EP1));
        option(list, R.id.goto_current_track);
        assertEquals(1, started(list, Podcast24215_Episode.class).getIntExtra("TRACK_INDEX", -1));

        // Items and modes are parallel arrays: each option must set the playlist's repeat mode and
        // store its name under REPEAT_MODE in the SoundBoardActivity preferences.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            option(list, items[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        option(list, R.id.stop);
        assertTrue(audio.isStopped());
        option(list, R.id.preferences);
        started(list, PodcastPreferences.class);
    }

    @Test
    public void playerButtonsPlayPauseSkipGoBackStopAndRepeat() throws Exception {
        open();
        // Play with no current track starts at row 0 (EP2); next and prev then step between rows 0
        // and 1.
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(list, R.id.prev);
        assertEquals(EP2, audio.getCurrentItem().uri);
        click(list, R.id.stop);
        assertTrue(audio.isStopped());
        // One tap on the repeat indicator moves it from off to ONE_TRACK.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeScreenShowsItsTextsSharesAndOpensSettings() throws Exception {
        open();
        Podcast24215_Episode episode = episode(0).get();
        assertEquals("Night Radio, episode 2", text(episode, R.id.title_text));
        // The count of 3 includes the live stream row.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // The date comes from the feed, so only its presence is checked.
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Night Radio.", text(episode, R.id.description_text));
        assertEquals("10:00", text(episode, R.id.time_total));
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        option(episode, R.id.share);
        String text = shared(episode);
        assertTrue(text, text.startsWith("Listening to Night Radio, episode 2 (") && text.endsWith(") " + EP2));
        option(episode, R.id.preferences);
        started(episode, PodcastPreferences.class);
    }

    @Test
    public void episodeScreenPlaysSeeksRewindsPausesGoesToTheCurrentTrackKeepsItAndStops() throws Exception {
        open();
        Podcast24215_Episode episode = episode(1).get();
        // Under the default play mode, play streams the episode rather than downloading it first.
        click(episode, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // Seeking to 30000 ms and then idling lets the service apply the position and the screen
        // refresh its clock, which shows 0:30.
        seek(episode, 30000);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        option(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        // A second episode screen, opened on row 0 while episode 1 is paused, offers
        // goto_current_track, and choosing it switches the screen to episode 1.
        ActivityController<Podcast24215_Episode> other = episode(0);
        assertTrue(options(other.get()).findItem(R.id.goto_current_track).isVisible());
        option(other.get(), R.id.goto_current_track);
        assertEquals("Night Radio, episode 1", text(other.get(), R.id.title_text));
        // Recreating the activity rebuilds it, and the track it shows must survive that.
        other.recreate();
        run();
        assertEquals("Night Radio, episode 1", text(other.get(), R.id.title_text)); // not the opening intent's episode 2
        option(other.get(), R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeScreenDownloadsShowingProgressThenOffersDeleteAndDeletes() throws Exception {
        open();
        Podcast24215_Episode episode = episode(1).get();
        assertTrue(options(episode).findItem(R.id.download).isVisible());
        option(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        // The progress bar's maximum is the downloaded file's size passed through
        // TimeFormatter.scaleBytes, so the bar must have been sized from the finished transfer.
        long size = new File(cache.getFilePath(EP1)).length();
        assertEquals(TimeFormatter.scaleBytes(size), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // After the download, the options menu hides download and shows delete.
        Menu options = options(episode);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());

        option(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenOffersCancelWhileDownloadingAndCancels() throws Exception {
        open();
        Podcast24215_Episode episode = episode(1).get();
        // Cancel stays hidden until a download is running.
        assertFalse(options(episode).findItem(R.id.cancel_download).isVisible());
        runningDownload(episode);
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        option(episode, R.id.cancel_download);
        cancelled(EP1);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        // In DOWNLOAD mode, play fetches the file first, so the cached copy plays instead of a
        // stream.
        playMode(PlayMode.DOWNLOAD);
        open();
        Podcast24215_Episode episode = episode(0).get();
        click(episode, R.id.play);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }

    @Test
    public void refreshedListWithAnEpisodeInsertedBeforeThePlayingOneKeepsPointingAtIt() throws Exception {
        open();
        tap(1, "Stream");
        Playlist old = audio.getPlaylist();
        // Inserting episode 3 at index 0 moves episode 1, the playing track, from index 1 to index
        // 2; the service's current item must still be EP1 and not whatever sits at the old index.
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("http://127.0.0.1:8724/podcast24215/episode3.wav", "Night Radio, episode 3", "", AudioItem.Type.REMOTE));
        for (int i = 0; i < old.size(); i++) items.add(old.getItem(i));
        Playlist refreshed = new Playlist(items);
        // Reusing the old id makes the refreshed list count as the same playlist as the one
        // playing.
        refreshed.id = old.id;
        Podcast24215_PlaylistManager.setCurrentPlaylist(refreshed);
        // The manager's load broadcast is sent by hand, so the screens react as if the manager had
        // loaded the new list.
        app.sendBroadcast(new Intent(P + "Podcast24215.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run();
        assertEquals(EP1, audio.getPlaylist().getCurrentItem().uri);
    }

    @Test
    public void episodeScreenOpenedWithoutATrackShowsNoDownloadEntries() throws Exception {
        open();
        // An intent without TRACK_INDEX leaves the screen with no track, so the delete entry must
        // stay hidden.
        Podcast24215_Episode episode = Robolectric.buildActivity(Podcast24215_Episode.class,
                new Intent(app, Podcast24215_Episode.class)).setup().get();
        run();
        assertFalse(options(episode).findItem(R.id.delete).isVisible());
    }

    @Test
    public void expandAfterCancelIsReportedCancelledOnce() {
        // A playlist with no items is installed directly, and the service is created without being
        // started, so the test can call its handlers in a fixed order.
        Podcast24215_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast24215/list", "Night Radio").build());
        Podcast24215_PlaylistManager manager = Robolectric.buildService(Podcast24215_PlaylistManager.class).create().get();
        int sent = shadowOf(app).getBroadcastIntents().size();
        // CANCEL arrives through onStartCommand before EXPAND is handled, so the expansion must
        // see the cancel, send a single ERROR broadcast and leave the status at
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(P + "Podcast24215.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(P + "Podcast24215.PlaylistManager.action.EXPAND"));
        assertEquals(Arrays.asList("ERROR"), managerBroadcasts(sent));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast24215_PlaylistManager.getStatus(app));
    }

    @Test
    public void unreadableSavedListIsReportedAsALoadError() throws Exception {
        // Text that is not a playlist is written to the saved file so that loading it fails.
        try (FileOutputStream out = app.openFileOutput("Podcast24215_playlist.json", 0)) {
            out.write("not a list".getBytes());
        }
        Intent load = new Intent(P + "Podcast24215.PlaylistManager.action.LOAD");
        // The FILENAME extra names the file to load.
        load.putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast24215_playlist.json");
        Robolectric.buildService(Podcast24215_PlaylistManager.class).create().get().onHandleIntent(load);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the STATUS of the last broadcast is checked.
        assertEquals("ERROR_LOADING", sent.get(sent.size() - 1).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void episodeScreenShowsAnotherTrackThanThePlayingOneAsNotPlaying() throws Exception {
        open();
        // Episode 2 streams from row 0 while the screen for row 1 receives a new intent for track
        // 1; its status must describe episode 1's own state, not that of the playing track.
        tap(0, "Stream");
        ActivityController<Podcast24215_Episode> episode = episode(1);
        episode.newIntent(new Intent(app, Podcast24215_Episode.class).putExtra("TRACK_INDEX", 1));
        run();
        assertEquals("Not downloaded", text(episode.get(), R.id.status_text));
    }

    @Test
    public void episodeScreenKeepsItsTrackWhenAnotherPlaylistChangesTrack() throws Exception {
        open();
        ActivityController<Podcast24215_Episode> episode = episode(1);
        // A foreign playlist with the same uris but different titles and a different id replaces
        // the service's list and plays its first track; the episode screen must keep its own
        // episode instead of following that track change.
        Playlist other = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(EP2, "Other 1", "", AudioItem.Type.REMOTE), new AudioItem(EP1, "Other 2", "", AudioItem.Type.REMOTE))));
        other.id = "Other/list";
        audio.setPlaylist(other);
        audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        run();
        assertEquals("Night Radio, episode 1", text(episode.get(), R.id.title_text));
    }

    @Test
    public void playInDownloadModeWhileAnotherTrackPlaysResumesFromTheSeekPosition() throws Exception {
        playMode(PlayMode.DOWNLOAD);
        open();
        tap(0, "Stream");
        // Another track plays at 10 s while the episode screen's seek bar is set to 30 s before
        // play, so after episode 1 downloads, playback must resume within 1 s of 30 s, not at the
        // old track's 10 s.
        audio.seekTo(10000);
        Podcast24215_Episode episode = episode(1).get();
        listScreen.pause().stop(); // covered by the episode screen
        seek(episode, 30000).setProgress(30000);
        click(episode, R.id.play);
        assertTrue(cache.isCached(EP1));
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals(30000, audio.getPosition(), 1000);
    }

    @Test
    public void repeatAndShuffleIndicatorsStepThroughTheirModes() throws Exception {
        open();
        // The repeat indicator goes from off to ONE_TRACK to ALL_TRACKS and then back to OFF; the
        // shuffle indicator turns shuffle on and shows a toast.
        click(list, R.id.indicator_repeat);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        option(list, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
    }
}
