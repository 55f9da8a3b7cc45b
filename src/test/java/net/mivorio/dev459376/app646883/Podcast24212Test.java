/*
 * Drives the Podcast24212 list screen and episode screen through the PodcastScreenTest helpers,
 * then checks the audio service, the cache and the screen texts. Tests act as a user would,
 * through row context menus, option items, button clicks and the seek bar. The waitFor, run and
 * idle calls come between each action and its checks, so that background downloads, service
 * commands and broadcasts settle first. The static playlist is cleared before each test, so every
 * test loads the feed or the saved list anew. The screen helper keeps one episode controller, so
 * the list is stopped only once however many episode screens a test opens.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Podcast24212's list and episode screens, opened from the home screen over the local podcast server. */
public class Podcast24212Test extends PodcastScreenTest<Podcast24212, Podcast24212_Episode> {
    /**
     * Row 0 and track index 0 refer to this episode, so share texts and cache checks on row 0
     * compare against this uri.
     */
    private static final String EP2 = "http://127.0.0.1:8724/podcast24212/episode2.wav"; // first row
    private static final String EP1 = "http://127.0.0.1:8724/podcast24212/episode1.wav";
    /**
     * Controller of the episode screen that screen opened most recently. It is null until the
     * first call, which is how screen knows the list is still running.
     */
    private ActivityController<Podcast24212_Episode> episodeController;

    public Podcast24212Test() {
        super(1, Podcast24212.class, Podcast24212_Episode.class);
    }

    /**
     * Runs before every test. The playlist is set through a static method, so without this reset a
     * test could see the list the previous test left behind.
     */
    @Before
    public void clearPlaylist() {
        Podcast24212_PlaylistManager.setPlaylist(null);
    }

    /** Options are chosen from the menu the screen shows. */
    @Override
    protected void option(Activity activity, int id) throws Exception {
        // Fails the test when the item is hidden, so an option is chosen only when a user could
        // see it. The base option then performs it.
        assertTrue(options(activity).findItem(id).isVisible());
        super.option(activity, id);
    }

    /** The cancel is told twice: on the request and again when the worker stops. */
    @Override
    protected void cancelled(String uri) throws Exception {
        super.cancelled(uri);
        // Waits for exactly two DL_CANCELLED broadcasts after the base's own check. The wait never
        // ends early on one broadcast, and a test that had already cancelled once would need a
        // higher count.
        waitFor(() -> broadcasts(AudioCacheService.DL_CANCELLED) == 2);
    }

    /** The episode screen a tap on the row opens; the list stops as the first one comes up. */
    private Podcast24212_Episode screen(int index) throws Exception {
        ActivityController<Podcast24212_Episode> opened = episode(index);
        // Only the first call stops the list. Later calls find episodeController already set and
        // leave the stopped list alone, so pause and stop run on it only once.
        if (episodeController == null) listScreen.pause().stop();
        // Kept so a test can recreate the screen it is looking at.
        episodeController = opened;
        return opened.get();
    }

    @Test
    public void listShowsTheFeedAndLoadsTheSavedListOnTheNextStart() throws Exception {
        open();
        assertEquals(2, rows());
        assertEquals("Workshop Talk, episode 2", text(row(0), R.id.title_text));
        assertEquals("Workshop Talk, episode 1", text(row(1), R.id.title_text));
        // The value 1:02:03 is 3723 seconds shown as hours, minutes and seconds.
        assertEquals("1:02:03", text(row(0), R.id.time_total));
        listScreen.pause().stop().destroy();
        // Lets the save that stopping the list started finish before the playlist is cleared
        // below.
        run(); // saved on stop

        // With the in-memory playlist gone, the second open must load the saved list. Episode 1
        // still at index 1 shows that the saved order was kept.
        Podcast24212_PlaylistManager.setPlaylist(null);
        open();
        assertEquals(2, rows());
        assertEquals(EP1, ((EpisodeAdapter) recycler().getAdapter()).getItem(1).uri);
    }

    @Test
    public void rowContextMenuOffersItemsByStateAndDoesThem() throws Exception {
        open();
        // An episode that is neither cached nor playing offers these four items, in this order.
        assertEquals(Arrays.asList("Download and play", "Download",
                "Stream", "Share"), offered(0));
        tap(0, "Share");
        assertTrue(shared(list).endsWith(" " + EP2));

        // a saved position offers rewind, which clears it
        cache.setStatusAndProgress(EP1, 5000, CacheItem.CacheStatus.STOPPED);
        tap(1, "Rewind");
        assertEquals(0, cache.getProgress(EP1));

        tap(0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        // Uses containsAll because a streaming episode's menu offers more than these two items.
        assertTrue(offered(0).containsAll(Arrays.asList("Pause", "Stop")));
        tap(0, "Pause");
        assertTrue(audio.isPaused());
        tap(0, "Stop");
        assertTrue(audio.isStopped());

        // downloaded: play and delete instead of download and stream
        tap(0, "Download");
        // The download runs in the background, so the test waits for the cache to report the file
        // before reading the menu.
        waitFor(() -> cache.isCached(EP2));
        // Once the file is cached, Download, Stream and Download and play give way to Play and
        // Delete download.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), offered(0));
        tap(0, "Play");
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        tap(0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAndCancelStopsADownload() throws Exception {
        open();
        tap(0, "Download and play");
        waitFor(() -> cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());

        // blockedPath is set for episode 1 before its download. The downloading check then
        // confirms the download is under way before Cancel download is tapped.
        server.blockedPath = "/podcast24212/episode1.wav";
        tap(1, "Download");
        downloading(EP1);
        tap(1, "Cancel download");
        cancelled(EP1);
    }

    @Test
    public void playerButtonsAndOptionsMenuDriveTheService() throws Exception {
        open();
        option(list, R.id.share);
        // Nothing has played yet, so the share text names only the app and Go to current track is
        // hidden.
        assertEquals("Listening to Mivorio", shared(list));
        assertFalse(options(list).findItem(R.id.goto_current_track).isVisible());

        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        click(list, R.id.pause);
        assertTrue(audio.isPaused());
        click(list, R.id.next);
        // Next moves from track 0 to track 1, and prev brings it back to 0.
        assertEquals(1, audio.currentTrackIndex);
        click(list, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        option(list, R.id.share);
        assertTrue(shared(list).endsWith(" " + EP2));
        option(list, R.id.goto_current_track);
        // The episode screen is started with the current track's index, which is 0 after prev.
        assertEquals(0, started(list, Podcast24212_Episode.class).getIntExtra("TRACK_INDEX", -1));

        // The first indicator click gives ONE_TRACK. The option items that follow set each mode
        // directly, whatever the current one is.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        option(list, R.id.stop);
        assertTrue(audio.isStopped());
        // Play restarts the service so the stop button has playback to stop.
        click(list, R.id.play);
        click(list, R.id.stop);
        assertTrue(audio.isStopped());

        option(list, R.id.preferences);
        started(list, PodcastPreferences.class);
        option(list, R.id.refresh);
        assertEquals(2, rows());
    }

    @Test
    public void episodeScreenShowsItsTextsAndKeepsItsTrackOnRecreation() throws Exception {
        open();
        Podcast24212_Episode screen = screen(1);
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        // Row 1 is the second of two tracks, so the screen reads 2 of 2.
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("Episode 1 of Workshop Talk.", text(screen, R.id.description_text));
        assertEquals("12:34", text(screen, R.id.time_total));
        assertEquals("Not downloaded", text(screen, R.id.status_text));
        // a long press on the player buttons opens the episode's menu
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.play).createContextMenu(menu);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), titles(menu));
        // Item 2 of the menu is Stream, matching the titles just checked. run lets the service
        // start on track 1.
        screen.onContextItemSelected(menu.getItem(2));
        run();
        assertTrue(audio.isStreaming() && audio.currentTrackIndex == 1);
        // The recreated activity must find track 1 again, which the title and track text confirm.
        screen = episodeController.recreate().get();
        run();
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsSharesAndGoesToTheCurrentTrack() throws Exception {
        open();
        Podcast24212_Episode screen = screen(0);
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Moves the bar to 30000 ms. idle lets the seek reach the service, and 30000 ms is shown
        // as 0:30.
        SeekBar bar = seek(screen, 30000);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        // Rewind must reset both the service position and the bar, or the bar would show a
        // position the player no longer has.
        option(screen, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        option(screen, R.id.stop);
        assertTrue(audio.isStopped());

        option(screen, R.id.share);
        String text = shared(screen);
        // Only the fixed start and end are checked, so the text inside the parentheses may vary.
        assertTrue(text, text.startsWith("Listening to Workshop Talk, episode 2 (") && text.endsWith(") " + EP2));
        option(screen, R.id.preferences);
        started(screen, PodcastPreferences.class);

        // the service is on episode 2 while the screen shows episode 1
        screen.onNewIntent(new Intent(screen, Podcast24212_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        // The service's track is 0, episode 2, so the screen switches from episode 1 back to it.
        option(screen, R.id.goto_current_track);
        assertEquals("Workshop Talk, episode 2", text(screen, R.id.title_text));
    }

    @Test
    public void episodeScreenDownloadsWithProgressDeletesAndCancels() throws Exception {
        open();
        Podcast24212_Episode screen = screen(0);
        // Delete stays hidden until the episode is downloaded.
        assertFalse(options(screen).findItem(R.id.delete).isVisible());
        // the screen listens for the cache service's DOWNLOADING and LOADED news
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioCacheService.DOWNLOADING)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioCacheService.LOADED)).isEmpty());
        option(screen, R.id.download);
        waitFor(() -> cache.isCached(EP2));
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        // The bar's max is the 444-byte file size passed through scaleBytes, so the check holds
        // whatever scale scaleBytes applies.
        assertEquals(TimeFormatter.scaleBytes(444), progress.getMax());
        // The bar is hidden once the download has ended.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        Menu menu = options(screen);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        option(screen, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(screen, R.id.status_text));

        // blockedPath is set for episode 2 so its second download is still running when the cancel
        // arrives.
        server.blockedPath = "/podcast24212/episode2.wav";
        option(screen, R.id.download);
        downloading(EP2);
        option(screen, R.id.cancel_download);
        cancelled(EP2);
        assertEquals("Download cancelled", text(screen, R.id.status_text));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadModeAndStreamsOtherwise() throws Exception {
        playMode(PlayMode.DOWNLOAD);
        open();
        screen(1).findViewById(R.id.play).performClick();
        // In download mode, play first queues the download, so the status is QUEUED right after
        // the click.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP1));
        waitFor(() -> cache.isCached(EP1));
        // After the file arrives, run lets the screen start playing the cached copy on track 1.
        run();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(1, audio.currentTrackIndex);

        playMode(PlayMode.STREAM);
        // A second screen is opened for episode 2. In stream mode it plays without caching
        // anything.
        click(screen(0), R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(0, audio.currentTrackIndex);
        assertFalse(cache.isCached(EP2));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleAndCycleAndShuffleOptionsApply() throws Exception {
        open();
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        // Turning shuffle on also shows a toast. Turning it off is checked only through the
        // playlist.
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
        option(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        option(list, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);

        // Each indicator click moves one step through ONE_TRACK, ALL_TRACKS, then OFF.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void episodeScreenShowsTheArtist() throws Exception {
        open();
        Podcast24212_Episode screen = screen(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.artist_heading).getVisibility());
        // The artist heading is shown because the feed gives an artist.
        assertEquals("Mivorio", text(screen, R.id.artist_text));
    }

    /** Download and play, from the row's menu and from the episode screen, resumes at the saved position. */
    @Test
    public void downloadAndPlayResumesAtTheSavedPosition() throws Exception {
        playMode(PlayMode.DOWNLOAD);
        open();
        // Both episodes get a saved, stopped position, 5000 ms and 7000 ms, before either is
        // downloaded.
        cache.setStatusAndProgress(EP2, 5000, CacheItem.CacheStatus.STOPPED);
        cache.setStatusAndProgress(EP1, 7000, CacheItem.CacheStatus.STOPPED);
        tap(0, "Download and play");
        waitFor(() -> cache.isCached(EP2));
        run();
        // The delta of 1000 accepts 4000 to 6000 ms, because playback may have moved on from the
        // saved 5000.
        assertEquals(5000, audio.getPosition(), 1000); // playing on from there
        // the service is on episode 2 when episode 1's download ends
        click(screen(1), R.id.play);
        waitFor(() -> cache.isCached(EP1));
        run();
        assertEquals(1, audio.currentTrackIndex);
        // Episode 1 resumes from its own 7000 ms, within 6000 to 8000, not from episode 2's
        // position.
        assertEquals(7000, audio.getPosition(), 1000);
    }
}
