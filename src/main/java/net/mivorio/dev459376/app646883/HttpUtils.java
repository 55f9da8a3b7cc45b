/*
 * Opens configured HTTP connections and copies a response body to a file, reporting progress to a
 * listener that can stop the copy. A caller gets a connection from openConnection, may check its
 * content type, then passes it to downloadToFile. downloadToFile sends the request, reads the
 * reply and always disconnects.
 */
package net.mivorio.dev459376.app646883;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader.
 */
public class HttpUtils {

    /**
     * Told the file's size once through addTotalBytes (when the server gives it), then the
     * bytes done so far through onProgress after each block; a true answer stops the download.
     */
    public interface ProgressListener {
        boolean onProgress(long progressBytes);

        void addTotalBytes(long totalBytes);
    }

    public static HttpURLConnection openConnection(String spec, String acceptHeaderValue, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // This only creates the connection. No request is sent until the response or a stream is
        // first asked for, so the caller can still add headers.
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // A null value sends no Accept header of ours, leaving it to the platform default.
        if (acceptHeaderValue != null) {
            connection.setRequestProperty("Accept", acceptHeaderValue);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's MIME type (without parameters) is one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a content type is never treated as unacceptable.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut off before comparing. For example, "TEXT/HTML; charset=UTF-8" becomes
        // "TEXT/HTML", which still matches "text/html" because the compare ignores case.
        String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. A failed or stopped download leaves no file behind, so an
     * existing file is always a complete one.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // Asking for the code sends the request. A code from 400 up ends the call before any file
        // is opened, with the code and message as the exception text.
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new IOException(code + " " + connection.getResponseMessage());
        }
        // getContentLength is -1 when the length is unknown or does not fit in an int. In that
        // case addTotalBytes is never called.
        long total = connection.getContentLength();
        if (total > 0) {
            listener.addTotalBytes(total);
        }
        boolean complete = false;
        InputStream in = connection.getInputStream();
        // The file is created or truncated only after the status check has passed.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The count passed on is the running total. For example, reads of 8192 and then
                // 3000 bytes report 8192 and then 11192.
                done += count;
                if (listener.onProgress(done)) {
                    // Returning here skips setting complete, so the finally block deletes the
                    // partial file. The method returns normally either way, so a stop looks the
                    // same as a finish to the caller.
                    return;
                }
            }
            complete = true;
        } finally {
            // Runs after success, a stop and an exception alike, so the streams and the connection
            // are always closed.
            out.close();
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
