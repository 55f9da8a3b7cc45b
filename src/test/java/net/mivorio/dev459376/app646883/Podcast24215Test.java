package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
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

/** The Podcast24215 screens, opened from the home screen, with their services run as the system would. */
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
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Runs every service the screens started, as the system would, until none is left. */
    private void system() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == FileDownloader.class && holdDownloads) heldDownload = next;
            else if (type == AudioService.class) audio.onStartCommand(next, 0, 1);
            else if (type == AudioCacheService.class) cache.onStartCommand(next, 0, 1);
            else {
                IntentService job = (IntentService) Robolectric.buildService((Class<? extends Service>) type, next).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(job, next);
            }
        }
        fail("services keep starting");
    }

    /** Home screen, tap the Podcast 24215 entry, then the list screen it starts. */
    private Podcast24215 openList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        entries.performItemClick(entries.getAdapter().getView(4, null, entries), 4, 4);
        Intent started = shadowOf(home).getNextStartedActivity();
        listScreen = Robolectric.buildActivity(Podcast24215.class, started).setup();
        list = listScreen.get();
        system();
        return list;
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private String rowText(int row, int id) {
        return ((TextView) rows().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player run for a few seconds (its position ticks are broadcast every second). */
    private void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(app.getString(id));
        return texts;
    }

    /** The context menu a long press on the row builds. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        View view = rows().getChildAt(row);
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        return menu;
    }

    private List<String> titles(Menu menu) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) texts.add(menu.getItem(i).getTitle().toString());
        return texts;
    }

    private void choose(int row, int title) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                assertTrue(list.onContextItemSelected(menu.getItem(i)));
                system();
                return;
            }
        fail(app.getString(title) + " not offered in " + titles(menu));
    }

    private void click(android.app.Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        system();
    }

    private void menu(android.app.Activity screen, int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        system();
    }

    private String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String nextActivity(android.app.Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private String sharedText(android.app.Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a download of the feed's episode 1 that the server holds back, as a running download. */
    private FileDownloader heldDownload(Runnable request) throws Exception {
        server.blockedPath = "/podcast24215/episode1.wav";
        holdDownloads = true;
        request.run();
        system();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, heldDownload).create().get();
        Intent job = heldDownload;
        new Thread(() -> downloader.onStartCommand(job, 0, 1)).start();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING);
        return downloader;
    }

    private void cancelHeld(FileDownloader downloader) throws Exception {
        downloader.onStartCommand(heldDownload, 0, 2); // the CANCEL request
        server.release.countDown();
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.CANCELLED);
    }

    /** The episode screen the tap on a row opens (through the interstitial stand-in). */
    private ActivityController<Podcast24215_Episode> openEpisode(int row) throws Exception {
        rows().getChildAt(row).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast24215_Episode> episode = Robolectric.buildActivity(Podcast24215_Episode.class, started).setup();
        system();
        return episode;
    }

    private List<String> managerBroadcasts(int from) {
        List<String> names = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size()))
            if (intent.getAction().startsWith(P + "Podcast24215.PlaylistManager.broadcast."))
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private Menu optionsMenu(Podcast24215_Episode episode) {
        Menu menu = new PopupMenu(episode, new View(episode)).getMenu();
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listOpensWithTheFeedsEpisodesSavedAndLoadedOnTheNextStartAndRefreshReexpands() throws Exception {
        openList();
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Night Radio, episode 2", rowText(0, R.id.title_text));
        assertEquals("Night Radio, episode 1", rowText(1, R.id.title_text));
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
    }

    @Test
    public void rowTapOpensTheEpisodeScreen() throws Exception {
        openList();
        rows().getChildAt(1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24215_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsAnEpisode() throws Exception {
        openList();
        assertEquals(strings(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share), titles(contextMenu(0)));
        choose(0, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        play(3);
        assertEquals(strings(R.string.audio_context_menu_download, R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind,
                R.string.audio_context_menu_share), titles(contextMenu(0)));
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(0, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletesAnEpisode() throws Exception {
        openList();
        choose(1, R.string.audio_context_menu_download);
        assertTrue(cache.isCached(EP1));
        assertFalse(audio.isPlaying());
        assertEquals(strings(R.string.audio_context_menu_play, R.string.audio_context_menu_delete,
                R.string.audio_context_menu_share), titles(contextMenu(1)));
        choose(1, R.string.audio_context_menu_play);
        assertTrue(audio.isPlayingCachedFile());
        choose(1, R.string.audio_context_menu_delete);
        waitFor(() -> !cache.isCached(EP1));
        assertFalse(new File(cache.getFilePath(EP1)).exists());
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDownloadAndPlayPlaysTheEpisodeOnceDownloaded() throws Exception {
        openList();
        choose(0, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws Exception {
        openList();
        FileDownloader downloader = heldDownload(() -> {
            try { choose(1, R.string.audio_context_menu_download); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(strings(R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_share),
                titles(contextMenu(1)));
        choose(1, R.string.audio_context_menu_cancel_download);
        cancelHeld(downloader);
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void contextMenuSharesTheEpisode() throws Exception {
        openList();
        choose(0, R.string.audio_context_menu_share);
        String text = sharedText(list);
        assertTrue(text, text.startsWith("Listening to Night Radio, episode 2 ("));
        assertTrue(text, text.endsWith(") " + EP2));
    }

    @Test
    public void optionsMenuSharesStopsRepeatsGoesToTheCurrentTrackAndOpensSettings() throws Exception {
        openList();
        menu(list, R.id.share);
        assertEquals(list.getString(R.string.listening_to, AppRegistry.getAppName(list, list.accentColor)), sharedText(list));
        menu(list, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        choose(1, R.string.audio_context_menu_stream);
        menu(list, R.id.share);
        String text = sharedText(list);
        assertTrue(text, text.contains("episode 1") && text.endsWith(" " + EP1));
        menu(list, R.id.goto_current_track);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24215_Episode.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("TRACK_INDEX", -1));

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
        assertEquals(PodcastPreferences.class.getName(), nextActivity(list));
    }

    @Test
    public void playerButtonsPlayPauseSkipGoBackStopAndRepeat() throws Exception {
        openList();
        click(list, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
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
    public void episodeScreenShowsTheEpisodeAndKeepsItAcrossRecreation() throws Exception {
        openList();
        ActivityController<Podcast24215_Episode> controller = openEpisode(0);
        Podcast24215_Episode episode = controller.get();
        assertEquals("Night Radio, episode 2", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Night Radio.", text(episode, R.id.description_text));
        assertEquals("10:00", text(episode, R.id.time_total));
        assertEquals(app.getString(R.string.cache_status_none), text(episode, R.id.status_text));

        menu(episode, R.id.share);
        String shared = sharedText(episode);
        assertTrue(shared, shared.startsWith("Listening to Night Radio, episode 2 (") && shared.endsWith(") " + EP2));
        menu(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), nextActivity(episode));

        episode = controller.recreate().get();
        system();
        assertEquals("Night Radio, episode 2", text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsAndGoesToTheCurrentTrack() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals(app.getString(R.string.cache_status_streaming), text(episode, R.id.status_text));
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
        assertEquals(app.getString(R.string.cache_status_paused), text(episode, R.id.status_text));

        Podcast24215_Episode other = openEpisode(0).get();
        assertTrue(optionsMenu(other).findItem(R.id.goto_current_track).isVisible());
        menu(other, R.id.goto_current_track);
        assertEquals("Night Radio, episode 1", text(other, R.id.title_text));
        menu(other, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeScreenDownloadsWithProgressAndDeletes() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
        menu(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        long size = new File(cache.getFilePath(EP1)).length();
        assertEquals(TimeFormatter.scaleBytes(size), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals(app.getString(R.string.cache_status_downloaded), text(episode, R.id.status_text));
        Menu options = optionsMenu(episode);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.delete).isVisible());

        menu(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenOffersCancelWhileDownloadingAndCancels() throws Exception {
        openList();
        Podcast24215_Episode episode = openEpisode(1).get();
        FileDownloader downloader = heldDownload(() -> {
            try { menu(episode, R.id.download); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        menu(episode, R.id.cancel_download);
        cancelHeld(downloader);
        assertEquals(app.getString(R.string.cache_status_cancelled), text(episode, R.id.status_text));
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        Podcast24215_Episode episode = openEpisode(0).get();
        click(episode, R.id.play);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
    }
}
