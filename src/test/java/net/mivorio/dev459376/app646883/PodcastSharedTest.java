/*
 * Tests pieces the podcast screens share, each used directly without the screen harness: the
 * episode adapter, layouts and menus, DateParser, TimeFormatter and Loader. ClickActivity is a
 * bare host that records the ids of views whose clicks reach it, which lets the button test check
 * that the player layout's wiring reaches the activity. The Loader test starts a local HTTP server
 * that answers only /7.html, then gives Loader a stream address on that server and reads the
 * metadata or error fields it ends with.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastSharedTest {

    /**
     * Records each click it receives by view id, in order.
     */
    public static class ClickActivity extends AppCompatActivity implements View.OnClickListener {
        final List<Integer> clicked = new ArrayList<>();
        @Override public void onClick(View v) { clicked.add(v.getId()); }
    }

    /**
     * Builds a remote AudioItem with a fixed feed date. Duration is in seconds, as the row for
     * 5400 shows 1:30:00.
     */
    private static AudioItem item(String uri, String title, int duration) {
        AudioItem item = new AudioItem(uri, title, "", AudioItem.Type.REMOTE);
        item.duration = duration;
        item.date = "Tue, 15 Dec 2026 10:00:00 +0000";
        return item;
    }

    @Test
    public void adapterRowsShowTheEpisodeAndReportThePlaylistIndex() {
        ClickActivity activity = Robolectric.buildActivity(ClickActivity.class).setup().get();
        // Three items of 60 s, 5400 s and 0 s; only "b" is marked as downloaded in the cache map.
        Playlist playlist = new Playlist(Arrays.asList(item("a", "One", 60), item("b", "Two", 5400), item("c", "Three", 0)));
        AudioCacheMap cache = new AudioCacheMap();
        cache.setStatus("b", CacheItem.CacheStatus.DOWNLOADED);
        final List<String> calls = new ArrayList<>();
        // The click and menu callbacks receive the playlist index; logging them checks both the
        // order and the index of the calls.
        EpisodeAdapter adapter = new EpisodeAdapter(activity, index -> calls.add("click " + index),
                (menu, index) -> calls.add("menu " + index), playlist, cache, R.layout.podcast_list_row_podcast24213);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Laying out at 480 by 2000 binds all three rows, so getChildAt(1) is the second item.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        View row = list.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        // 5400 seconds is 90 minutes, shown with an hour field as 1:30:00.
        assertEquals("1:30:00", ((TextView) row.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.cache_status_downloaded),
                ((TextView) row.findViewById(R.id.status_text)).getText().toString());
        // A zero duration hides the total-time view.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.time_total).getVisibility());

        row.performClick();
        // Every call on this proxy returns null; the test checks only which index the menu
        // callback receives.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> null);
        // Row 2's listener is invoked with row 1's view, and the logged index is 2, so the index
        // comes from the row that owns the listener, not from the view argument.
        shadowOf(list.getChildAt(2)).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        assertEquals(Arrays.asList("click 1", "menu 2"), calls);
    }

    @Test
    public void layoutsAndMenusInflateAndPlayerButtonsReachTheScreen() {
        ClickActivity activity = Robolectric.buildActivity(ClickActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each layout must inflate under Robolectric's resources without throwing.
        for (int layout : new int[]{R.layout.audio_episode_main, R.layout.audio_track_info,
                R.layout.podcast_list_row_podcast24211, R.layout.podcast_list_row_podcast24212,
                R.layout.podcast_list_row_podcast24213, R.layout.podcast_list_row_podcast24214,
                R.layout.podcast_list_row_podcast24215}) {
            assertNotNull(inflater.inflate(layout, null));
        }
        // Both menus are inflated into one PopupMenu's menu, so an item from each can be looked up
        // in the same place.
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        activity.getMenuInflater().inflate(R.menu.podcast_list_options_menu, popup.getMenu());
        activity.getMenuInflater().inflate(R.menu.podcast_episode_options_menu, popup.getMenu());
        assertNotNull(popup.getMenu().findItem(R.id.repeat_mode_all));
        assertNotNull(popup.getMenu().findItem(R.id.cancel_download));

        activity.setContentView(R.layout.audio_main);
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttons) {
            activity.findViewById(id).performClick();
        }
        // One record per button means no click was lost or doubled, and the last record must be
        // the last button clicked.
        assertEquals(buttons.length, activity.clicked.size());
        assertEquals(R.id.indicator_repeat, (int) activity.clicked.get(buttons.length - 1));
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsOtherText() {
        long tenUtc = 1797328800000L; // 2026-12-15T10:00:00Z
        // Every form names the same instant: RFC 822 style with a numeric offset, a zone name, no
        // weekday or no seconds, and ISO 8601 with an offset, a fraction and surrounding blanks.
        for (String text : new String[]{"Tue, 15 Dec 2026 10:00:00 +0000", "Tue, 15 Dec 2026 10:00:00 GMT",
                "15 Dec 2026 05:00:00 -0500", "Tue, 15 Dec 2026 11:00 +0100", "2026-12-15T10:00:00Z",
                "2026-12-15T11:00:00+01:00", " 2026-12-15T10:00:00.000Z "}) {
            Date date = DateParser.parse(text);
            assertNotNull(text, date);
            assertEquals(text, tenUtc, date.getTime());
        }
        // A date with no time still parses; its exact instant is not checked.
        assertNotNull(DateParser.parse("2026-12-15"));
        // Unreadable, empty and null input all return null instead of throwing.
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void timeFormatterForms() {
        // Zero and negative millisecond values both format as 0:00.
        assertEquals("0:00", TimeFormatter.formatTime(0));
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        // 65999 ms truncates to 65 s, which is 1:05; 3725000 ms is 3725 s, which gains an hour
        // field as 1:02:05.
        assertEquals("1:05", TimeFormatter.formatTime(65999));
        assertEquals("1:02:05", TimeFormatter.formatTime(3725000));
        // formatDuration takes seconds: 90 gives 1:30.
        assertEquals("1:30", TimeFormatter.formatDuration(90));
        // Here scaleBytes divides by 1024: 5368709120 becomes 5242880.
        assertEquals(5 * 1024 * 1024, TimeFormatter.scaleBytes(5L * 1024 * 1024 * 1024));
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The format's two arguments are the system's file-size texts for the current and total
        // bytes, so the expected string is built with Formatter instead of being written out.
        String text = TimeFormatter.formatProgress(context, 1000, 2000000, "%1$s of %2$s");
        String kB = android.text.format.Formatter.formatFileSize(context, 1000);
        assertEquals(kB + " of " + android.text.format.Formatter.formatFileSize(context, 2000000), text);
        assertEquals("Downloading " + kB, TimeFormatter.formatBytes(context, 1000, "Downloading %1$s"));
    }

    /**
     * Runs a new Loader against the server's stream address and waits for its background work. It
     * then idles the main looper so a result callback posted there has run. The loader is handed
     * back in loader[0] so the test can read its error fields.
     */
    private static TrackMetadata load(String reply, Loader[] loader) throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final TrackMetadata[] result = new TrackMetadata[1];
            loader[0] = new Loader(metadata -> result[0] = metadata);
            // get blocks until the loader's background work ends.
            loader[0].execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3").get();
            shadowOf(Looper.getMainLooper()).idle();
            return result[0];
        } finally {
            // stop(0) shuts the server down at once, even when loading failed.
            server.stop(0);
        }
    }

    @Test
    public void loaderReadsTheStatusPageAndRejectsOtherReplies() throws Exception {
        Loader[] loader = new Loader[1];
        // The comma-separated fields map in order to current listeners, status, peak, max, unique
        // and bitrate; the rest of the text, commas included, becomes the title.
        TrackMetadata metadata = load("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>", loader);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getStreamTitle());

        // A page without the fields yields the shared empty metadata with errorCode -3. A body
        // that is just an ICY 404 line yields errorCode -1 and keeps that text in errorContent.
        assertSame(TrackMetadata.empty(), load("<html><body>Not found</body></html>", loader));
        assertEquals(-3, loader[0].errorCode);
        assertSame(TrackMetadata.empty(), load("ICY 404 Resource Not Found", loader));
        assertEquals(-1, loader[0].errorCode);
        assertEquals("ICY 404 Resource Not Found", loader[0].errorContent);
    }
}
