/*
 * Runs a loopback HTTP server for the tests and makes it the JVM-wide default proxy, so every HTTP
 * request from the code under test reaches one handler that answers from classpath resources under
 * /podcasts. The constructor starts the server and swaps the ProxySelector. stop undoes both and
 * frees any held request, so every instance must be stopped. Tests steer the handler through the
 * volatile path fields, and the two latches let a test see that a blocked request arrived and then
 * let it go on.
 */
package net.mivorio.dev459376.app646883;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the podcast server. The feed and episode addresses in res/values/arrays_playlists.xml
 * name 127.0.0.1:8724; a ProxySelector routes every HTTP request to this server on a free port, which
 * serves src/test/resources/podcasts. A path set as brokenPath answers a cut feed; a request for
 * blockedPath counts down requested and waits for release.
 */
public class FeedServer {
    public volatile String brokenPath;
    public volatile String blockedPath;
    public final CountDownLatch requested = new CountDownLatch(1);
    public final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    /**
     * Read before the constructor replaces the default, so stop can put the earlier selector back.
     */
    private final ProxySelector previousSelector = ProxySelector.getDefault();

    public FeedServer() throws IOException {
        // Port 0 lets the system choose a free port; server.getAddress gives the real one to the
        // proxy below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(blockedPath)) {
                requested.countDown();
                // The ten-second limit keeps a test that never counts down release from holding
                // the server thread forever; an interrupt just ends the wait.
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            InputStream in = getClass().getResourceAsStream("/podcasts" + path);
            byte[] body = path.equals(brokenPath) ? "<rss><channel><item><title>cut".getBytes()
                    : in == null ? new byte[0] : readAll(in);
            // HttpServer takes -1 as no body at all, while 0 would announce a chunked body.
            exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    public void stop() {
        ProxySelector.setDefault(previousSelector);
        // Counted down before the server stops so a handler still waiting on a blocked path can
        // finish.
        release.countDown();
        server.stop(0);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
