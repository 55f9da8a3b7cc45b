/*
 * Tests the first podcast's list and episode screens end to end through helpers inherited from
 * PodcastScreenTest. They open screens, tap rows and context-menu entries, click player buttons
 * and choose options, then check the audio, cache and playlist state and the views. Downloads and
 * streams reach FeedServer through the JVM-wide proxy. Setting blockedPath holds a download open
 * so that cancelling can be tested.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;

import android.view.Menu;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** The Podcast24211 screens, opened from the home screen, on the feed FeedServer serves. */
public class Podcast24211Test extends PodcastScreenTest<Podcast24211, Podcast24211_Episode> {
    /**
     * Episode 2 is the first row and the first track, so row 0 and track index 0 mean EP2
     * throughout.
     */
    private static final String EP2 = "http://127.0.0.1:8724/podcast24211/episode2.wav";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24211/episode1.wav";

    public Podcast24211Test() {
        super(0, Podcast24211.class, Podcast24211_Episode.class);
    }

    @Test
    public void listShowsTheFeedsEpisodesRefreshesAndLoadsThemAgainOnTheNextStart() throws Exception {
        ActivityController<Podcast24211> controller = open();
        assertEquals(2, rows());
        assertEquals("Morning Notes, episode 2", text(row(0), R.id.title_text));
        // Opening the screen already read the feed and saved the result, which readStatus reports
        // as SAVED.
        assertEquals(PlaylistStatus.SAVED, Podcast24211_PlaylistManager.readStatus(app));

        // With the loaded playlist cleared, the refresh reads the feed again. That gives 2
        // PLAYLIST_EXPANDED broadcasts, one for the first open and one for the refresh.
        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        option(list, R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(EP1, ((EpisodeAdapter) recycler().getAdapter()).getItem(1).uri);

        // After a full teardown and a cleared playlist, the next open reads the saved file: one
        // PLAYLIST_LOADED and no further expand, as the unchanged count of 2 shows.
        controller.pause().stop().destroy();
        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        open();
        assertEquals(2, rows());
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
    }

    @Test
    public void rowTapOpensTheEpisodeScreenWithItsTextsAndKeepsItAcrossRecreation() throws Exception {
        open();
        ActivityController<Podcast24211_Episode> controller = episode(1);
        Podcast24211_Episode episode = controller.get();
        assertEquals("Episode 1 of Morning Notes.", text(episode, R.id.description_text));
        // 725 seconds is 12 minutes 5 seconds, shown as 12:05.
        assertEquals("12:05", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        episode = controller.recreate().get();
        run();
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        // The recreated screen keeps row 1, the second of two tracks.
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuOffersWhatTheStateAllowsAndDownloadsPlaysPausesStopsAndDeletes() throws Exception {
        open();
        // Before any download the menu offers ways to fetch or stream; once the file is cached it
        // offers Play and Delete download instead.
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), offered(0));
        tap(0, "Download");
        waitFor(() -> cache.isCached(EP2));
        // The path is kept now because after the delete the file itself must be checked for
        // absence.
        String file = cache.getFilePath(EP2);
        assertEquals(List.of("Play", "Delete download", "Share"), offered(0));

        tap(0, "Play");
        assertTrue(audio.isPlayingCachedFile() && audio.isPlaying());
        // While playing, Pause and Stop lead the menu; only the first two entries are fixed here.
        assertEquals(List.of("Pause", "Stop"), offered(0).subList(0, 2));
        tap(0, "Pause");
        assertTrue(audio.isPaused());
        tap(0, "Stop");
        assertTrue(audio.isStopped());

        tap(0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        assertFalse(new File(file).exists());
    }

    @Test
    public void contextMenuStreamsRewindsSharesAndDownloadAndPlayPlaysOnceDownloaded() throws Exception {
        open();
        tap(1, "Stream");
        assertTrue(audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);

        // Stored progress of 5000 in the STOPPED state gives Rewind something to reset.
        cache.setStatusAndProgress(EP2, 5000, CacheItem.CacheStatus.STOPPED);
        tap(0, "Rewind");
        assertEquals(0, cache.getProgress(EP2));

        tap(0, "Share");
        String text = shared(list);
        // Only the fixed start and end of the share text are checked, not what the parentheses
        // hold.
        assertTrue(text, text.startsWith("Listening to Morning Notes, episode 2 (") && text.endsWith(") " + EP2));

        tap(0, "Download and play");
        waitFor(() -> audio.isPlaying() && EP2.equals(audio.getCurrentItem().uri) && audio.isPlayingCachedFile());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndStopsIt() throws Exception {
        // Holding the episode request keeps the download running long enough to see and use Cancel
        // download.
        server.blockedPath = "/podcast24211/episode2.wav";
        open();
        tap(0, "Download");
        downloading(EP2);
        // While downloading, only cancelling and sharing are offered.
        assertEquals(List.of("Cancel download", "Share"), offered(0));
        tap(0, "Cancel download");
        cancelled(EP2);
    }

    @Test
    public void playerButtonsPlayPauseNextPreviousStopAndRepeat() throws Exception {
        open();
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
        // From the starting OFF, one click sets ONE_TRACK.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesRepeatsGoesToTheCurrentTrackStopsAndOpensSettings() throws Exception {
        open();
        option(list, R.id.share);
        // With nothing played yet, sharing names only the podcast; once an episode streams, it
        // names that episode and its address.
        assertEquals("Listening to Mivorio", shared(list));
        tap(1, "Stream");
        option(list, R.id.share);
        assertEquals("Listening to Morning Notes, episode 1 " + EP1, shared(list));

        // Each item is matched by position to RepeatMode.values(), so the menu order and the
        // enum's declaration order must agree.
        int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int i = 0; i < items.length; i++) {
            option(list, items[i]);
            assertEquals(Playlist.RepeatMode.values()[i], audio.getPlaylist().repeatMode);
        }
        option(list, R.id.goto_current_track);
        // EP1 is streaming, so going to the current track opens the episode screen with
        // TRACK_INDEX 1.
        assertEquals(1, started(list, Podcast24211_Episode.class).getIntExtra("TRACK_INDEX", -1));
        option(list, R.id.stop);
        assertTrue(audio.isStopped());
        option(list, R.id.preferences);
        started(list, PodcastPreferences.class);
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsSharesAndOpensSettings() throws Exception {
        open();
        Podcast24211_Episode episode = episode(0).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        // Seeking to 30000 ms shows 0:30 and stores the same position as the episode's cache
        // progress.
        SeekBar bar = seek(episode, 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertEquals(30000, cache.getProgress(EP2));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());

        option(episode, R.id.rewind);
        // The sum checks that rewind cleared both the stored progress and the seek bar.
        assertEquals(0, cache.getProgress(EP2) + bar.getProgress());
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
        option(episode, R.id.share);
        String text = shared(episode);
        assertTrue(text, text.startsWith("Listening to Morning Notes, episode 2 (") && text.endsWith(") " + EP2));
        option(episode, R.id.preferences);
        started(episode, PodcastPreferences.class);
    }

    @Test
    public void episodeScreenDownloadsWithProgressOffersDeleteOnceDownloadedAndGoesToTheCurrentTrack() throws Exception {
        open();
        tap(1, "Stream");
        Podcast24211_Episode episode = episode(0).get();
        Menu menu = options(episode);
        // With another episode playing, the go-to-current item is shown; Delete stays hidden until
        // the file is cached.
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible() && menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        option(episode, R.id.download);
        waitFor(() -> cache.isCached(EP2));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // The bar's maximum is the downloaded file's size passed through TimeFormatter.scaleBytes,
        // and the bar hides once the download ends.
        assertEquals(TimeFormatter.scaleBytes(new File(cache.getFilePath(EP2)).length()), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        menu = options(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        option(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(episode, R.id.status_text));
        option(episode, R.id.goto_current_track);
        // EP1 is still the current track, so going to it switches the open screen to episode 1.
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenCancelsADownload() throws Exception {
        server.blockedPath = "/podcast24211/episode2.wav";
        open();
        Podcast24211_Episode episode = episode(0).get();
        option(episode, R.id.download);
        downloading(EP2);
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        option(episode, R.id.cancel_download);
        cancelled(EP2);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void downloadPlayModeDownloadsFirstThenPlaysTheCachedFile() throws Exception {
        // In DOWNLOAD mode, Play only queues the download; playback starts from the cached file
        // once it completes.
        playMode(PlayMode.DOWNLOAD);
        open();
        Podcast24211_Episode episode = episode(0).get();
        episode.findViewById(R.id.play).performClick();
        assertFalse(audio.isPlaying());
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP2));
        waitFor(() -> audio.isPlaying() && audio.isPlayingCachedFile());
    }

    @Test
    public void repeatIndicatorStepsThroughSingleAllAndOffAndShuffleIndicatorToggles() throws Exception {
        open();
        // From the starting OFF, repeat cycles through ONE_TRACK, ALL_TRACKS and back to OFF;
        // shuffle then flips between SHUFFLE and SEQUENTIAL.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(list, R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
        click(list, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaylist().playbackOrder);
    }
}
