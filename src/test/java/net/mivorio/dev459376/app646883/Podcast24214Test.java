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
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The Podcast24214 screens started from the home screen, on the feed FeedServer serves. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24214Test {
    private static final String P = "net.mivorio.dev459376.app646883.";
    private static final String EP1 = "http://127.0.0.1:8724/podcast24214/episode1.wav";
    private static final String EP2 = "http://127.0.0.1:8724/podcast24214/episode2.wav";
    private static final String TRAILER = "http://127.0.0.1:8724/podcast24214/trailer.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Thread downloadThread;
    private boolean downloadInBackground;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast24214_PlaylistManager.setLoadedPlaylist(null);
        // every episode and downloaded file plays for 30 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindTo(AudioService.class, audio, "audio.action.START");
        bindTo(AudioService.class, audio, "audio.action.PLAY");
        bindTo(AudioCacheService.class, cache, "AudioCache.action.START");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (downloadThread != null) downloadThread.join(10000);
    }

    private void bindTo(Class<? extends Service> type, Service service, String action) {
        Intent intent = new Intent(P + action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs what the screens asked the services to do, as the system would, until all is done. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            final Intent next = started;
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, 1);
            } else if (type.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                if (next.getAction() != null) downloader.onStartCommand(next, 0, 2);
                else if (downloadInBackground) (downloadThread = new Thread(() -> handle(downloader, next))).start();
                else handle(downloader, next);
            } else if (!type.equals(SetRingtoneService.class.getName())) {
                try {
                    handle((IntentService) Robolectric.buildService(Class.forName(type).asSubclass(Service.class), next)
                            .create().get(), next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Home screen, tap "Podcast 24214", then the list screen it starts. */
    private ActivityController<Podcast24214> openList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Podcast24214.class.getName(), started.getComponent().getClassName());
        ActivityController<Podcast24214> controller = Robolectric.buildActivity(Podcast24214.class, started).setup();
        pump();
        return controller;
    }

    private static RecyclerView rows(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private static String rowTitle(Activity activity, int index) {
        return ((TextView) rows(activity).getChildAt(index).findViewById(R.id.title_text)).getText().toString();
    }

    /** The context menu a long press on a row builds. */
    private static RoboMenu rowMenu(Podcast24214 activity, int index) {
        RoboMenu menu = new RoboMenu(activity);
        activity.populateContextMenu(contextMenu(menu), index);
        return menu;
    }

    private static ContextMenu contextMenu(RoboMenu menu) {
        return (ContextMenu) Proxy.newProxyInstance(Podcast24214Test.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    try {
                        return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args);
                    } catch (NoSuchMethodException e) {
                        return method.getReturnType() == ContextMenu.class ? proxy : null;
                    }
                });
    }

    private static List<Integer> groups(RoboMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private static MenuItem item(RoboMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        throw new AssertionError("no item in group " + group + ": " + groups(menu));
    }

    private void select(Podcast24214 activity, int index, int group) {
        assertTrue(activity.onContextItemSelected(item(rowMenu(activity, index), group)));
        pump();
    }

    @Test
    public void listShowsTheFeedsEpisodesSavesThemAndLoadsThemOnTheNextStart() {
        Podcast24214 activity = openList().get();
        assertEquals(3, rows(activity).getAdapter().getItemCount());
        assertEquals("Long Reads, episode 2", rowTitle(activity, 0));
        assertEquals("Long Reads, episode 1", rowTitle(activity, 1));
        assertEquals("Trailer", rowTitle(activity, 2));
        assertTrue(app.getFileStreamPath("Podcast24214_playlist.json").exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));

        Podcast24214_PlaylistManager.setLoadedPlaylist(null);
        Podcast24214 again = openList().get();
        sent = shadowOf(app).getBroadcastIntents();
        boolean loaded = false;
        for (Intent intent : sent) loaded |= intent.getAction().endsWith("PLAYLIST_LOADED");
        assertTrue(loaded);
        assertEquals("Long Reads, episode 2", rowTitle(again, 0));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndARowTapOpensTheEpisodeThroughTheInterstitial() {
        Podcast24214 activity = openList().get();
        int expanded = count("PLAYLIST_EXPANDED");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        pump();
        assertEquals(expanded + 1, count("PLAYLIST_EXPANDED"));
        assertEquals(3, rows(activity).getAdapter().getItemCount());

        rows(activity).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast24214_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void rowMenuStreamsThenPausesRewindsAndStops() {
        Podcast24214 activity = openList().get();
        // not cached, nothing playing: download and play, download, stream, share
        assertEquals(List.of(11, 12, 14, 4), groups(rowMenu(activity, 0)));
        select(activity, 0, 14);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        // streaming: download (not download and play), pause, stop, rewind, share
        audio.seekTo(5000);
        assertEquals(List.of(12, 16, 17, 18, 4), groups(rowMenu(activity, 0)));
        select(activity, 0, 18);
        assertTrue(audio.getPosition() < 5000);
        select(activity, 0, 16);
        assertTrue(audio.isPaused());
        select(activity, 0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuDownloadsPlaysTheFileAndDeletesIt() throws Exception {
        Podcast24214 activity = openList().get();
        select(activity, 1, 12);
        assertTrue(cache.isCached(EP1));
        // a downloaded episode is played, deleted or shared
        assertEquals(List.of(15, 19, 4), groups(rowMenu(activity, 1)));
        select(activity, 1, 15);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        select(activity, 1, 17);

        select(activity, 1, 19);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadAndPlayStartsTheEpisodeWhenItIsDownloaded() {
        Podcast24214 activity = openList().get();
        select(activity, 0, 11);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingCachedFile());
    }

    @Test
    public void rowMenuCancelsARunningDownload() throws Exception {
        Podcast24214 activity = openList().get();
        server.blockedPath = "/podcast24214/episode1.wav";
        downloadInBackground = true;
        select(activity, 1, 12);
        assertTrue(server.requested.await(10, java.util.concurrent.TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(EP1));
        assertEquals(List.of(13, 4), groups(rowMenu(activity, 1)));
        select(activity, 1, 13);
        server.release.countDown();
        downloadThread.join(10000);
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void rowMenuSharesTheEpisode() {
        Podcast24214 activity = openList().get();
        select(activity, 2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Trailer " + TRAILER), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesStopsSetsRepeatGoesToTheTrackAndOpensSettings() {
        Podcast24214 activity = openList().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText(activity));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(activity, 1, 14);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()) + " " + EP1, sharedText(activity));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast24214_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }

        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertTrue(audio.isStopped());
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerButtonsPlayMoveOnAndBackPauseStopAndRepeat() {
        Podcast24214 activity = openList().get();
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(activity, R.id.next);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(activity, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    // ---- the episode screen ----

    private ActivityController<Podcast24214_Episode> openEpisode(Podcast24214 list, int index) {
        rows(list).getChildAt(index).performClick();
        ActivityController<Podcast24214_Episode> controller =
                Robolectric.buildActivity(Podcast24214_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        pump();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(CacheItem.CacheStatus status) {
        return status.getLabel(RuntimeEnvironment.getApplication());
    }

    private static RoboMenu optionsMenu(Podcast24214_Episode activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void episodeShowsItsTextsAndKeepsItsTrackAcrossRecreation() {
        ActivityController<Podcast24214_Episode> controller = openEpisode(openList().get(), 0);
        Podcast24214_Episode episode = controller.get();
        assertEquals("Long Reads, episode 2", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Long Reads.", text(episode, R.id.description_text));
        assertEquals("0:45", text(episode, R.id.time_total));

        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        controller.recreate();
        pump();
        assertEquals("Long Reads, episode 2", text(controller.get(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsStopsAndShares() {
        Podcast24214_Episode episode = openEpisode(openList().get(), 0).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertEquals(status(CacheItem.CacheStatus.STREAMING), text(episode, R.id.status_text));

        android.widget.SeekBar bar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        pump();
        assertTrue(audio.getPosition() >= 20000);
        option(episode, R.id.rewind);
        assertTrue(audio.getPosition() < 20000);
        assertEquals(0, bar.getProgress());

        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(status(CacheItem.CacheStatus.PAUSED), text(episode, R.id.status_text));
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());

        option(episode, R.id.share);
        String shared = sharedText(episode);
        assertTrue(shared, shared.startsWith(app.getString(R.string.listening_to, "Long Reads, episode 2 (")));
        assertTrue(shared, shared.endsWith(") " + EP2));
    }

    @Test
    public void episodeGoesToTheTrackTheListPlays() {
        Podcast24214 list = openList().get();
        select(list, 1, 14);
        Podcast24214_Episode episode = openEpisode(list, 0).get();
        RoboMenu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("Long Reads, episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void episodeDownloadsShowingProgressThenOffersDeleteAndDeletes() throws Exception {
        Podcast24214_Episode episode = openEpisode(openList().get(), 1).get();
        RoboMenu menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        pump();
        assertTrue(cache.isCached(EP1));
        assertEquals(status(CacheItem.CacheStatus.DOWNLOADED), text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        menu = optionsMenu(episode);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.delete));
        pump();
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void episodeShowsDownloadProgressAndCancels() throws Exception {
        Podcast24214_Episode episode = openEpisode(openList().get(), 1).get();
        server.blockedPath = "/podcast24214/episode1.wav";
        downloadInBackground = true;
        option(episode, R.id.download);
        assertTrue(server.requested.await(10, java.util.concurrent.TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // the cache's DOWNLOADING broadcast reaches the screen, which now offers cancel
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", EP1)
                .putExtra(P + "extra.PROGRESS_BYTES", 2048L).putExtra(P + "extra.TOTAL_BYTES", 4096L));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ProgressBar bar = (android.widget.ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, bar.getProgress());
        assertEquals(4, bar.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading "));

        option(episode, R.id.cancel_download);
        server.release.countDown();
        downloadThread.join(10000);
        waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheStatus.CANCELLED);
        assertEquals(status(CacheItem.CacheStatus.CANCELLED), text(episode, R.id.status_text));
    }

    @Test
    public void episodePlayStreamsOrDownloadsFirstAsThePlayModeSays() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast24214_Episode episode = openEpisode(openList().get(), 1).get();
        click(episode, R.id.play);
        // downloaded first, then played from the file
        assertTrue(cache.isCached(EP1));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        assertEquals(EP1, audio.getCurrentItem().uri);
    }

    private void option(Podcast24214_Episode episode, int id) {
        assertTrue(episode.onOptionsItemSelected(optionsMenu(episode).findItem(id)));
        pump();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private static String sharedText(Activity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (intent.getAction().endsWith(action)) n++;
        return n;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
