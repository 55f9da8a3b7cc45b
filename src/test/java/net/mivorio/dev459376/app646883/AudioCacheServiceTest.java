/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server whose paths return a
 * normal body, a 404, an HTML page, or a response that stalls halfway. Each test sends intents
 * straight to onStartCommand. Under Robolectric a startService call is only recorded, so the test
 * then builds and starts the helper service the cache service asked for (downloader, saver or
 * loader) itself. Results come from the service's status queries, files on disk and recorded
 * broadcasts, and waitFor polls while worker threads and the main looper catch up.
 */
package net.mivorio.dev459376.app646883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 50000 zero bytes; the tests check only the length.
     */
    private static final byte[] BODY = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Released once the stalled response has sent its first half, so a test knows the download is
     * under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the second half of the stalled response until a test releases it; tearDown always
     * releases it so handler threads end.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Obtained through the ServiceBinder returned by onBind. This field holds the instance
     * strongly, so the binder's weak reference stays valid.
     */
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads, so the stalled handler does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 404 whose content type looks like audio; page.mp3 instead answers 200 with
            // text/html.
            if (path.equals("/missing.mp3")) {
                send(exchange, 404, "audio/mpeg", new byte[1]);
            } else if (path.equals("/page.mp3")) {
                send(exchange, 200, "text/html", "<html></html>".getBytes());
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The header announces twice the body length but only half is sent before the
                // wait, so the client keeps reading and the download stays active.
                exchange.sendResponseHeaders(200, BODY.length * 2);
                OutputStream out = exchange.getResponseBody();
                out.write(BODY);
                out.flush();
                slowRequested.countDown();
                try {
                    // The wait gives up after 10 s and the second half is then sent anyway; a
                    // write failure means the client has closed the connection.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(BODY);
                } catch (Exception e) {
                    // the client went away
                }
                exchange.close();
            } else {
                send(exchange, 200, "audio/mpeg", BODY);
            }
        });
        server.start();
        // bound as the screens bind it
        service = (AudioCacheService) ((ServiceBinder) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a stalled handler return.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), and runs pending main-looper work each
     * round so posted status updates and broadcasts are delivered; it fails if the condition still
     * does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void send(String action, String extra, String value) {
        // Calls the service directly with start id 1, without going through the system's start
        // path.
        service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
    }

    // starts the service the cache service asked for, as the system would
    private <T extends android.app.Service> ServiceController<T> startNext(Class<T> type) {
        // Takes the next recorded start request, checks that it targets the expected class, and
        // builds that service with the intent and one start command.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    private CacheItem.CacheStatus download(String uri) throws InterruptedException {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        startNext(FileDownloader.class);
        // Done once the status has left both QUEUED and DOWNLOADING, whatever it ended as.
        waitFor(() -> service.getStatus(uri) != CacheItem.CacheStatus.QUEUED
                && service.getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING);
        return service.getStatus(uri);
    }

    private String lastBroadcastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Later matches overwrite earlier ones, so the newest broadcast wins; the result is
            // null if none matched.
            if (action.equals(intent.getAction())) value = intent.getStringExtra(extra);
        }
        return value;
    }

    @Test
    public void downloadEndsDownloadedAndDeleteRemovesTheFile() throws Exception {
        String uri = url("episode.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, download(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals(BODY.length, file.length());
        Intent progress = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps the last progress broadcast, which should report the finished size.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) progress = intent;
        }
        // the episode screens read PROGRESS_BYTES as bytes done and TOTAL_BYTES as the file's size
        assertEquals(BODY.length, progress.getLongExtra("net.mivorio.dev459376.app646883.extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra("net.mivorio.dev459376.app646883.extra.TOTAL_BYTES", 0));

        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        waitFor(() -> !service.isCached(uri));
        assertFalse(file.exists());
        // The DELETED broadcast names the episode under FROM_URI.
        assertEquals(uri, lastBroadcastExtra(AudioCacheService.DELETED, AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void notFoundAndUnacceptableTypeEndInErrorWithTheMessage() throws Exception {
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = url(name);
            assertEquals(CacheItem.CacheStatus.ERROR, download(uri));
            assertFalse(service.isCached(uri));
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getFilePath(uri)).exists());
            // the list screens show the text they read under ERROR_MESSAGE
            assertNotNull(lastBroadcastExtra(AudioCacheService.ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE));
        }
    }

    @Test
    public void aDownloadErrorIsReportedUnderItsAddress() throws Exception {
        String uri = url("missing.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, download(uri));
        assertEquals(uri, lastBroadcastExtra(AudioCacheService.ERROR, AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cancellingAQueuedDownloadEndsCancelled() throws Exception {
        String queued = url("episode.mp3");
        // The stalled download occupies the downloader, so the next download waits behind it in
        // the queue.
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("slow.mp3"));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, queued);
        // Delivers the second download's start intent to the same downloader instance as start 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Cancelling makes the cache service start the downloader again with a cancel request,
        // delivered here as start 3.
        service.cancelDownload(queued);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertNotNull(cancel);
        downloader.withIntent(cancel).startCommand(0, 3);
        // Letting the stalled download finish allows the queue to move on, so the cancelled entry
        // reaches its final status.
        slowRelease.countDown();
        waitFor(() -> service.getStatus(queued) != CacheItem.CacheStatus.QUEUED
                && service.getStatus(queued) != CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(queued));
        assertFalse(new File(service.getFilePath(queued)).exists());
    }

    /** The downloader's worker thread broadcasts while this counts: count again when it does. */
    private long cancelledCount() {
        // The downloader's worker adds broadcasts while the stream reads the list; on
        // ConcurrentModificationException the count is taken again.
        while (true) {
            try {
                return shadowOf(app).getBroadcastIntents().stream()
                        .filter(i -> AudioCacheService.DL_CANCELLED.equals(i.getAction())).count();
            } catch (ConcurrentModificationException e) {
                // try again
            }
        }
    }

    @Test
    public void aFileThatCannotBeDeletedIsReportedUnderItsAddress() throws Exception {
        String uri = url("episode.mp3");
        // A folder that contains a file cannot be removed with File.delete, so the delete request
        // fails and the item stays cached.
        File folder = new File(app.getCacheDir(), "busy");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setPath(uri, folder.getPath());
        service.setCached(uri, true);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // the episode screens match the error to their episode by FROM_URI
        waitFor(() -> uri.equals(lastBroadcastExtra(AudioCacheService.ERROR, AudioCacheService.EXTRA_FROM_URI)));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() throws Exception {
        String uri = url("slow.mp3");
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        waitFor(() -> service.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

        // The partial file exists while the download is running.
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        slowRelease.countDown();
        // cancelled once on the request and once when the worker stops; the partial file goes
        waitFor(() -> !file.exists() && cancelledCount() == 2);
        // A short extra wait and idle lets any late broadcast land, so the check shows that
        // CANCELLED is the status that remains.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String uri = url("episode.mp3");
        // Gives a paused entry a progress of 4200, both of which must survive the save and load
        // round trip.
        service.setStatusAndProgress(uri, 4200, CacheItem.CacheStatus.PAUSED);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "Podcast24211_cache.dat");
        startNext(AudioCacheSaver.class);
        waitFor(() -> lastBroadcastExtra(AudioCacheService.SAVED, AudioCacheService.EXTRA_FILENAME) != null);

        // A fresh service holds no items until the loader has read the saved file.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "Podcast24211_cache.dat");
        startNext(AudioCacheLoader.class);
        waitFor(() -> service.hasItem(uri));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(uri));
        assertEquals(4200, service.getProgress(uri));
    }
}
