package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Podcast24212's list and episode screens, opened from the home screen over the local podcast server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24212Test {
    private static final String EP2 = "http://127.0.0.1:8724/podcast24212/episode2.wav"; // first row
    private static final String EP1 = "http://127.0.0.1:8724/podcast24212/episode1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private FeedServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast24212> controller;
    private ActivityController<Podcast24212_Episode> episodeController;
    private Podcast24212 list;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast24212_PlaylistManager.setPlaylist(null);
        // the screens bind these two instances
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent cacheStart = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent().putExtra("net.mivorio.dev459376.app646883.extra.PLAYER_TYPE", 2)));
        for (String uri : new String[] {EP1, EP2}) media(uri);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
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
        Object service = Robolectric.buildService(Podcast24212_PlaylistManager.class, job).create().get();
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

    private ServiceController<FileDownloader> download() {
        return Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
    }

    /** Runs the download the cache service asked for to its end; the cached file is then playable. */
    private void downloaded(String uri) throws InterruptedException {
        download();
        waitFor(() -> cache.isCached(uri));
        media(cache.getFilePath(uri));
    }

    /** Runs the download asked for with the server holding it, cancels it once under way, lets it end. */
    private void cancelled(String uri, Runnable cancel) throws Exception {
        server.blockedPath = uri.substring(uri.indexOf("/podcast24212/"));
        ServiceController<FileDownloader> downloader = download();
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
        cancel.run();
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        server.release.countDown();
        // cancelled on the request and again when the worker stops
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AudioCacheService.DL_CANCELLED.equals(i.getAction())).count() == 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri));
    }

    /** Home screen, tap "Podcast 24212"; the list loads its playlist, or expands the feed when none is saved. */
    private void open(boolean saved) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, 1);
        controller = Robolectric.buildActivity(Podcast24212.class, shadowOf(home).getNextStartedActivity()).setup();
        list = controller.get();
        idle();
        runManager();
        if (!saved) runManager();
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

    private static String text(Object view, int id) {
        View v = view instanceof Activity ? ((Activity) view).getWindow().getDecorView() : (View) view;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder rowMenu(int index) {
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

    private void choose(int index, String title) {
        Menu menu = rowMenu(index);
        int at = titles(menu).indexOf(title);
        assertTrue(title + " not offered", at >= 0);
        list.onContextItemSelected(menu.getItem(at));
        idle();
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

    private static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String shared(Activity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the row (the interstitial stand-in lets it through); the list stops as the episode screen comes up. */
    private Podcast24212_Episode episode(int index) {
        row(index).performClick();
        Intent intent = started(list, Podcast24212_Episode.class);
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        if (episodeController == null) controller.pause().stop();
        episodeController = Robolectric.buildActivity(Podcast24212_Episode.class, intent).setup();
        idle();
        return episodeController.get();
    }

    @Test
    public void listShowsTheFeedAndLoadsTheSavedListOnTheNextStart() throws Exception {
        open(false);
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals("Workshop Talk, episode 2", text(row(0), R.id.title_text));
        assertEquals("Workshop Talk, episode 1", text(row(1), R.id.title_text));
        assertEquals("1:02:03", text(row(0), R.id.time_total));
        controller.pause().stop().destroy();
        runManager(); // saved on stop

        Podcast24212_PlaylistManager.setPlaylist(null);
        open(true);
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals(EP1, ((EpisodeAdapter) recycler().getAdapter()).getItem(1).uri);
    }

    @Test
    public void rowContextMenuOffersItemsByStateAndDoesThem() throws Exception {
        open(false);
        assertEquals(Arrays.asList("Download and play", "Download",
                "Stream", "Share"), titles(rowMenu(0)));
        choose(0, "Share");
        assertTrue(shared(list).endsWith(" " + EP2));

        // a saved position offers rewind, which clears it
        cache.setStatusAndProgress(EP1, 5000, CacheItem.CacheStatus.STOPPED);
        choose(1, "Rewind");
        assertEquals(0, cache.getProgress(EP1));

        choose(0, "Stream");
        play();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertTrue(titles(rowMenu(0)).containsAll(Arrays.asList("Pause", "Stop")));
        choose(0, "Pause");
        play();
        assertTrue(audio.isPaused());
        choose(0, "Stop");
        play();
        assertTrue(audio.isStopped());

        // downloaded: play and delete instead of download and stream
        choose(0, "Download");
        downloaded(EP2);
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), titles(rowMenu(0)));
        choose(0, "Play");
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        choose(0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAndCancelStopsADownload() throws Exception {
        open(false);
        choose(0, "Download and play");
        downloaded(EP2);
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());

        choose(1, "Download");
        cancelled(EP1, () -> choose(1, "Cancel download"));
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void playerButtonsAndOptionsMenuDriveTheService() throws Exception {
        open(false);
        option(list, R.id.share);
        assertEquals("Listening to Mivorio", shared(list));
        assertFalse(optionsMenu(list).findItem(R.id.goto_current_track).isVisible());

        list.findViewById(R.id.play).performClick();
        play();
        assertTrue(audio.isPlaying());
        list.findViewById(R.id.pause).performClick();
        play();
        assertTrue(audio.isPaused());
        list.findViewById(R.id.next).performClick();
        play();
        assertEquals(1, audio.currentTrackIndex);
        list.findViewById(R.id.prev).performClick();
        play();
        assertEquals(0, audio.currentTrackIndex);
        option(list, R.id.share);
        assertTrue(shared(list).endsWith(" " + EP2));
        option(list, R.id.goto_current_track);
        assertEquals(0, started(list, Podcast24212_Episode.class).getIntExtra("TRACK_INDEX", -1));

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
        started(list, PodcastPreferences.class);
        option(list, R.id.refresh);
        runManager();
        assertEquals(2, recycler().getAdapter().getItemCount());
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
        assertEquals("Not downloaded", text(screen, R.id.status_text));
        // a long press on the player buttons opens the episode's menu
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.play).createContextMenu(menu);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), titles(menu));
        screen.onContextItemSelected(menu.getItem(2));
        play();
        assertTrue(audio.isStreaming() && audio.currentTrackIndex == 1);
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
        String text = shared(screen);
        assertTrue(text, text.startsWith("Listening to Workshop Talk, episode 2 (") && text.endsWith(") " + EP2));
        option(screen, R.id.preferences);
        started(screen, PodcastPreferences.class);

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
        // the screen listens for the cache service's DOWNLOADING and LOADED news
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioCacheService.DOWNLOADING)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioCacheService.LOADED)).isEmpty());
        option(screen, R.id.download);
        downloaded(EP2);
        ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
        assertEquals(TimeFormatter.scaleBytes(444), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", text(screen, R.id.status_text));
        Menu menu = optionsMenu(screen);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        option(screen, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(screen, R.id.status_text));

        option(screen, R.id.download);
        cancelled(EP2, () -> option(screen, R.id.cancel_download));
        assertEquals("Download cancelled", text(screen, R.id.status_text));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadModeAndStreamsOtherwise() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(false);
        episode(1).findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(EP1));
        downloaded(EP1);
        play();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(1, audio.currentTrackIndex);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        episode(0).findViewById(R.id.play).performClick();
        play();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(0, audio.currentTrackIndex);
        assertFalse(cache.isCached(EP2));
    }
}
