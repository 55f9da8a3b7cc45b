package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Podcast24211 screens, opened from the home screen, on the feed FeedServer serves. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24211Test {
    private static final String EP2 = "http://127.0.0.1:8724/podcast24211/episode2.wav";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24211/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioCacheService cache;
    private AudioService audio;
    private FileDownloader downloader;
    private Thread worker;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new FeedServer();
        cache = bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        audio = bind(AudioService.class, AudioService.ACTION_START);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Service> T bind(Class<T> type, String action) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Does what the system does with the services the screens start; broadcasts are delivered between. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        for (Intent next; (next = next()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else if (next.getAction() != null && name.equals(FileDownloader.class.getName())) {
                downloader.onStartCommand(next, 0, 2);
            } else {
                IntentService service = Robolectric.buildService((Class<IntentService>) Class.forName(name), next).create().get();
                Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                job.setAccessible(true);
                final Intent intent = next;
                Runnable work = () -> { try { job.invoke(service, intent); } catch (Exception e) { throw new AssertionError(e); } };
                if (service instanceof FileDownloader) downloader = (FileDownloader) service;
                if (service instanceof FileDownloader && server.blockedPath != null) (worker = new Thread(work)).start();
                else work.run();
            }
        }
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ActivityController<Podcast24211> open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        ActivityController<Podcast24211> list = Robolectric.buildActivity(Podcast24211.class, started(home)).setup();
        run();
        return list;
    }

    private Podcast24211_Episode episode(Podcast24211 list, int index) throws Exception {
        row(list, index).performClick();
        Podcast24211_Episode episode = Robolectric.buildActivity(Podcast24211_Episode.class, started(list)).setup().get();
        run();
        return episode;
    }

    private static RecyclerView recycler(Podcast24211 list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private View row(Podcast24211 list, int index) {
        RecyclerView recycler = recycler(list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    private void option(Activity activity, int id) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        run();
    }

    private static Menu options(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The titles of the row's context menu, as a long press builds it. */
    private List<String> menu(Podcast24211 list, int index, ContextMenuBuilder menu) {
        row(list, index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private String menu(Podcast24211 list, int index) {
        return menu(list, index, new ContextMenuBuilder(list)).toString();
    }

    private void tap(Podcast24211 list, int index, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        int at = menu(list, index, menu).indexOf(title);
        assertTrue(title, at >= 0);
        list.onContextItemSelected(menu.getItem(at));
        run();
    }

    private static String shared(Activity activity) {
        Intent share = started(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    @Test
    public void listShowsTheFeedsEpisodesRefreshesAndLoadsThemAgainOnTheNextStart() throws Exception {
        ActivityController<Podcast24211> controller = open();
        Podcast24211 list = controller.get();
        assertEquals(2, recycler(list).getAdapter().getItemCount());
        assertEquals("Morning Notes, episode 2", ((TextView) row(list, 0).findViewById(R.id.title_text)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Podcast24211_PlaylistManager.readStatus(app));

        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        option(list, R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(EP1, ((EpisodeAdapter) recycler(list).getAdapter()).getItem(1).uri);

        controller.pause().stop().destroy();
        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        list = open().get();
        assertEquals(2, recycler(list).getAdapter().getItemCount());
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
    }

    @Test
    public void rowTapOpensTheEpisodeScreenWithItsTextsAndKeepsItAcrossRecreation() throws Exception {
        Podcast24211 list = open().get();
        row(list, 1).performClick();
        ActivityController<Podcast24211_Episode> controller = Robolectric.buildActivity(Podcast24211_Episode.class, started(list)).setup();
        run();
        Podcast24211_Episode episode = controller.get();
        assertEquals("Episode 1 of Morning Notes.", text(episode, R.id.description_text));
        assertEquals("12:05", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Not downloaded", text(episode, R.id.status_text));
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        episode = controller.recreate().get();
        run();
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuOffersWhatTheStateAllowsAndDownloadsPlaysPausesStopsAndDeletes() throws Exception {
        Podcast24211 list = open().get();
        assertEquals("[Download and play, Download, Stream, Share]", menu(list, 0));
        tap(list, 0, "Download");
        waitFor(() -> cache.isCached(EP2));
        String file = cache.getFilePath(EP2);
        assertEquals("[Play, Delete download, Share]", menu(list, 0));

        tap(list, 0, "Play");
        assertTrue(audio.isPlayingCachedFile() && audio.isPlaying());
        assertTrue(menu(list, 0).startsWith("[Pause, Stop, "));
        tap(list, 0, "Pause");
        assertTrue(audio.isPaused());
        tap(list, 0, "Stop");
        assertTrue(audio.isStopped());

        tap(list, 0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        assertFalse(new File(file).exists());
    }

    @Test
    public void contextMenuStreamsRewindsSharesAndDownloadAndPlayPlaysOnceDownloaded() throws Exception {
        Podcast24211 list = open().get();
        tap(list, 1, "Stream");
        assertTrue(audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);

        cache.setStatusAndProgress(EP2, 5000, CacheItem.CacheStatus.STOPPED);
        tap(list, 0, "Rewind");
        assertEquals(0, cache.getProgress(EP2));

        tap(list, 0, "Share");
        String text = shared(list);
        assertTrue(text, text.startsWith("Listening to Morning Notes, episode 2 (") && text.endsWith(") " + EP2));

        tap(list, 0, "Download and play");
        waitFor(() -> audio.isPlaying() && EP2.equals(audio.getCurrentItem().uri) && audio.isPlayingCachedFile());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndStopsIt() throws Exception {
        server.blockedPath = "/podcast24211/episode2.wav";
        Podcast24211 list = open().get();
        tap(list, 0, "Download");
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("[Cancel download, Share]", menu(list, 0));
        tap(list, 0, "Cancel download");
        server.release.countDown();
        worker.join(10000);
        run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EP2));
        assertFalse(cache.isCached(EP2));
    }

    @Test
    public void playerButtonsPlayPauseNextPreviousStopAndRepeat() throws Exception {
        Podcast24211 list = open().get();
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
    }

    @Test
    public void optionsMenuSharesRepeatsGoesToTheCurrentTrackStopsAndOpensSettings() throws Exception {
        Podcast24211 list = open().get();
        option(list, R.id.share);
        assertEquals("Listening to Mivorio", shared(list));
        tap(list, 1, "Stream");
        option(list, R.id.share);
        assertEquals("Listening to Morning Notes, episode 1 " + EP1, shared(list));

        int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int i = 0; i < items.length; i++) {
            option(list, items[i]);
            assertEquals(Playlist.RepeatMode.values()[i], audio.getPlaylist().repeatMode);
        }
        option(list, R.id.goto_current_track);
        assertEquals(1, started(list).getIntExtra("TRACK_INDEX", -1));
        option(list, R.id.stop);
        assertTrue(audio.isStopped());
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(list).getComponent().getClassName());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsSharesAndOpensSettings() throws Exception {
        Podcast24211_Episode episode = episode(open().get(), 0);
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertEquals(30000, cache.getProgress(EP2));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());

        option(episode, R.id.rewind);
        assertEquals(0, cache.getProgress(EP2) + bar.getProgress());
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
        option(episode, R.id.share);
        String text = shared(episode);
        assertTrue(text, text.startsWith("Listening to Morning Notes, episode 2 (") && text.endsWith(") " + EP2));
        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(episode).getComponent().getClassName());
    }

    @Test
    public void episodeScreenDownloadsWithProgressOffersDeleteOnceDownloadedAndGoesToTheCurrentTrack() throws Exception {
        Podcast24211 list = open().get();
        tap(list, 1, "Stream");
        Podcast24211_Episode episode = episode(list, 0);
        Menu menu = options(episode);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible() && menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        option(episode, R.id.download);
        waitFor(() -> cache.isCached(EP2));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.scaleBytes(new File(cache.getFilePath(EP2)).length()), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        option(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(episode, R.id.status_text));
        option(episode, R.id.goto_current_track);
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenCancelsADownload() throws Exception {
        server.blockedPath = "/podcast24211/episode2.wav";
        Podcast24211_Episode episode = episode(open().get(), 0);
        option(episode, R.id.download);
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        option(episode, R.id.cancel_download);
        server.release.countDown();
        worker.join(10000);
        run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EP2));
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void downloadPlayModeDownloadsFirstThenPlaysTheCachedFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24211_Episode episode = episode(open().get(), 0);
        episode.findViewById(R.id.play).performClick();
        assertFalse(audio.isPlaying());
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP2));
        waitFor(() -> audio.isPlaying() && audio.isPlayingCachedFile());
    }
}
