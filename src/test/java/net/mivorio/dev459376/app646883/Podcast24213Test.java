package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
    static final String P = "net.mivorio.dev459376.app646883.";
    static final String EP2 = "http://127.0.0.1:8724/podcast24213/episode2.wav";
    static final String EP1 = "http://127.0.0.1:8724/podcast24213/episode1.wav";
    final Application app = RuntimeEnvironment.getApplication();
    FeedServer server;
    AudioService audio;
    AudioCacheService cache;
    final List<Intent> cancelled = new ArrayList<>();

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
        for (String uri : new String[] {EP1, EP2})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs every service the screens started, as the system would, until none is left. */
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
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
                audio.onStartCommand(next, 0, 1);
            }
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(next, 0, 1);
            else if (next.getAction() != null && next.getAction().endsWith("CANCEL"))
                cancelled.add(next);
            else {
                Class<?> type = Class.forName(name);
                Service service = (Service) Robolectric.buildService((Class) type, next).create().get();
                Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
                job.setAccessible(true);
                job.invoke(service, next);
            }
        }
        fail("services keep starting");
    }

    /** Home screen, tap "Podcast 24213", the list as the launcher starts it, its playlist run. */
    ActivityController<Podcast24213> openList() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ActivityController<Podcast24213> c = Robolectric.buildActivity(Podcast24213.class,
                shadowOf(home).getNextStartedActivity()).setup();
        run();
        return c;
    }

    static View row(Podcast24213 a, int index) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The titles of the row's context menu, as the framework builds it. */
    List<String> contextMenu(Podcast24213 a, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Picks the entry titled so in the row's context menu and runs what it started. */
    void select(Podcast24213 a, int index, String title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                item = menu.getItem(i);
        assertTrue(a.onContextItemSelected(item));
        run();
    }

    void click(android.app.Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        run();
    }

    /** The options menu as the framework builds and prepares it. */
    static MenuBuilder optionsMenu(android.app.Activity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The list's row tapped: the episode screen it opens through the interstitial. */
    Podcast24213_Episode openEpisode(Podcast24213 a, int index) throws Exception {
        row(a, index).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast24213_Episode.class.getName(), started.getComponent().getClassName());
        Podcast24213_Episode e = Robolectric.buildActivity(Podcast24213_Episode.class, started).setup().get();
        run();
        return e;
    }

    String sharedText(android.app.Activity a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    void download(String uri) throws Exception {
        cache.startDownload(uri, false, false);
        run();
        assertTrue(cache.isCached(uri));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listShowsTheFeedEpisodesAndLoadsTheSavedListOnTheNextStart() throws Exception {
        Podcast24213 a = openList().get();
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Field Recordings, episode 2", text(row(a, 0), R.id.title_text));
        assertEquals("Intro", text(row(a, 2), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Podcast24213_PlaylistManager.readStatus(a));

        Podcast24213_PlaylistManager.setCurrentPlaylist(null);
        server.brokenPath = "/podcast24213/feed.xml";
        Podcast24213 again = openList().get();
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(EP1, audio.getPlaylist().getItem(1).uri);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast24213 a = openList().get();
        shadowOf(a).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        run();
        assertNotSame(audio.getPlaylist(), Podcast24213_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllows() throws Exception {
        Podcast24213 a = openList().get();
        assertEquals(List.of("Download and play", "Download", "Stream", "Share"), contextMenu(a, 0));
        assertEquals(List.of("Play", "Share"), contextMenu(a, 2));
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of("Cancel download", "Share"), contextMenu(a, 0));
        select(a, 1, "Stream");
        assertTrue(audio.isPlaying());
        assertEquals(List.of("Download", "Pause", "Stop", "Rewind", "Share"), contextMenu(a, 1));
        download(EP2);
        assertEquals(List.of("Play", "Delete download", "Share"), contextMenu(a, 0));
    }

    @Test
    public void rowTapOpensTheEpisodeScreen() throws Exception {
        Podcast24213_Episode e = openEpisode(openList().get(), 1);
        assertEquals("Field Recordings, episode 1", text(e.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
        Podcast24213 a = openList().get();
        select(a, 0, "Stream");
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        select(a, 0, "Pause");
        assertTrue(audio.isPaused());
        audio.seekTo(20000);
        select(a, 0, "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        select(a, 0, "Stop");
        assertTrue(audio.isStopped());
        select(a, 1, "Share");
        String shared = sharedText(a);
        assertTrue(shared, shared.startsWith("Listening to Field Recordings, episode 1"));
        assertTrue(shared, shared.endsWith(EP1));
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
        Podcast24213 a = openList().get();
        select(a, 1, "Download");
        assertTrue(cache.isCached(EP1));
        assertTrue(audio.isStopped());
        select(a, 0, "Download and play");
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
        select(a, 1, "Play");
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingCachedFile());
        select(a, 0, "Delete download");
        waitFor(() -> !cache.isCached(EP2));
    }

    @Test
    public void contextMenuCancelsARunningDownload() throws Exception {
        Podcast24213 a = openList().get();
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        select(a, 0, "Cancel download");
        assertEquals(AudioCacheService.ACTION_CANCEL, cancelled.get(0).getAction());
        assertEquals(EP2, cancelled.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void playerButtonsPlayPauseSkipAndStop() throws Exception {
        Podcast24213 a = openList().get();
        a.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        a.findViewById(R.id.next).performClick();
        run();
        assertEquals(1, audio.currentTrackIndex);
        a.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, audio.currentTrackIndex);
        a.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        a.findViewById(R.id.stop).performClick();
        run();
        assertTrue(audio.isStopped());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesStopsRepeatsGoesToTheTrackAndOpensSettings() throws Exception {
        Podcast24213 a = openList().get();
        click(a, R.id.share);
        assertEquals("Listening to " + a.getString(R.string.app_name), sharedText(a));
        assertFalse(optionsMenu(a).findItem(R.id.goto_current_track).isVisible());
        select(a, 1, "Stream");
        click(a, R.id.share);
        assertEquals("Listening to Field Recordings, episode 1 " + EP1, sharedText(a));
        assertTrue(optionsMenu(a).findItem(R.id.goto_current_track).isVisible());
        click(a, R.id.goto_current_track);
        Intent episode = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast24213_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            assertEquals(Playlist.RepeatMode.values()[2 - i], audio.getPlaylist().repeatMode);
        }
        click(a, R.id.stop);
        assertTrue(audio.isStopped());
        click(a, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeShowsItsTextsAndKeepsTheTrackAcrossRecreation() throws Exception {
        Podcast24213 a = openList().get();
        row(a, 0).performClick();
        ActivityController<Podcast24213_Episode> c = Robolectric.buildActivity(Podcast24213_Episode.class,
                shadowOf(a).getNextStartedActivity()).setup();
        run();
        View v = c.get().getWindow().getDecorView();
        assertEquals("Field Recordings, episode 2", text(v, R.id.title_text));
        assertEquals("1 of 3", text(v, R.id.track_text));
        assertEquals("Episode 2 of Field Recordings.", text(v, R.id.description_text));
        assertEquals("1:02:03", text(v, R.id.time_total));
        assertEquals("Not downloaded", text(v, R.id.status_text));
        assertTrue(text(v, R.id.date_text).length() > 0);
        c.recreate();
        run();
        assertEquals("Field Recordings, episode 2", text(c.get().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsAndStops() throws Exception {
        Podcast24213_Episode e = openEpisode(openList().get(), 1);
        e.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
        assertEquals(View.VISIBLE, e.findViewById(R.id.pause).getVisibility());
        android.widget.SeekBar bar = (android.widget.SeekBar) e.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getPosition());
        assertEquals(30000, cache.getProgress(EP1));
        e.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        click(e, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, bar.getProgress());
        click(e, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeDownloadsShowingProgressThenDeletes() throws Exception {
        Podcast24213_Episode e = openEpisode(openList().get(), 0);
        assertTrue(optionsMenu(e).findItem(R.id.download).isVisible());
        assertFalse(optionsMenu(e).findItem(R.id.delete).isVisible());
        final List<String> shown = new ArrayList<>();
        ((TextView) e.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable t) { shown.add(t.toString()); }
        });
        click(e, R.id.download);
        assertTrue(cache.isCached(EP2));
        assertTrue(shown.toString(), shown.contains("Downloading 444 B of 444 B"));
        assertEquals("Downloaded", text(e.getWindow().getDecorView(), R.id.status_text));
        MenuBuilder menu = optionsMenu(e);
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        click(e, R.id.delete);
        waitFor(() -> !cache.isCached(EP2));
        assertEquals("Deleted", text(e.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void episodeCancelsARunningDownload() throws Exception {
        Podcast24213_Episode e = openEpisode(openList().get(), 0);
        cache.setStatus(EP2, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(optionsMenu(e).findItem(R.id.cancel_download).isVisible());
        click(e, R.id.cancel_download);
        assertEquals(EP2, cancelled.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void episodeSharesGoesToTheCurrentTrackAndOpensSettings() throws Exception {
        Podcast24213 a = openList().get();
        select(a, 1, "Stream");
        Podcast24213_Episode e = openEpisode(a, 0);
        click(e, R.id.share);
        String shared = sharedText(e);
        assertTrue(shared, shared.startsWith("Listening to Field Recordings, episode 2 ("));
        assertTrue(shared, shared.endsWith(") " + EP2));
        assertTrue(optionsMenu(e).findItem(R.id.goto_current_track).isVisible());
        click(e, R.id.goto_current_track);
        assertEquals("Field Recordings, episode 1", text(e.getWindow().getDecorView(), R.id.title_text));
        click(e, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playInDownloadModeDownloadsFirstThenPlaysTheFile() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast24213_Episode e = openEpisode(openList().get(), 0);
        e.findViewById(R.id.play).performClick();
        run();
        assertTrue(cache.isCached(EP2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCachedFile());
    }
}
