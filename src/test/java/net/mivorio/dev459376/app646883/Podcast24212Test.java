package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.preference.PreferenceManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.List;

/** The Podcast24212 screens, opened from the home screen over the local podcast server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24212Test {
    private static final String A = "net.mivorio.dev459376.app646883.";
    private static final String EP2 = "http://127.0.0.1:8724/podcast24212/episode2.wav";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24212/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast24212> controller;
    private Podcast24212 list;
    private ActivityController<Podcast24212_Episode> episodeController;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast24212_PlaylistManager.setPlaylist(null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent cacheStart = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent().putExtra(A + "extra.PLAYER_TYPE", 2)));
        for (String uri : new String[] {EP1, EP2})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next command sent to a service of that class; others, and binds (START), are passed over. */
    private Intent next(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())
                    && (i.getAction() == null || !i.getAction().endsWith("action.START"))) return i;
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** Runs the manager's next job as its worker would, then delivers its broadcasts. */
    private void runManager() throws Exception {
        Intent job = next(Podcast24212_PlaylistManager.class);
        IntentService service = Robolectric.buildService(Podcast24212_PlaylistManager.class, job).create().get();
        Method handle = Podcast24212_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, job);
        idle();
    }

    /** Delivers the next command the screens sent to the audio service. */
    private void play() {
        audio.onStartCommand(next(AudioService.class), 0, 1);
        idle();
    }

    /** Home screen, tap "Podcast 24212", the list screen; its playlist is loaded or expanded. */
    private Podcast24212 open(boolean saved) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        controller = Robolectric.buildActivity(Podcast24212.class, shadowOf(home).getNextStartedActivity()).setup();
        list = controller.get();
        idle();
        runManager(); // LOAD
        if (!saved) runManager(); // not found: EXPAND from the feed
        return list;
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int index) {
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(index).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void choose(int index, int title) {
        ContextMenuBuilder menu = contextMenu(index);
        String text = list.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(text)) {
                list.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered: " + titles(menu));
    }

    private static Menu optionsMenu(Activity activity) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void option(Activity activity, int id) {
        MenuItem item = optionsMenu(activity).findItem(id);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    @Test
    public void listShowsTheFeedAndLoadsTheSavedListOnTheNextStart() throws Exception {
        open(false);
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals("Workshop Talk, episode 2", rowText(0, R.id.title_text));
        assertEquals("Workshop Talk, episode 1", rowText(1, R.id.title_text));
        assertEquals("1:02:03", rowText(0, R.id.time_total));
        controller.pause().stop().destroy();
        runManager(); // SAVE on stop

        Podcast24212_PlaylistManager.setPlaylist(null);
        open(true);
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals(EP1, ((EpisodeAdapter) recycler().getAdapter()).getItem(1).uri);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the download the cache service asked for and waits for its end. */
    private ServiceController<FileDownloader> download() {
        return Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
    }

    /** Taps the row; the list stops as the episode screen comes up. */
    private Podcast24212_Episode episode(int index) throws Exception {
        row(index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24212_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        if (episodeController == null) controller.pause().stop();
        episodeController = Robolectric.buildActivity(Podcast24212_Episode.class, intent).setup();
        idle();
        return episodeController.get();
    }

    private String sharedText(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowContextMenuOffersItemsByStateAndDoesThem() throws Exception {
        open(false);
        String share = list.getString(R.string.audio_context_menu_share);
        assertEquals(Arrays.asList(list.getString(R.string.audio_context_menu_download_and_play),
                list.getString(R.string.audio_context_menu_download),
                list.getString(R.string.audio_context_menu_stream), share), titles(contextMenu(0)));

        choose(0, R.string.audio_context_menu_share);
        assertTrue(sharedText(list).endsWith(" " + EP2));

        // a saved position offers rewind, which clears it
        cache.setStatusAndProgress(EP1, 5000, CacheItem.CacheStatus.STOPPED);
        choose(1, R.string.audio_context_menu_rewind);
        assertEquals(0, cache.getProgress(EP1));

        choose(0, R.string.audio_context_menu_stream);
        play();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(titles(contextMenu(0)).containsAll(Arrays.asList(
                list.getString(R.string.audio_context_menu_pause), list.getString(R.string.audio_context_menu_stop))));
        choose(0, R.string.audio_context_menu_pause);
        play();
        assertTrue(audio.isPaused());
        choose(0, R.string.audio_context_menu_stop);
        play();
        assertTrue(audio.isStopped());

        // downloaded: play and delete instead of download and stream
        choose(0, R.string.audio_context_menu_download);
        download();
        waitFor(() -> cache.isCached(EP2));
        assertEquals(Arrays.asList(list.getString(R.string.audio_context_menu_play),
                list.getString(R.string.audio_context_menu_delete), share), titles(contextMenu(0)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EP2)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(0, R.string.audio_context_menu_play);
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        choose(0, R.string.audio_context_menu_delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAndCancelStopsADownload() throws Exception {
        open(false);
        choose(0, R.string.audio_context_menu_download_and_play);
        download();
        waitFor(() -> cache.isCached(EP2));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EP2)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());

        server.blockedPath = "/podcast24212/episode1.wav";
        choose(1, R.string.audio_context_menu_download);
        ServiceController<FileDownloader> downloader = download();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.DOWNLOADING);
        choose(1, R.string.audio_context_menu_cancel_download);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        server.release.countDown();
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void playerButtonsAndOptionsMenuDriveTheService() throws Exception {
        open(false);
        option(list, R.id.share);
        assertEquals(list.getString(R.string.listening_to, list.getString(R.string.app_name)), sharedText(list));
        assertFalse(optionsMenu(list).findItem(R.id.goto_current_track).isVisible());

        list.findViewById(R.id.play).performClick();
        play();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        list.findViewById(R.id.pause).performClick();
        play();
        assertTrue(audio.isPaused());
        list.findViewById(R.id.next).performClick();
        play();
        assertEquals(1, audio.currentTrackIndex);
        list.findViewById(R.id.prev).performClick();
        play();
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(sharedTextOf(R.id.share).endsWith(" " + EP2));

        option(list, R.id.goto_current_track);
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        option(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        option(list, R.id.stop);
        play();
        assertTrue(audio.isStopped());
        list.findViewById(R.id.play).performClick();
        play();
        list.findViewById(R.id.stop).performClick();
        play();
        assertTrue(audio.isStopped());

        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.refresh);
        runManager();
        assertEquals(2, recycler().getAdapter().getItemCount());
    }

    private String sharedTextOf(int option) {
        option(list, option);
        return sharedText(list);
    }

    @Test
    public void episodeScreenShowsItsTextsAndKeepsItsTrackOnRecreation() throws Exception {
        open(false);
        Podcast24212_Episode screen = episode(1);
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("Episode 1 of Workshop Talk.", text(screen, R.id.description_text));
        assertEquals("12:34", text(screen, R.id.time_total));
        assertEquals(list.getString(R.string.cache_status_none), text(screen, R.id.status_text));
        screen = episodeController.recreate().get();
        idle();
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsSharesAndGoesToTheCurrentTrack() throws Exception {
        open(false);
        Podcast24212_Episode screen = episode(0);
        screen.findViewById(R.id.play).performClick();
        play();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        option(screen, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());

        screen.findViewById(R.id.pause).performClick();
        play();
        assertTrue(audio.isPaused());
        option(screen, R.id.stop);
        play();
        assertTrue(audio.isStopped());

        option(screen, R.id.share);
        String shared = sharedText(screen);
        assertTrue(shared, shared.startsWith("Listening to Workshop Talk, episode 2 (") && shared.endsWith(") " + EP2));
        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the service is on episode 2 while the screen shows episode 1
        screen.onNewIntent(new Intent(screen, Podcast24212_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Workshop Talk, episode 1", text(screen, R.id.title_text));
        option(screen, R.id.goto_current_track);
        assertEquals("Workshop Talk, episode 2", text(screen, R.id.title_text));
    }

    @Test
    public void episodeScreenDownloadsWithProgressDeletesAndCancels() throws Exception {
        open(false);
        Podcast24212_Episode screen = episode(0);
        assertFalse(optionsMenu(screen).findItem(R.id.delete).isVisible());
        option(screen, R.id.download);
        download();
        waitFor(() -> cache.isCached(EP2));
        idle();
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.scaleBytes(444), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(list.getString(R.string.cache_status_downloaded), text(screen, R.id.status_text));
        Menu menu = optionsMenu(screen);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        option(screen, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals(list.getString(R.string.status_deleted), text(screen, R.id.status_text));

        server.blockedPath = "/podcast24212/episode2.wav";
        option(screen, R.id.download);
        ServiceController<FileDownloader> downloader = download();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.DOWNLOADING);
        option(screen, R.id.cancel_download);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        server.release.countDown();
        waitFor(() -> list.getString(R.string.cache_status_cancelled).equals(text(screen, R.id.status_text)));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadModeAndStreamsOtherwise() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(false);
        Podcast24212_Episode screen = episode(1);
        screen.findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP1));
        download();
        waitFor(() -> cache.isCached(EP1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EP1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(1, audio.currentTrackIndex);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        screen = episode(0);
        screen.findViewById(R.id.play).performClick();
        play();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(0, audio.currentTrackIndex);
        assertFalse(cache.isCached(EP2));
    }
}
