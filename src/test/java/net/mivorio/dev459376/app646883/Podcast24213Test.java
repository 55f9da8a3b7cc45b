package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The Podcast24213 list and episode screens, started from the home screen over FeedServer. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24213Test {
    static final String EP1 = "http://127.0.0.1:8724/podcast24213/episode1.wav";
    static final String EP2 = "http://127.0.0.1:8724/podcast24213/episode2.wav";
    static final String T = "Field Recordings, episode ";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> cancelled = new ArrayList<>();
    FeedServer server;
    AudioService audio;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast24213_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START).setClassName(app, AudioCacheService.class.getName()),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        media(EP1);
        media(EP2);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset); // the bundled intro
        media("asset@" + app.getAssets().openFd("Podcast24213/intro.wav").getStartOffset());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the services the screens started, as the system would, until none is left. */
    void run() throws Exception {
        for (int n = 0; n < 40; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                for (String uri : new String[] {EP1, EP2})
                    if (cache.isCached(uri))
                        media(cache.getFilePath(uri));
                audio.onStartCommand(next, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(next, 0, 1);
            else if (next.getAction() != null && next.getAction().endsWith("CANCEL"))
                cancelled.add(next);
            else { // an IntentService: its job, on this thread
                Method job = Class.forName(name).getDeclaredMethod("onHandleIntent", Intent.class);
                job.setAccessible(true);
                job.invoke(Robolectric.buildService((Class) Class.forName(name), next).create().get(), next);
            }
        }
        fail("services keep starting");
    }

    /** Home screen, tap "Podcast 24213": the list the launcher starts, with its playlist run. */
    Podcast24213 openList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Podcast24213 a = Robolectric.buildActivity(Podcast24213.class, shadowOf(home).getNextStartedActivity()).setup().get();
        run();
        return a;
    }

    /** A row tapped: the episode screen it starts through the interstitial. */
    ActivityController<Podcast24213_Episode> openEpisode(Podcast24213 a, int index) throws Exception {
        row(a, index).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast24213_Episode.class.getName(), started.getComponent().getClassName());
        ActivityController<Podcast24213_Episode> c = Robolectric.buildActivity(Podcast24213_Episode.class, started).setup();
        run();
        return c;
    }

    static View row(Podcast24213 a, int index) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row's context menu as the framework builds it, and its titles. */
    static ContextMenuBuilder contextMenu(Podcast24213 a, int index, List<String> titles) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return menu;
    }

    static List<String> titles(Podcast24213 a, int index) {
        List<String> titles = new ArrayList<>();
        contextMenu(a, index, titles);
        return titles;
    }

    void select(Podcast24213 a, int index, String title) throws Exception {
        List<String> titles = new ArrayList<>();
        assertTrue(a.onContextItemSelected(contextMenu(a, index, titles).getItem(titles.indexOf(title))));
        run();
    }

    void tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        run();
    }

    void click(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        run();
    }

    /** The options menu as the framework builds and prepares it. */
    static MenuBuilder optionsMenu(Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static Intent started(Activity a, String action) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(action, intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName());
        return intent;
    }

    static String shared(Activity a) {
        return started(a, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listShowsTheFeedEpisodesAndLoadsTheSavedListOnTheNextStart() throws Exception {
        Podcast24213 a = openList();
        assertEquals(3, rows(a));
        assertEquals(T + "2", ((TextView) row(a, 0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Intro", ((TextView) row(a, 2).findViewById(R.id.title_text)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Podcast24213_PlaylistManager.readStatus(a));

        Podcast24213_PlaylistManager.setCurrentPlaylist(null);
        server.brokenPath = "/podcast24213/feed.xml";
        assertEquals(3, rows(openList()));
        assertEquals(EP1, audio.getPlaylist().getItem(1).uri);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast24213 a = openList();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        run();
        assertNotSame(audio.getPlaylist(), Podcast24213_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, rows(a));
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllows() throws Exception {
        Podcast24213 a = openList();
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), titles(a, 0));
        assertEquals(List.of("Play", "Share"), titles(a, 2));
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("Cancel download", "Share"), titles(a, 0));
        select(a, 1, "Stream");
        assertEquals(List.of("Download", "Pause", "Stop", "Rewind", "Share"), titles(a, 1));
        cache.startDownload(EP2, false, false);
        run();
        assertEquals(List.of("Play", "Delete download", "Share"), titles(a, 0));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        Podcast24213 a = openList();
        select(a, 0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        select(a, 0, "Pause");
        assertTrue(audio.isPaused());
        audio.seekTo(20000);
        select(a, 0, "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        select(a, 0, "Stop");
        assertTrue(audio.isStopped());
        select(a, 1, "Share");
        String text = shared(a);
        assertTrue(text, text.startsWith("Listening to " + T + "1") && text.endsWith(EP1));
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
        Podcast24213 a = openList();
        select(a, 1, "Download");
        assertTrue(cache.isCached(EP1) && audio.isStopped());
        select(a, 0, "Download and play");
        assertTrue(cache.isCached(EP2) && audio.isPlayingCachedFile());
        select(a, 1, "Play");
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        select(a, 0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
        select(a, 2, "Play");
        assertEquals("intro.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void cancelDownloadFromTheListAndFromTheEpisodeScreen() throws Exception {
        Podcast24213 a = openList();
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        select(a, 0, "Cancel download");
        Podcast24213_Episode e = openEpisode(a, 0).get();
        assertTrue(optionsMenu(e).findItem(R.id.cancel_download).isVisible());
        click(e, R.id.cancel_download);
        assertEquals(2, cancelled.size());
        for (Intent cancel : cancelled)
            assertEquals(EP2, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void playerButtonsPlaySkipPauseStopAndRepeat() throws Exception {
        Podcast24213 a = openList();
        tap(a, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        tap(a, R.id.next);
        assertEquals(1, audio.currentTrackIndex);
        tap(a, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        tap(a, R.id.pause);
        assertTrue(audio.isPaused());
        tap(a, R.id.stop);
        assertTrue(audio.isStopped());
        tap(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackRepeatsStopsAndOpensSettings() throws Exception {
        Podcast24213 a = openList();
        click(a, R.id.share);
        assertEquals("Listening to " + a.getString(R.string.app_name), shared(a));
        assertFalse(optionsMenu(a).findItem(R.id.goto_current_track).isVisible());
        select(a, 1, "Stream");
        click(a, R.id.share);
        assertEquals("Listening to " + T + "1 " + EP1, shared(a));
        assertTrue(optionsMenu(a).findItem(R.id.goto_current_track).isVisible());
        click(a, R.id.goto_current_track);
        assertEquals(1, started(a, Podcast24213_Episode.class.getName()).getIntExtra("TRACK_INDEX", -1));
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            assertEquals(Playlist.RepeatMode.values()[2 - i], audio.getPlaylist().repeatMode);
        }
        click(a, R.id.stop);
        assertTrue(audio.isStopped());
        click(a, R.id.preferences);
        started(a, PodcastPreferences.class.getName());
    }

    @Test
    public void episodeShowsItsTextsAndKeepsTheTrackAcrossRecreation() throws Exception {
        ActivityController<Podcast24213_Episode> c = openEpisode(openList(), 0);
        Podcast24213_Episode e = c.get();
        assertEquals(T + "2", text(e, R.id.title_text));
        assertEquals("1 of 3", text(e, R.id.track_text));
        assertEquals("Episode 2 of Field Recordings.", text(e, R.id.description_text));
        assertEquals("1:02:03", text(e, R.id.time_total));
        assertEquals("Not downloaded", text(e, R.id.status_text));
        assertFalse(text(e, R.id.date_text).isEmpty());
        c.recreate();
        run();
        assertEquals(T + "2", text(c.get(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast24213_Episode e = openEpisode(openList(), 1).get();
        tap(e, R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, e.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) e.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getPosition());
        assertEquals(30000, cache.getProgress(EP1));
        tap(e, R.id.pause);
        assertTrue(audio.isPaused());
        click(e, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());
        click(e, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeDownloadsShowingProgressThenDeletes() throws Exception {
        Podcast24213_Episode e = openEpisode(openList(), 0).get();
        assertFalse(optionsMenu(e).findItem(R.id.delete).isVisible());
        final List<String> shown = new ArrayList<>();
        ((TextView) e.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable t) { shown.add(t.toString()); }
        });
        assertTrue(optionsMenu(e).findItem(R.id.download).isVisible());
        click(e, R.id.download);
        assertTrue(cache.isCached(EP2));
        assertTrue(shown.toString(), shown.contains("Downloading 444 B of 444 B"));
        assertEquals("Downloaded", text(e, R.id.status_text));
        assertFalse(optionsMenu(e).findItem(R.id.download).isVisible());
        assertTrue(optionsMenu(e).findItem(R.id.delete).isVisible());
        click(e, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(e, R.id.status_text));
    }

    @Test
    public void episodeSharesGoesToTheCurrentTrackAndOpensSettings() throws Exception {
        Podcast24213 a = openList();
        select(a, 1, "Stream");
        Podcast24213_Episode e = openEpisode(a, 0).get();
        click(e, R.id.share);
        String text = shared(e);
        assertTrue(text, text.startsWith("Listening to " + T + "2 (") && text.endsWith(") " + EP2));
        assertTrue(optionsMenu(e).findItem(R.id.goto_current_track).isVisible());
        click(e, R.id.goto_current_track);
        assertEquals(T + "1", text(e, R.id.title_text));
        click(e, R.id.preferences);
        started(e, PodcastPreferences.class.getName());
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast24213_Episode e = openEpisode(openList(), 0).get();
        tap(e, R.id.play);
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    }
}
