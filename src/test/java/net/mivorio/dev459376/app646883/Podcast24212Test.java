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
import android.widget.ListView;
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
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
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

    /** The next started service of that class; others started before it are passed over. */
    private Intent next(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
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
}
