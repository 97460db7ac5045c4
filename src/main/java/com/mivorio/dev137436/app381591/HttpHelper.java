/*
 * Wraps HttpURLConnection for GET requests. openConnection sends the request and checks the
 * status, isUnacceptableContentType screens the answer by MIME type, and download streams the body
 * into a file. A caller opens first, may check the type, then calls download, which always
 * disconnects the connection when it ends.
 */
package com.mivorio.dev137436.app381591;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET helpers for FileDownloader. */
public final class HttpHelper {
    /** Told of a download's progress; onProgress returns true to stop it. */
    public interface ProgressListener {
        /**
         * Receives the running total of bytes written so far, not the size of the last chunk.
         */
        boolean onProgress(long bytesCopiedSoFar);

        /**
         * Called at most once per download, before copying begins, and only when the server sends
         * a Content-Length.
         */
        void addBytes(long bytes);
    }

    private HttpHelper() {
    }

    /** Opens a GET of url; an answer other than 2xx throws IOException. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and waits for the status line, so the connect and read
        // timeouts set above apply here.
        int code = connection.getResponseCode();
        // Example: 200 and 204 pass, while 304 and 404 disconnect and throw with the code and the
        // URL in the message.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return connection;
    }

    /** True when the answer's content type, without parameters, is one of mimeTypes. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            // An answer without a Content-Type is never rejected.
            return false;
        }
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html" before the lookup, so mimeTypes
        // must hold lower-case types without parameters.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the answer's body into file, telling listener the length and the bytes copied after
     * each chunk. A stopped or failed copy deletes the partial file.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            // getContentLength returns -1 when the length is unknown or too large for an int. In
            // that case no total is reported and no short-body check is made.
            long length = connection.getContentLength();
            if (length >= 0 && listener != null) {
                listener.addBytes(length);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                int count;
                // complete is set only after both streams are open, so any throw before this point
                // leaves it false and the finally block deletes the file.
                complete = true;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    // A true answer ends the loop with complete set to false. The finally block
                    // then deletes the partial file, and the method returns without an exception.
                    if (listener != null && listener.onProgress(copied)) {
                        complete = false;
                        break;
                    }
                }
                // Example: a Content-Length of 1000 with the stream ending at 600 throws here, and
                // the file is then deleted.
                if (complete && length >= 0 && copied < length) {
                    throw new IOException("Download ended after " + copied + " of " + length + " bytes");
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            // Read errors and the short-body exception both arrive here, and marking the copy
            // incomplete makes the finally block delete the file before the exception is rethrown.
            complete = false;
            throw ex;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
