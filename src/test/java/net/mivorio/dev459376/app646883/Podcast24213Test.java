/*
 * Drives the Podcast24213 list and episode screens through the PodcastScreenTest helpers, against
 * the audio service, the cache and the feed server those helpers provide. The feed gives three
 * rows: two episodes and an intro whose uri is a bare file name. The playlist manager's static
 * playlist is cleared before each test, so each open either reads the feed or the saved list. Some
 * tests set cache states directly with setStatus or setStatusAndProgress, so menus and resumed
 * positions can be checked without a real download.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The Podcast24213 list and episode screens, started from the home screen over FeedServer. */
public class Podcast24213Test extends PodcastScreenTest<Podcast24213, Podcast24213_Episode> {
    static final String EP1 = "http://127.0.0.1:8724/podcast24213/episode1.wav";
    static final String EP2 = "http://127.0.0.1:8724/podcast24213/episode2.wav";
    /**
     * Common start of the episode titles; tests append the episode number.
     */
    static final String T = "Field Recordings, episode ";

    public Podcast24213Test() {
        super(2, Podcast24213.class, Podcast24213_Episode.class);
    }

    @Before
    public void clearPlaylist() {
        // Clears the static current playlist so one test's list never reaches the next test.
        Podcast24213_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listShowsTheFeedEpisodesAndLoadsTheSavedListOnTheNextStart() throws Exception {
        // open returns the list's controller, and get gives the activity for share, option and
        // readStatus checks.
        Podcast24213 a = open().get();
        assertEquals(3, rows());
        assertEquals(T + "2", text(row(0), R.id.title_text));
        assertEquals("Intro", text(row(2), R.id.title_text));
        // After the first open from the feed, the stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Podcast24213_PlaylistManager.readStatus(a));

        Podcast24213_PlaylistManager.setCurrentPlaylist(null);
        // brokenPath is set to the feed's path before reopening. Three rows and episode 1 at index
        // 1 must then match the first load.
        server.brokenPath = "/podcast24213/feed.xml";
        open();
        assertEquals(3, rows());
        assertEquals(EP1, audio.getPlaylist().getItem(1).uri);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast24213 a = open().get();
        shadowOf(a).clickMenuItem(R.id.refresh);
        // Only the suffix of the started service's action is compared.
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        run();
        // After run, the audio service's playlist and the manager's current playlist must be
        // different objects.
        assertNotSame(audio.getPlaylist(), Podcast24213_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, rows());
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllows() throws Exception {
        open();
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), offered(0));
        // Row 2, the intro, offers only Play and Share.
        assertEquals(List.of("Play", "Share"), offered(2));
        // Setting DOWNLOADING in the cache, with no download running, is enough to switch row 0's
        // menu to Cancel download.
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("Cancel download", "Share"), offered(0));
        tap(1, "Stream");
        // Streaming row 1 adds Pause, Stop and Rewind, and Download stays on offer.
        assertEquals(List.of("Download", "Pause", "Stop", "Rewind", "Share"), offered(1));
        cache.startDownload(EP2, false, false);
        // run lets the download started just above finish, so row 0 reads as downloaded.
        run();
        assertEquals(List.of("Play", "Delete download", "Share"), offered(0));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        Podcast24213 a = open().get();
        tap(0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        tap(0, "Pause");
        assertTrue(audio.isPaused());
        // The position is moved to 20000 ms so the rewind has something to reset, both in the
        // player and in the cache's saved progress.
        audio.seekTo(20000);
        tap(0, "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        tap(0, "Stop");
        assertTrue(audio.isStopped());
        tap(1, "Share");
        String text = shared(a);
        // Row 1's share text begins with episode 1's title and ends with its uri.
        assertTrue(text, text.startsWith("Listening to " + T + "1") && text.endsWith(EP1));
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
        open();
        tap(1, "Download");
        // Download alone caches the file and leaves the player stopped.
        assertTrue(cache.isCached(EP1) && audio.isStopped());
        tap(0, "Download and play");
        assertTrue(cache.isCached(EP2) && audio.isPlayingCachedFile());
        tap(1, "Play");
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        tap(0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        // Playing the intro shows that its uri is taken as given, the bare file name.
        tap(2, "Play");
        assertEquals("intro.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void cancelDownloadFromTheListAndFromTheEpisodeScreen() throws Exception {
        open();
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        tap(0, "Cancel download");
        Podcast24213_Episode e = episode(0).get();
        assertTrue(options(e).findItem(R.id.cancel_download).isVisible());
        option(e, R.id.cancel_download);
        // One cancel from the row and one from the episode screen make two recorded intents, and
        // both must name EP2.
        assertEquals(2, cancels.size());
        for (Intent cancel : cancels)
            assertEquals(EP2, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void playerButtonsPlaySkipPauseStopAndRepeat() throws Exception {
        Podcast24213 a = open().get();
        click(a, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(a, R.id.next);
        assertEquals(1, audio.currentTrackIndex);
        click(a, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        click(a, R.id.pause);
        assertTrue(audio.isPaused());
        // The stop button stops playback even when it is paused.
        click(a, R.id.stop);
        assertTrue(audio.isStopped());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackRepeatsStopsAndOpensSettings() throws Exception {
        Podcast24213 a = open().get();
        option(a, R.id.share);
        assertEquals("Listening to " + a.getString(R.string.app_name), shared(a));
        assertFalse(options(a).findItem(R.id.goto_current_track).isVisible());
        // Once episode 1 is streaming, the share text adds its title and uri, and Go to current
        // track appears.
        tap(1, "Stream");
        option(a, R.id.share);
        assertEquals("Listening to " + T + "1 " + EP1, shared(a));
        assertTrue(options(a).findItem(R.id.goto_current_track).isVisible());
        option(a, R.id.goto_current_track);
        assertEquals(1, started(a, Podcast24213_Episode.class).getIntExtra("TRACK_INDEX", -1));
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            option(a, ids[i]);
            // The values()[2 - i] index relies on RepeatMode declaring OFF, ONE_TRACK, ALL_TRACKS
            // in that order. For example, i = 0 picks values()[2], ALL_TRACKS, for
            // repeat_mode_all.
            assertEquals(Playlist.RepeatMode.values()[2 - i], audio.getPlaylist().repeatMode);
        }
        option(a, R.id.stop);
        assertTrue(audio.isStopped());
        option(a, R.id.preferences);
        started(a, PodcastPreferences.class);
    }

    @Test
    public void episodeShowsItsTextsAndKeepsTheTrackAcrossRecreation() throws Exception {
        open();
        ActivityController<Podcast24213_Episode> c = episode(0);
        Podcast24213_Episode e = c.get();
        assertEquals(T + "2", text(e, R.id.title_text));
        // Row 0 is the first of the three tracks.
        assertEquals("1 of 3", text(e, R.id.track_text));
        assertEquals("Episode 2 of Field Recordings.", text(e, R.id.description_text));
        assertEquals("1:02:03", text(e, R.id.time_total));
        assertEquals("Not downloaded", text(e, R.id.status_text));
        assertFalse(text(e, R.id.date_text).isEmpty());
        // The recreated screen must show the same track after run lets it rebind.
        c.recreate();
        run();
        assertEquals(T + "2", text(c.get(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsAndStops() throws Exception {
        open();
        Podcast24213_Episode e = episode(1).get();
        click(e, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, e.findViewById(R.id.pause).getVisibility());
        SeekBar bar = seek(e, 30000);
        idle();
        // The position is checked with >= because playback continues after the seek, while the
        // cache keeps exactly the 30000 ms sought to.
        assertTrue(audio.getPosition() >= 30000);
        assertEquals(30000, cache.getProgress(EP1));
        click(e, R.id.pause);
        assertTrue(audio.isPaused());
        option(e, R.id.rewind);
        assertEquals(0, audio.getPosition());
        // Rewind resets the bar as well as the player.
        assertEquals(0, bar.getProgress());
        option(e, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeDownloadsShowingProgressThenDeletes() throws Exception {
        open();
        Podcast24213_Episode e = episode(0).get();
        assertFalse(options(e).findItem(R.id.delete).isVisible());
        // Records every status text so a passing Downloading text, which Downloaded later
        // replaces, can still be checked.
        final List<String> shown = new ArrayList<>();
        ((TextView) e.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable t) { shown.add(t.toString()); }
        });
        assertTrue(options(e).findItem(R.id.download).isVisible());
        option(e, R.id.download);
        assertTrue(cache.isCached(EP2));
        // 444 B of 444 B is the whole file reported as received.
        assertTrue(shown.toString(), shown.contains("Downloading 444 B of 444 B"));
        assertEquals("Downloaded", text(e, R.id.status_text));
        assertFalse(options(e).findItem(R.id.download).isVisible());
        assertTrue(options(e).findItem(R.id.delete).isVisible());
        option(e, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(e, R.id.status_text));
    }

    @Test
    public void episodeSharesGoesToTheCurrentTrackAndOpensSettings() throws Exception {
        open();
        tap(1, "Stream");
        Podcast24213_Episode e = episode(0).get();
        option(e, R.id.share);
        String text = shared(e);
        // This screen shows episode 2 while episode 1 streams, so its share names episode 2.
        assertTrue(text, text.startsWith("Listening to " + T + "2 (") && text.endsWith(") " + EP2));
        assertTrue(options(e).findItem(R.id.goto_current_track).isVisible());
        option(e, R.id.goto_current_track);
        // Go to current track switches the open screen to the streaming episode 1.
        assertEquals(T + "1", text(e, R.id.title_text));
        option(e, R.id.preferences);
        started(e, PodcastPreferences.class);
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        playMode(PlayMode.DOWNLOAD);
        open();
        Podcast24213_Episode e = episode(0).get();
        click(e, R.id.play);
        // In download mode the click caches episode 2 and then plays the cached file.
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }

    @Test
    public void repeatIndicatorCyclesOneAllOff() throws Exception {
        Podcast24213 a = open().get();
        // Each click moves one step from the starting mode, in this order.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : modes) {
            click(a, R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
    }

    @Test
    public void episodeOpenedWithoutATrackIndexShowsNoDownloadMenus() throws Exception {
        open();
        // Built from an Intent with no TRACK_INDEX extra, yet it still sets up without failing,
        // and its download item stays hidden.
        Podcast24213_Episode e = Robolectric.buildActivity(Podcast24213_Episode.class,
                new Intent(app, Podcast24213_Episode.class)).setup().get();
        run();
        assertFalse(options(e).findItem(R.id.download).isVisible());
    }

    @Test
    public void autoplayDownloadWhileAnotherTrackPlaysKeepsAndResumesTheSavedProgress() throws Exception {
        // Download mode, with episode 1 streaming at 20000 ms and episode 2 saved as stopped at
        // 30000 ms.
        playMode(PlayMode.DOWNLOAD);
        open();
        tap(1, "Stream");
        audio.seekTo(20000);
        cache.setStatusAndProgress(EP2, 30000, CacheItem.CacheStatus.STOPPED);
        Podcast24213_Episode e = episode(0).get();
        // Play on episode 2 switches the service to it and resumes from its own 30000 ms, not
        // episode 1's 20000. The download leaves that saved progress unchanged.
        click(e, R.id.play);
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertEquals(30000, cache.getProgress(EP2));
        assertTrue(audio.getPosition() >= 30000);
    }
}
