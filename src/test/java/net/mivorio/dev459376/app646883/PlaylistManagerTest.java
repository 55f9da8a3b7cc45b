/*
 * Drives the per-podcast playlist manager services directly. Each test builds the LOAD, SAVE,
 * EXPAND or CANCEL intent by hand, creates the service with Robolectric and calls onHandleIntent
 * on the test thread. It then reads the broadcasts the application recorded. A new FeedServer is
 * started before each test and stopped after it, so the proxy and any broken or blocked path don't
 * carry into the next test. Results are judged by the last word of a broadcast action, the STATUS
 * extra of the last broadcast, and the static playlist and status the manager classes expose.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers as the list screens start them. The feed addresses in
 * res/values/arrays_playlists.xml name 127.0.0.1:8724; a ProxySelector routes them to a server on
 * a free port that serves src/test/resources/podcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, shared by the intent builders and the STATUS reads.
     */
    private static final String X = "net.mivorio.dev459376.app646883.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;

    @Before
    public void serveFeeds() throws IOException {
        server = new FeedServer();
    }

    @After
    public void stopServer() {
        // Runs even after a failed test, which matters because the server's ProxySelector is
        // JVM-wide.
        server.stop();
    }

    @Test
    public void expandReadsTheFeedAndSaveAfterExpandingThenLoadGivesItBack() {
        Podcast24211_PlaylistManager.setLoadedPlaylist(seed("Podcast24211"));
        Intent expand = expandIntent("Podcast24211", R.array.Podcast24211_track_files,
                R.array.Podcast24211_track_titles, R.array.Podcast24211_track_descriptions,
                R.array.Podcast24211_track_types);
        // With this flag one EXPAND broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED, checked
        // below as the last two broadcasts.
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        start(Podcast24211_PlaylistManager.class, expand);
        assertEquals("PLAYLIST_EXPANDED", broadcast(-2));
        assertEquals("PLAYLIST_SAVED", broadcast(-1));

        Playlist expanded = Podcast24211_PlaylistManager.getLoadedPlaylist();
        assertEquals("Morning Notes", expanded.title);
        assertEquals("Mivorio", expanded.author);
        assertEquals("http://127.0.0.1:8724/podcast24211/cover.png", expanded.imageUrl);
        assertEquals("http://127.0.0.1:8724/podcast24211/", expanded.link);
        assertEquals(2, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Morning Notes, episode 2", first.title);
        assertEquals("Episode 2 of Morning Notes.", first.description);
        assertEquals("Wed, 09 Dec 2026 06:00:00 GMT", first.date);
        assertEquals(3723, first.duration);
        // Durations are in seconds: 725 is episode 1, which the episode screen shows as 12:05, and
        // 3723 is 1 h 2 min 3 s.
        assertEquals(725, expanded.getItem(1).duration);
        assertEquals("http://127.0.0.1:8724/podcast24211/episode2.wav", first.uri);
        assertTrue(first.isDownloadable());

        // Clearing the loaded playlist first means the LOAD result can only come from the file
        // saved by the EXPAND.
        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        // 86400000 ms is 24 hours, the largest age a saved file may have and still load.
        start(Podcast24211_PlaylistManager.class, loadIntent("Podcast24211", 86400000L));
        assertEquals("PLAYLIST_LOADED", broadcast(-1));
        Playlist loaded = Podcast24211_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(2, loaded.size());
        assertEquals(first.uri, loaded.getItem(0).uri);
        assertEquals(3723, loaded.getItem(0).duration);
        assertEquals("Podcast24211", loaded.folder);
    }

    @Test
    public void loadReportsFreshStaleAndMissing() {
        // Nothing has been saved for this podcast yet, so LOAD has no file and answers NOT_FOUND.
        start(Podcast24212_PlaylistManager.class, loadIntent("Podcast24212", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(-1));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));

        Podcast24212_PlaylistManager.setPlaylist(seed("Podcast24212"));
        Intent save = new Intent("net.mivorio.dev459376.app646883.Podcast24212.PlaylistManager.action.SAVE");
        save.putExtra(X + "FILENAME", "Podcast24212_playlist.json");
        start(Podcast24212_PlaylistManager.class, save);
        assertEquals("PLAYLIST_SAVED", broadcast(-1));

        Podcast24212_PlaylistManager.setPlaylist(null);
        start(Podcast24212_PlaylistManager.class, loadIntent("Podcast24212", 86400000L));
        assertEquals("PLAYLIST_LOADED", broadcast(-1));
        assertEquals(PlaylistStatus.FRESH, Podcast24212_PlaylistManager.getStatus(app));
        assertNotNull(Podcast24212_PlaylistManager.getPlaylist());

        // Backdating the file 25 hours puts it past the limit: 25 x 3600 x 1000 = 90,000,000 ms,
        // more than 86,400,000, so the same LOAD now reports STALE.
        app.getFileStreamPath("Podcast24212_playlist.json")
                .setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        start(Podcast24212_PlaylistManager.class, loadIntent("Podcast24212", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(-1));
        assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandKeepsBundledAssetEntriesBesideTheEpisodes() {
        Podcast24213_PlaylistManager.setCurrentPlaylist(seed("Podcast24213"));
        start(Podcast24213_PlaylistManager.class, expandIntent("Podcast24213",
                R.array.Podcast24213_track_files, R.array.Podcast24213_track_titles,
                R.array.Podcast24213_track_descriptions, R.array.Podcast24213_track_types));
        assertEquals("PLAYLIST_EXPANDED", broadcast(-1));
        Playlist playlist = Podcast24213_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("intro.wav", playlist.getItem(2).uri);
        // Accepts any part of the episode screen's name, such as the podcast name alone or the
        // full screen name.
        assertTrue("Podcast24213_Episode".contains(playlist.ownerName));
    }

    @Test
    public void unreadableFeedGivesErrorExpanding() {
        // The handler answers this path with a truncated RSS document, which the expand must fail
        // to read.
        server.brokenPath = "/podcast24214/feed.xml";
        Podcast24214_PlaylistManager.setLoadedPlaylist(seed("Podcast24214"));
        start(Podcast24214_PlaylistManager.class, expandIntent("Podcast24214",
                R.array.Podcast24214_track_files, R.array.Podcast24214_track_titles,
                R.array.Podcast24214_track_descriptions, R.array.Podcast24214_track_types));
        assertEquals("ERROR", broadcast(-1));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        server.blockedPath = "/podcast24215/feed.xml";
        Podcast24215_PlaylistManager.setCurrentPlaylist(seed("Podcast24215"));
        final Intent expand = expandIntent("Podcast24215", R.array.Podcast24215_track_files,
                R.array.Podcast24215_track_titles, R.array.Podcast24215_track_descriptions,
                R.array.Podcast24215_track_types);
        // Built here rather than through start so the test holds the instance and can send it
        // CANCEL while its job runs.
        final Podcast24215_PlaylistManager service =
                Robolectric.buildService(Podcast24215_PlaylistManager.class, expand).create().get();
        // The job needs its own thread because its feed request blocks inside the server until
        // release is counted down.
        Thread worker = new Thread(() -> service.onHandleIntent(expand));
        worker.start();
        // Waiting for requested makes sure CANCEL arrives while the expand is inside its request,
        // not before the job starts.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        // CANCEL goes through onStartCommand, so it reaches the service while onHandleIntent is
        // still busy on the worker thread.
        service.onStartCommand(new Intent(
                "net.mivorio.dev459376.app646883.Podcast24215.PlaylistManager.action.CANCEL"), 0, 2);
        // The request is let go only after CANCEL, so the expand sees the cancel when its download
        // returns.
        server.release.countDown();
        worker.join(10000);
        // Runs pending main-looper work before the recorded broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", broadcast(-1));
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));

        // A LOAD on the same instance afterwards reports CANCELLED_LOADING, so the cancel still
        // holds for the next job.
        service.onHandleIntent(loadIntent("Podcast24215", 0));
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    /** The trackless list a screen hands its manager before EXPAND. */
    private Playlist seed(String podcast) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For "Podcast24211", substring(7) is "24211", so the name becomes
        // "Podcast24211/podcast_playlist_646883_459376_24211".
        builder.name = podcast + "/podcast_playlist_646883_459376_" + podcast.substring(7);
        return builder.build();
    }

    private Intent loadIntent(String podcast, long maxAge) {
        Intent intent = new Intent("net.mivorio.dev459376.app646883." + podcast + ".PlaylistManager.action.LOAD");
        intent.putExtra(X + "FILENAME", podcast + "_playlist.json");
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent expandIntent(String podcast, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent("net.mivorio.dev459376.app646883." + podcast + ".PlaylistManager.action.EXPAND");
        intent.putExtra(X + "FILES_RES_ID", files);
        intent.putExtra(X + "TITLES_RES_ID", titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(X + "FILENAME", podcast + "_playlist.json");
        return intent;
    }

    /** Creates the manager and runs the intent's job as its worker thread would. */
    private void start(Class<? extends IntentService> manager, Intent intent) {
        // create runs onCreate first, as the system would before handing the service an intent.
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        try {
            // onHandleIntent is protected in IntentService, so it is reached by reflection. An
            // exception thrown by the job arrives wrapped in InvocationTargetException and also
            // becomes an AssertionError.
            Method job = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The last part of the action of a broadcast, counted from the end (-1 = last). */
    private String broadcast(int fromEnd) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With three broadcasts, -1 picks index 2 and -2 picks index 1; an action ending in
        // ".PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        String action = sent.get(sent.size() + fromEnd).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void unreadableSavedPlaylistGivesErrorLoading() throws IOException {
        // Both texts must fail: one is not JSON at all, the other is an empty JSON object.
        for (String text : new String[] {"not json", "{}"}) {
            java.nio.file.Files.write(app.getFileStreamPath("Podcast24211_playlist.json").toPath(), text.getBytes("UTF-8"));
            // Even with a max age of 0 the result is ERROR_LOADING, not STALE.
            start(Podcast24211_PlaylistManager.class, loadIntent("Podcast24211", 0));
            assertEquals("PLAYLIST_NOT_LOADED", broadcast(-1));
            assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, Podcast24211_PlaylistManager.readStatus(app));
        }
    }

    @Test
    public void expandAfterACancelReportsCancelledExpandingOnce() {
        Podcast24211_PlaylistManager.setLoadedPlaylist(seed("Podcast24211"));
        Intent expand = expandIntent("Podcast24211", R.array.Podcast24211_track_files,
                R.array.Podcast24211_track_titles, R.array.Podcast24211_track_descriptions,
                R.array.Podcast24211_track_types);
        Podcast24211_PlaylistManager service =
                Robolectric.buildService(Podcast24211_PlaylistManager.class, expand).create().get();
        // CANCEL is sent before any job runs; the following EXPAND must then send exactly one
        // broadcast, carrying the cancelled status.
        service.onStartCommand(new Intent(
                "net.mivorio.dev459376.app646883.Podcast24211.PlaylistManager.action.CANCEL"), 0, 1);
        int sent = shadowOf(app).getBroadcastIntents().size();
        service.onHandleIntent(expand);
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast24211_PlaylistManager.readStatus(app));
    }

    @Test
    public void unreadableSavedListGivesErrorLoading() throws IOException {
        java.nio.file.Files.write(app.getFileStreamPath("Podcast24212_playlist.json").toPath(),
                "not a playlist".getBytes("UTF-8"));
        start(Podcast24212_PlaylistManager.class, loadIntent("Podcast24212", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(-1));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
        // After a failed load the manager must no longer report itself as loading or expanding.
        assertFalse(Podcast24212_PlaylistManager.isLoadingOrExpanding(app));
    }
}
