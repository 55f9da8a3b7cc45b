package net.mivorio.dev459376.app646883;

import static net.mivorio.dev459376.app646883.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import android.support.v7.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** The Podcast24214 screens started from the home screen, on the feed FeedServer serves. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24214Test {
    private static final String P = "net.mivorio.dev459376.app646883.", SERVER = "http://127.0.0.1:8724/podcast24214/";
    private static final String EP1 = SERVER + "episode1.wav", EP2 = SERVER + "episode2.wav";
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(audio, "audio.action.START");
        bind(audio, "audio.action.PLAY");
        bind(cache, "AudioCache.action.START");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (downloadThread != null) downloadThread.join(10000);
    }

    private void bind(Service service, String action) {
        Intent intent = new Intent(P + action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs what the screens asked the services to do, as the system would, until all is done. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            final Intent next = started;
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) audio.onStartCommand(next, 0, 1);
            else if (type.equals(AudioCacheService.class.getName())) cache.onStartCommand(next, 0, 1);
            else if (type.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                if (next.getAction() != null) downloader.onStartCommand(next, 0, 2); // cancel
                else if (downloadInBackground) (downloadThread = new Thread(() -> handle(downloader, next))).start();
                else handle(downloader, next);
            } else try {
                handle((IntentService) Robolectric.buildService(Class.forName(type).asSubclass(Service.class), next).create().get(), next);
            } catch (ClassNotFoundException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(service, intent);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Home screen, tap "Podcast 24214", then the list screen it starts. */
    private Podcast24214 openList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Podcast24214 activity = Robolectric.buildActivity(Podcast24214.class, shadowOf(home).getNextStartedActivity()).setup().get();
        pump();
        return activity;
    }

    private static View row(Activity activity, int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 1600);
        return recycler.getChildAt(index);
    }

    /** The context menu a long press on a row builds, as the group ids of its items. */
    private static RoboMenu rowMenu(Podcast24214 activity, int index) {
        RoboMenu menu = new RoboMenu(activity);
        activity.populateContextMenu((ContextMenu) Proxy.newProxyInstance(Podcast24214Test.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    try { return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args); }
                    catch (NoSuchMethodException e) { return null; } // header title
                }), index);
        return menu;
    }

    private static List<Integer> groups(RoboMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void select(Podcast24214 activity, int index, int group) {
        RoboMenu menu = rowMenu(activity, index);
        assertTrue(activity.onContextItemSelected(menu.getItem(groups(menu).indexOf(group))));
        pump();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void option(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() + intent.getIntExtra("TRACK_INDEX", -1)
                : intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (intent.getAction().endsWith(action)) n++;
        return n;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listShowsTheFeedsEpisodesSavedLoadedAgainRefreshedAndOpensOneOnTap() {
        Podcast24214 activity = openList();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Long Reads, episode 2", ((TextView) row(activity, 0).findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, count("PLAYLIST_SAVED"));
        Podcast24214_PlaylistManager.setLoadedPlaylist(null);
        Podcast24214 again = openList();
        assertEquals(1, count("PLAYLIST_LOADED"));
        assertEquals("Trailer", ((TextView) row(again, 2).findViewById(R.id.title_text)).getText().toString());

        option(again, R.id.refresh);
        assertEquals(2, count("PLAYLIST_EXPANDED"));
        row(again, 1).performClick();
        assertEquals(Podcast24214_Episode.class.getName() + 1, started(again));
    }

    @Test
    public void rowMenuStreamsThenPausesRewindsAndStops() {
        Podcast24214 activity = openList();
        assertEquals(List.of(11, 12, 14, 4), groups(rowMenu(activity, 0)));
        select(activity, 0, 14);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        audio.seekTo(5000);
        // while streaming: download (not download and play), pause, stop, rewind, share
        assertEquals(List.of(12, 16, 17, 18, 4), groups(rowMenu(activity, 0)));
        select(activity, 0, 18);
        assertTrue(audio.getPosition() < 5000);
        select(activity, 0, 16);
        assertTrue(audio.isPaused());
        select(activity, 0, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuDownloadsPlaysSharesDeletesAndDownloadsToPlay() throws Exception {
        Podcast24214 activity = openList();
        select(activity, 1, 12);
        assertTrue(cache.isCached(EP1));
        assertEquals(List.of(15, 19, 4), groups(rowMenu(activity, 1)));
        select(activity, 1, 15);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        select(activity, 2, 4);
        assertEquals(app.getString(R.string.listening_to, "Trailer " + SERVER + "trailer.wav"), started(activity));
        select(activity, 1, 17);
        select(activity, 1, 19);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        select(activity, 0, 11); // download and play
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(EP2, audio.getCurrentItem().uri);
    }

    @Test
    public void rowMenuCancelsARunningDownload() throws Exception {
        Podcast24214 activity = openList();
        server.blockedPath = "/podcast24214/episode1.wav";
        downloadInBackground = true;
        select(activity, 1, 12);
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(13, 4), groups(rowMenu(activity, 1)));
        select(activity, 1, 13);
        server.release.countDown();
        downloadThread.join(10000);
        waitFor(() -> cache.getStatus(EP1) == CANCELLED);
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void optionsMenuSharesStopsSetsRepeatGoesToTheTrackAndOpensSettings() {
        Podcast24214 activity = openList();
        option(activity, R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), started(activity));
        option(activity, R.id.goto_current_track);
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(activity, 1, 14);
        option(activity, R.id.share);
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()) + " " + EP1, started(activity));
        option(activity, R.id.goto_current_track);
        assertEquals(Podcast24214_Episode.class.getName() + 1, started(activity));
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            option(activity, items[i]);
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[2 - i];
            assertEquals(mode, audio.getPlaylist().repeatMode);
            assertEquals(mode.name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        option(activity, R.id.stop);
        assertTrue(audio.isStopped());
        option(activity, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName() + -1, started(activity));
    }

    @Test
    public void playerButtonsPlayMoveOnAndBackPauseStopAndRepeat() {
        Podcast24214 activity = openList();
        click(activity, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(activity, R.id.next);
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(activity, R.id.prev);
        assertEquals(EP2, audio.getCurrentItem().uri);
        click(activity, R.id.pause);
        assertTrue(audio.isPaused());
        click(activity, R.id.stop);
        assertTrue(audio.isStopped());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoActionShowsTheEpisodesTitleAndDescriptionInTheDialog() throws Exception {
        Podcast24214 activity = openList();
        org.robolectric.fakes.RoboMenuItem info = new org.robolectric.fakes.RoboMenuItem(0);
        info.setGroupId(6); // handled by the screen, though the row menu does not offer it
        activity.onContextItemSelected(info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Long Reads, episode 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Episode 2 of Long Reads.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    // ---- the episode screen ----

    private ActivityController<Podcast24214_Episode> openEpisode(Podcast24214 list, int index) {
        row(list, index).performClick();
        ActivityController<Podcast24214_Episode> controller =
                Robolectric.buildActivity(Podcast24214_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        pump();
        return controller;
    }

    private static Menu optionsMenu(Podcast24214_Episode activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void episodeShowsItsTextsGoesToTheListsTrackAndKeepsItsTrackOnRecreation() {
        Podcast24214 list = openList();
        select(list, 1, 14);
        ActivityController<Podcast24214_Episode> controller = openEpisode(list, 0);
        Podcast24214_Episode episode = controller.get();
        assertEquals("Long Reads, episode 2", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        assertEquals("Episode 2 of Long Reads.", text(episode, R.id.description_text));
        assertEquals("0:45", text(episode, R.id.time_total));
        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName() + -1, started(episode));

        assertTrue(optionsMenu(episode).findItem(R.id.goto_current_track).isVisible());
        option(episode, R.id.goto_current_track);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        controller.recreate();
        pump();
        assertEquals("Long Reads, episode 1", text(controller.get(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsStopsAndShares() {
        Podcast24214_Episode episode = openEpisode(openList(), 0).get();
        click(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertEquals(STREAMING.getLabel(app), text(episode, R.id.status_text));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        pump();
        assertTrue(audio.getPosition() >= 20000);
        option(episode, R.id.rewind);
        assertTrue(audio.getPosition() < 20000);
        assertEquals(0, bar.getProgress());
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(PAUSED.getLabel(app), text(episode, R.id.status_text));
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
        option(episode, R.id.share);
        String shared = started(episode);
        assertTrue(shared, shared.startsWith(app.getString(R.string.listening_to, "Long Reads, episode 2 (")));
        assertTrue(shared, shared.endsWith(") " + EP2));
    }

    @Test
    public void episodeDownloadsThenOffersDeleteAndDeletes() throws Exception {
        Podcast24214_Episode episode = openEpisode(openList(), 1).get();
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
        assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());
        option(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        assertEquals(DOWNLOADED.getLabel(app), text(episode, R.id.status_text));
        assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());
        assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());
        option(episode, R.id.delete);
        waitFor(() -> !cache.isCached(EP1));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void episodeShowsDownloadProgressAndCancels() throws Exception {
        Podcast24214_Episode episode = openEpisode(openList(), 1).get();
        server.blockedPath = "/podcast24214/episode1.wav";
        downloadInBackground = true;
        option(episode, R.id.download);
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", EP1)
                .putExtra(P + "extra.PROGRESS_BYTES", 2048L).putExtra(P + "extra.TOTAL_BYTES", 4096L));
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, bar.getProgress());
        assertEquals(4, bar.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading "));
        option(episode, R.id.cancel_download);
        server.release.countDown();
        downloadThread.join(10000);
        waitFor(() -> cache.getStatus(EP1) == CANCELLED);
        assertEquals(CANCELLED.getLabel(app), text(episode, R.id.status_text));
    }

    @Test
    public void episodePlayDownloadsFirstInDownloadMode() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        click(openEpisode(openList(), 1).get(), R.id.play);
        assertTrue(cache.isCached(EP1));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals(EP1, audio.getCurrentItem().uri);
    }
}
