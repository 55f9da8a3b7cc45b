package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Podcast24215 screens, opened from the home screen; the services they start are run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24215Test {
    private static final String P = "net.mivorio.dev459376.app646883.";
    private static final String EP2 = "http://127.0.0.1:8724/podcast24215/episode2.wav";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24215/episode1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast24215> listScreen;
    private Podcast24215 list;
    private boolean holdDownloads;
    private Intent heldDownload;
    private Thread worker;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast24215_PlaylistManager.setCurrentPlaylist(null);
        server = new FeedServer();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(AudioService.class, audio, "audio.action.START", "audio.action.PLAY");
        bindable(AudioCacheService.class, cache, "AudioCache.action.START");
        // every episode, streamed or played from its downloaded file, lasts ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void bindable(Class<? extends Service> type, Service service, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(P + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Runs each service the screens started until none is left (a held download waits for the test). */
    @SuppressWarnings("unchecked")
    private void system() throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            if (type == FileDownloader.class && holdDownloads) heldDownload = next;
            else if (type == AudioService.class) audio.onStartCommand(next, 0, 1);
            else if (type == AudioCacheService.class) cache.onStartCommand(next, 0, 1);
            else handle(Robolectric.buildService(type, next).create().get(), next);
        }
        fail("services keep starting");
    }

    /** An IntentService's job, run as its worker thread would run it. */
    private static void handle(Service service, Intent intent) throws Exception {
        Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        job.setAccessible(true);
        job.invoke(service, intent);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The home screen, a tap on the Podcast 24215 entry, then the list screen it starts. */
    private void openList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        entries.performItemClick(entries.getAdapter().getView(4, null, entries), 4, 4);
        listScreen = Robolectric.buildActivity(Podcast24215.class, shadowOf(home).getNextStartedActivity()).setup();
        list = listScreen.get();
        system();
    }

    /** The episode screen a tap on the row opens (through the interstitial stand-in). */
    private ActivityController<Podcast24215_Episode> openEpisode(int row) throws Exception {
        rows().getChildAt(row).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(row, started.getIntExtra("TRACK_INDEX", -1));
        ActivityController<Podcast24215_Episode> episode = Robolectric.buildActivity(Podcast24215_Episode.class, started).setup();
        system();
        return episode;
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    /** The context menu a long press on the row builds, as its visible titles. */
    private List<String> offered(int row) {
        return titles(contextMenu(row));
    }

    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        View view = rows().getChildAt(row);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) texts.add(menu.getItem(i).getTitle().toString());
        return texts;
    }

    private void choose(int row, String title) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        int at = titles(menu).indexOf(title);
        assertTrue(title + " offered", at >= 0);
        assertTrue(list.onContextItemSelected(menu.getItem(at)));
        system();
    }

    private void click(Activity screen, int id) throws Exception {
        assertTrue(screen.findViewById(id).performClick());
        system();
    }

    private void menu(Activity screen, int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        system();
    }

    /** The options menu the screen's toolbar shows. */
    private static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowText(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private static Intent started(Activity screen, Class<?> type) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<String> managerBroadcasts(int from) {
        List<String> names = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size()))
            if (intent.getAction().startsWith(P + "Podcast24215.PlaylistManager.broadcast."))
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /** A download of episode 1 that the server holds back, running on a worker thread. */
    private FileDownloader runningDownload(Activity screen) throws Exception {
        server.blockedPath = "/podcast24215/episode1.wav";
        holdDownloads = true;
        if (screen == list) choose(1, "Download"); else menu(screen, R.id.download);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, heldDownload).create().get();
        Intent job = heldDownload;
        (worker = new Thread(() -> { try { handle(downloader, job); } catch (Exception e) { throw new AssertionError(e); } })).start();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING);
        return downloader;
    }

    private void cancelled(FileDownloader downloader) throws Exception {
        downloader.onStartCommand(heldDownload, 0, 2); // the CANCEL request the screen sent
        server.release.countDown();
        worker.join(10000);
        system();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EP1));
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void listShowsTheFeedsEpisodesSavedLoadedOnTheNextStartAndReexpandedOnRefresh() throws Exception {
        openList();
        assertEquals(3, rows().getAdapter().getItemCount()); // two episodes and the live stream
        assertEquals("Night Radio, episode 2", rowText(0, R.id.title_text));
        assertEquals("10:00", rowText(0, R.id.time_total));
        assertTrue(app.getFileStreamPath("Podcast24215_playlist.json").exists());

        listScreen.pause().stop().destroy();
        system();
        Podcast24215_PlaylistManager.setCurrentPlaylist(null);
        server.brokenPath = "/podcast24215/feed.xml"; // the next start must not need the feed
        int sent = shadowOf(app).getBroadcastIntents().size();
        openList();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts(sent));
        assertEquals("Night Radio, episode 1", rowText(1, R.id.title_text));

        server.brokenPath = null;
        sent = shadowOf(app).getBroadcastIntents().size();
        menu(list, R.id.refresh);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts(sent));
        assertEquals(3, rows().getAdapter().getItemCount());
        openEpisode(1);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        openList();
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), offered(0));
        choose(0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), offered(0));
        choose(0, "Pause");
        assertTrue(audio.isPaused());
        choose(0, "Rewind");
        assertEquals(0, audio.getPosition());
        choose(0, "Stop");
        assertTrue(audio.isStopped());

        choose(0, "Share");
        String text = shared(list);
        assertTrue(text, text.startsWith("Listening to Night Radio, episode 2 (") && text.endsWith(") " + EP2));
    }

    @Test
    public void contextMenuDownloadsPlaysTheFileAndDeletesIt() throws Exception {
        openList();
        choose(1, "Download");
        assertTrue(cache.isCached(EP1));
        assertFalse(audio.isPlaying());
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), offered(1));
        choose(1, "Play");
        assertTrue(audio.isPlayingCachedFile());
        choose(1, "Delete download");
        waitFor(() -> !cache.isCached(EP1));
        assertFalse(new File(cache.getFilePath(EP1)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDownloadAndPlayPlaysTheFileOnceDownloaded() throws Exception {
        openList();
        choose(0, "Download and play");
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }

    @Test
    public void contextMenuOffersCancelWhileDownloadingAndCancels() throws Exception {
        openList();
        FileDownloader downloader = runningDownload(list);
        assertEquals(Arrays.asList("Cancel download", "Share"), offered(1));
        choose(1, "Cancel download");
        cancelled(downloader);
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackRepeatsStopsAndOpensSettings() throws Exception {
        openList();
        menu(list, R.id.share);
        assertEquals(list.getString(R.string.listening_to, AppRegistry.getAppName(list, list.accentColor)), shared(list));
        menu(list, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(1, "Stream");
        menu(list, R.id.share);
        String text = shared(list);
        assertTrue(text, text.contains("episode 1") && text.endsWith(" " + EP1));
        menu(list, R.id.goto_current_track);
        assertEquals(1, started(list, Podcast24215_Episode.class).getIntExtra("TRACK_INDEX", -1));

        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            menu(list, items[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        menu(list, R.id.stop);
        assertTrue(audio.isStopped());
        menu(list, R.id.preferences);
        started(list, PodcastPreferences.class);
    }

    @Test
    public void playerButtonsPlayPauseSkipGoBackStopAndRepeat() throws Exception {
        openList();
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
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeScreenShowsItsTextsSharesAndOpensSettings() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(0).get();
        assertEquals("Night Radio, episode 2", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Night Radio.", text(episode, R.id.description_text));
        assertEquals("10:00", text(episode, R.id.time_total));
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        menu(episode, R.id.share);
        String text = shared(episode);
        assertTrue(text, text.startsWith("Listening to Night Radio, episode 2 (") && text.endsWith(") " + EP2));
        menu(episode, R.id.preferences);
        started(episode, PodcastPreferences.class);
    }

    @Test
    public void episodeScreenPlaysSeeksRewindsPausesGoesToTheCurrentTrackKeepsItAndStops() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        menu(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        ActivityController<Podcast24215_Episode> other = openEpisode(0);
        assertTrue(optionsMenu(other.get()).findItem(R.id.goto_current_track).isVisible());
        menu(other.get(), R.id.goto_current_track);
        assertEquals("Night Radio, episode 1", text(other.get(), R.id.title_text));
        other.recreate();
        system();
        assertEquals("Night Radio, episode 1", text(other.get(), R.id.title_text)); // not the opening intent's episode 2
        menu(other.get(), R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeScreenDownloadsShowingProgressThenOffersDeleteAndDeletes() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
        menu(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        long size = new File(cache.getFilePath(EP1)).length();
        assertEquals(TimeFormatter.scaleBytes(size), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        Menu options = optionsMenu(episode);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());

        menu(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenOffersCancelWhileDownloadingAndCancels() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        assertFalse(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        FileDownloader downloader = runningDownload(episode);
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        menu(episode, R.id.cancel_download);
        cancelled(downloader);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        Podcast24215_Episode episode = openEpisode(0).get();
        click(episode, R.id.play);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }
}
