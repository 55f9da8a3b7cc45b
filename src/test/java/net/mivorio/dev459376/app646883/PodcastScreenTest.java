/*
 * Drives one podcast family's list and episode screens end to end under Robolectric; a subclass
 * fixes the home-list position and the two activity classes through the constructor. setUp mounts
 * storage, makes AsyncTask work run inline, gives every media source a 60000 ms length, and binds
 * the real AudioCacheService and AudioService so the screens talk to live instances. After each
 * user action the helpers call run, which takes every started service and hands it to the matching
 * instance or runs its onHandleIntent, so its effects land before the next assertion. Setting
 * server.blockedPath moves a download onto a separate worker thread, which downloading then
 * observes and cancelled ends.
 */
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The harness of the Podcast2421N screen tests: the home screen's entry opens the family's list screen, a row its
 * episode screen, on the feed FeedServer serves; the services the screens start are run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PodcastScreenTest<L extends Activity, E extends Activity> {
    /**
     * Position of the family's row in the home screen's ListView; open clicks this row.
     */
    private final int entry;
    private final Class<L> listType;
    private final Class<E> episodeType;
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The CANCEL requests the screens sent the downloader. */
    protected final List<Intent> cancels = new ArrayList<>();
    /**
     * A fresh FeedServer for each test, built in setUp and stopped in tearDown.
     */
    protected FeedServer server;
    /**
     * Created once per test and bound in setUp; run sends start commands to these same instances,
     * so any state they keep is what the screens see.
     */
    protected AudioCacheService cache;
    protected AudioService audio;
    /**
     * Built lazily by run on the first FileDownloader start and then reused, so a CANCEL reaches
     * the same instance as the download it stops.
     */
    protected FileDownloader downloader;
    /** Runs the download of server.blockedPath, which the server holds back. */
    protected Thread worker;
    /**
     * Set by open; list, row, menu and tap all work on this screen.
     */
    protected ActivityController<L> listScreen;
    protected L list;

    protected PodcastScreenTest(int entry, Class<L> listType, Class<E> episodeType) {
        this.entry = entry;
        this.listType = listType;
        this.episodeType = episodeType;
    }

    @Before
    public void setUp() throws Exception {
        // Screens that check external storage see it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run synchronously on the calling thread, so their results are ready once the
        // looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source the player prepares reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new FeedServer();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        // Binds made with an intent like start receive the cache service's own binder; every other
        // bind is given the audio service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), cache.onBind(start));
        // every other bind is the audio service's
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The worker gets at most 10 s to finish, so a download that is never released cannot hang
        // tearDown.
        if (worker != null) worker.join(10000);
    }

    /** Runs each service the screens started until none is left; broadcasts are delivered between. */
    protected void run() throws Exception {
        // Capped at 100 rounds, so services that keep starting one another fail the test instead
        // of looping forever.
        for (int n = 0; n < 100; n++) {
            // Idling first delivers pending main-looper work and broadcasts, which may start
            // further services.
            idle();
            final Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            // AudioService and AudioCacheService starts go to the instances bound in setUp; any
            // other service class is built fresh for each start and its job is run once.
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) audio.onStartCommand(next, 0, 1);
            else if (name.equals(AudioCacheService.class.getName())) cache.onStartCommand(next, 0, 1);
            else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
                // An intent with an action is treated as a cancel: it is recorded in cancels and
                // passed to onStartCommand on the live downloader. A plain intent is a download
                // job run through onHandleIntent, on the worker thread when the server is holding
                // a path back.
                if (next.getAction() != null) {
                    cancels.add(next);
                    downloader.onStartCommand(next, 0, 2);
                } else if (server.blockedPath != null) (worker = new Thread(() -> handle(downloader, next))).start();
                else handle(downloader, next);
            } else handle(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get(), next);
        }
        // Reached only after 100 rounds in which some service was still started.
        fail("services keep starting");
    }

    /** An IntentService's job, run as its worker thread would run it. */
    private static void handle(Service service, Intent intent) {
        try {
            // onHandleIntent is looked up on the service's own class, so a service that only
            // inherits it fails with NoSuchMethodException; that error and any exception the job
            // throws become an AssertionError.
            Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(service, intent);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    protected static void idle() {
        // Runs the main-looper tasks that are due now; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 2000 times, 10 ms apart (about 20 s), and runs services each round so work
        // that the worker thread triggers gets handled. The final assert fails if the condition
        // never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sets the DEFAULT_PLAY_MODE setting the episode screens play by. */
    protected void playMode(PlayMode mode) {
        // commit writes synchronously, so a screen opened next reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    /** Waits until the server holds back the download of uri, asked for with server.blockedPath set. */
    protected void downloading(String uri) throws Exception {
        // Waits up to 10 s for the server to see the request, then polls until the cache reports
        // DOWNLOADING.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /** Lets the held-back download of uri go once cancelled: its worker stops, it ends cancelled, nothing cached. */
    protected void cancelled(String uri) throws Exception {
        // Called once the cancel has been sent: counting down release lets the held request go on,
        // so the worker can end.
        server.release.countDown();
        worker.join(10000);
        // Handles whatever the worker's end started or broadcast before the status is checked.
        run();
        waitFor(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.isCached(uri));
    }

    /** Home screen, a tap on the family's entry, then the list screen it starts. */
    protected ActivityController<L> open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) home.findViewById(R.id.home_list);
        // performItemClick needs a row view, so the adapter builds one for position entry.
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
        // The list screen is built from the intent the home screen actually started, so it gets
        // exactly the extras the home screen set; started also asserts the class.
        listScreen = Robolectric.buildActivity(listType, started(home, listType)).setup();
        list = listScreen.get();
        // Runs the services the list screen started while it was set up.
        run();
        return listScreen;
    }

    /** A tap on the row: the episode screen it starts (the interstitial stand-in lets it through). */
    protected ActivityController<E> episode(int index) throws Exception {
        row(index).performClick();
        Intent intent = started(list, episodeType);
        // The row's adapter position must arrive as TRACK_INDEX; -1 means the extra is missing.
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        ActivityController<E> episode = Robolectric.buildActivity(episodeType, intent).setup();
        run();
        return episode;
    }

    protected RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // RecyclerView creates holders only during layout, so measuring and laying it out at 480
        // by 2000 on every call makes the visible rows' holders exist before row looks them up.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    protected int rows() {
        return recycler().getAdapter().getItemCount();
    }

    protected View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out within the
        // 2000-pixel height, and this line then throws NullPointerException.
        return recycler().findViewHolderForAdapterPosition(index).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent started(Activity activity, Class<?> type) {
        // Takes the next started activity off the shadow's queue, so each call consumes one start;
        // if nothing was started, the assert line throws on the null intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static String shared(Activity activity) {
        // Consumes the next started activity, which must be an ACTION_SEND share.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    protected long broadcasts(String action) {
        // Matches by suffix, so action can be the tail of a qualified action name; the count
        // covers every broadcast sent since the test began.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    protected void click(Activity activity, int id) throws Exception {
        // performClick returns false when the view has no click listener, so the assert catches a
        // button that is not wired up.
        assertTrue(activity.findViewById(id).performClick());
        run();
    }

    /** The user drags the screen's seek bar to ms. */
    protected static SeekBar seek(Activity screen, int ms) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Only onProgressChanged is called, with fromUser true; tracking start and stop are not,
        // and the bar's own progress is left as it was.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        return bar;
    }

    protected void option(Activity activity, int id) throws Exception {
        // The assert fails when the screen does not handle the item.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        run();
    }

    /** The options menu as the screen builds and prepares it. */
    protected static Menu options(Activity activity) {
        // A standalone MenuBuilder gets the create and prepare calls in the framework's order, so
        // items hidden in onPrepareOptionsMenu show as hidden.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu, as a long press builds it. */
    protected ContextMenuBuilder menu(int index) {
        // Each call builds a fresh menu, so items never carry over between calls.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(index).createContextMenu(menu);
        return menu;
    }

    protected static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Hidden items are skipped, so the list holds only what the user would be offered.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The titles the row's context menu offers. */
    protected List<String> offered(int index) {
        return titles(menu(index));
    }

    /** Selects the visible item of the row's context menu that matches, then runs what it started. */
    protected void tap(int index, Predicate<MenuItem> which) throws Exception {
        Menu menu = menu(index);
        MenuItem item = null;
        // Stops at the first visible match; matching items that are hidden are passed over.
        for (int i = 0; i < menu.size() && item == null; i++)
            if (menu.getItem(i).isVisible() && which.test(menu.getItem(i))) item = menu.getItem(i);
        assertNotNull("not offered", item);
        // The selection goes to the list screen's onContextItemSelected, which must report it as
        // handled.
        assertTrue(list.onContextItemSelected(item));
        run();
    }

    protected void tap(int index, String title) throws Exception {
        // Matches on the exact title text.
        tap(index, item -> item.getTitle().toString().equals(title));
    }
}
