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
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new FeedServer();
        cache = bind(AudioCacheService.class, AudioCacheService.ACTION_START);
        audio = bind(AudioService.class, AudioService.ACTION_START);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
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

    /** Does what the system does with the services the screens started, delivering broadcasts between. */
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
                if (service instanceof FileDownloader && server.blockedPath != null) new Thread(work).start();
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
        ActivityController<Podcast24211> list = Robolectric.buildActivity(Podcast24211.class,
                shadowOf(home).getNextStartedActivity()).setup();
        run();
        return list;
    }

    private View row(Podcast24211 list, int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press builds it. */
    private Menu menu(Podcast24211 list, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void tap(Podcast24211 list, int index, String title) throws Exception {
        Menu menu = menu(list, index);
        int at = titles(menu).indexOf(title);
        assertTrue(title + " not in " + titles(menu), at >= 0);
        list.onContextItemSelected(menu.getItem(at));
        run();
    }

    private static String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheFeedsEpisodesRefreshesAndLoadsThemAgainOnTheNextStart() throws Exception {
        ActivityController<Podcast24211> controller = open();
        Podcast24211 list = controller.get();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Notes, episode 2", ((TextView) row(list, 0).findViewById(R.id.title_text)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Podcast24211_PlaylistManager.readStatus(app));

        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        run();
        assertEquals(2, Podcast24211_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(EP1, ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri);

        controller.pause().stop().destroy();
        run();
        Podcast24211_PlaylistManager.setLoadedPlaylist(null);
        list = open().get();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        long loaded = sent.stream().filter(i -> i.getAction().endsWith("PLAYLIST_LOADED")).count();
        long expanded = sent.stream().filter(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")).count();
        assertEquals(1, loaded);
        assertEquals(2, expanded);
    }

    @Test
    public void rowTapOpensTheEpisodeScreenWithItsTextsAndKeepsItAcrossRecreation() throws Exception {
        Podcast24211 list = open().get();
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast24211_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast24211_Episode> controller = Robolectric.buildActivity(Podcast24211_Episode.class, intent).setup();
        run();
        Podcast24211_Episode episode = controller.get();
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("Episode 1 of Morning Notes.", text(episode, R.id.description_text));
        assertEquals("12:05", text(episode, R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Not downloaded", text(episode, R.id.status_text));

        episode = controller.recreate().get();
        run();
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuOffersWhatTheStateAllowsAndDownloadsPlaysPausesStopsAndDeletes() throws Exception {
        Podcast24211 list = open().get();
        assertEquals("[Download and play, Download, Stream, Share]", titles(menu(list, 0)).toString());
        tap(list, 0, "Download");
        waitFor(() -> cache.isCached(EP2));
        String file = cache.getFilePath(EP2);
        assertEquals("[Play, Delete download, Share]", titles(menu(list, 0)).toString());

        tap(list, 0, "Play");
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        assertTrue(titles(menu(list, 0)).toString().startsWith("[Pause, Stop, "));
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
        assertTrue(titles(menu(list, 0)).contains("Rewind"));
        tap(list, 0, "Rewind");
        assertEquals(0, cache.getProgress(EP2));

        tap(list, 0, "Share");
        String shared = sharedText(list);
        assertTrue(shared, shared.startsWith("Listening to Morning Notes, episode 2 ("));
        assertTrue(shared, shared.endsWith(" " + EP2));

        tap(list, 0, "Download and play");
        waitFor(() -> cache.isCached(EP2));
        waitFor(() -> audio.isPlaying() && EP2.equals(audio.getCurrentItem().uri));
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndStopsIt() throws Exception {
        server.blockedPath = "/podcast24211/episode2.wav";
        Podcast24211 list = open().get();
        tap(list, 0, "Download");
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals("[Cancel download, Share]", titles(menu(list, 0)).toString());
        tap(list, 0, "Cancel download");
        server.release.countDown();
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(EP2));
    }

    @Test
    public void playerButtonsPlayPauseNextPreviousStopAndRepeat() throws Exception {
        Podcast24211 list = open().get();
        list.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        list.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        list.findViewById(R.id.next).performClick();
        run();
        assertEquals(EP1, audio.getCurrentItem().uri);
        list.findViewById(R.id.prev).performClick();
        run();
        assertEquals(EP2, audio.getCurrentItem().uri);
        list.findViewById(R.id.stop).performClick();
        run();
        assertTrue(audio.isStopped());
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesRepeatsGoesToTheCurrentTrackStopsAndOpensSettings() throws Exception {
        Podcast24211 list = open().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        assertEquals("Listening to Mivorio", sharedText(list));
        tap(list, 1, "Stream");
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Notes, episode 1 " + EP1, sharedText(list));

        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        for (int i = 0; i < items.length; i++) {
            shadowOf(list).clickMenuItem(items[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
        }

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        shadowOf(list).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsStopsSharesAndOpensSettings() throws Exception {
        Podcast24211_Episode episode = episode(open().get(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertEquals(30000, cache.getProgress(EP2));
        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());

        shadowOf(episode).clickMenuItem(R.id.rewind);
        assertEquals(0, cache.getProgress(EP2));
        assertEquals(0, bar.getProgress());
        shadowOf(episode).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        shadowOf(episode).clickMenuItem(R.id.share);
        String shared = sharedText(episode);
        assertTrue(shared, shared.startsWith("Listening to Morning Notes, episode 2 (") && shared.endsWith(") " + EP2));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenDownloadsWithProgressOffersDeleteOnceDownloadedAndGoesToTheCurrentTrack() throws Exception {
        Podcast24211 list = open().get();
        tap(list, 1, "Stream");
        Podcast24211_Episode episode = episode(list, 0);
        Menu menu = options(episode);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(() -> cache.isCached(EP2));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.scaleBytes(new File(cache.getFilePath(EP2)).length()), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Morning Notes, episode 1", text(episode, R.id.title_text));
    }

    @Test
    public void episodeScreenCancelsADownload() throws Exception {
        server.blockedPath = "/podcast24211/episode2.wav";
        Podcast24211_Episode episode = episode(open().get(), 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(options(episode).findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        run();
        server.release.countDown();
        waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheStatus.CANCELLED);
        assertEquals("Download cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void downloadPlayModeDownloadsFirstThenPlaysTheCachedFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast24211_Episode episode = episode(open().get(), 0);
        episode.findViewById(R.id.play).performClick();
        assertFalse(audio.isPlaying());
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP2));
        waitFor(() -> cache.isCached(EP2));
        waitFor(() -> audio.isPlaying() && audio.isPlayingCachedFile());
    }

    private Podcast24211_Episode episode(Podcast24211 list, int index) throws Exception {
        row(list, index).performClick();
        Podcast24211_Episode episode = Robolectric.buildActivity(Podcast24211_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        run();
        return episode;
    }

    private static Menu options(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }
}
