/*
 * Fetches a stream server's plain status page on a background thread and parses its
 * comma-separated fields into TrackMetadata. On the main thread it reports to whichever listener
 * its constructor set. Failures go through fail, which records errorContent and errorCode and
 * returns null so doInBackground can return it directly; onPostExecute then reads those fields.
 * The listener-only constructor gets an empty result on failure, while the AudioItem constructor
 * reports errors together with the item.
 */
package net.mivorio.dev459376.app646883;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page ("/7.html" on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title")
 * and hands the listener the TrackMetadata, or TrackMetadata.empty() when the server gave no such
 * page.
 */
public class Loader extends AsyncTask<String, Void, TrackMetadata> implements CancellableTask {

    /**
     * Reports the reply that was not a status page (code -1: no body, -3: not the seven fields;
     * -2: no reply) or the loaded metadata.
     */
    public interface LoadListener {
        void onError(String content, int code);

        void onLoaded(TrackMetadata metadata);
    }

    /**
     * The size is checked before each read, so the page can overrun by up to one 4096-byte buffer.
     * For example, at 16,380 bytes one more read may bring it to 20,476.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private MetadataListener listener;
    private TrackMetadataListener trackListener;
    private AudioItem item;
    /**
     * Written on the background thread by fail and read in onPostExecute. AsyncTask runs those two
     * steps in that order, so no locking is used.
     */
    String errorContent;
    int errorCode;

    public Loader(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * The item is handed back to the listener with the result.
     */
    public Loader(AudioItem item, TrackMetadataListener listener) {
        // Exactly one of listener and trackListener is set, and onPostExecute picks the path by
        // checking trackListener for null.
        this.item = item;
        this.trackListener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String page;
        try {
            // Only the first url is used. Any IOException, including a timeout, becomes code -2
            // with the exception's text as content.
            page = readStatusPage(urls[0]);
        } catch (IOException e) {
            return fail(String.valueOf(e), -2);
        }
        // The tags are searched for in a lower-cased copy so their case does not matter, but the
        // fields are cut from the original page so the song title keeps its case.
        String lower = page.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return fail(page, -1);
        }
        // Adding 6 skips the characters of "<body>". The limit of 7 keeps commas inside the song
        // title in the last field, so "5,1,9,100,4,128,Artist, Title" yields "Artist, Title" as
        // the seventh field.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length != 7) {
            return fail(page, -3);
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A count that is not a number is also reported as -3, with the whole page as content.
            return fail(page, -3);
        }
        // The title may contain HTML entities, which fromHtml decodes, turning "&amp;" into "&".
        metadata.streamTitle = Html.fromHtml(fields[6]).toString().trim();
        return metadata;
    }

    private TrackMetadata fail(String content, int code) {
        errorContent = content;
        errorCode = code;
        return null;
    }

    /**
     * The page comes from the stream's own host and port. Servers send the page only to a
     * browser's user agent (the stream otherwise), so one is sent, and at most 16 KB are read.
     */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        // Connect and read each time out after 15 seconds.
        HttpURLConnection connection = HttpUtils.openConnection(url.toString(), null, "Mozilla/5.0", 15000, 15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Always decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (trackListener == null) {
            // This listener never receives null, because a failure is replaced by the empty
            // metadata.
            listener.onMetadataLoaded(metadata != null ? metadata : TrackMetadata.empty());
        } else if (metadata != null) {
            trackListener.onMetadataCompleted(item, metadata);
        } else {
            // For -2 the listener gets the exception's text. For -1 and -3 it gets only a fixed
            // message with the code, not the page.
            trackListener.onMetadataError(item, errorCode == -2 ? errorContent : "No stream status page (" + errorCode + ")");
        }
    }
}
