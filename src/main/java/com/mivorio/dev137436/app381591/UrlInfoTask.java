/*
 * Fetches the status page of a stream's server on a background thread, parses it into a
 * ShoutcastInfo and reports to the Callback on the main thread. doInBackground leaves the stream
 * URL and an error code in fields, and onPostExecute reads them afterwards, so a task instance
 * carries one execution's state. A null result from doInBackground is the only failure signal, and
 * onPostExecute turns it into an onError call followed by onShoutcastInfo, in that order.
 */
package com.mivorio.dev137436.app381591;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast page /7.html of its server (same scheme, host
 * and port). A failure is reported with the stream URL and a code (-1 bad URL, -2 network error,
 * -3 no status page), and the task always ends with onShoutcastInfo, ShoutcastInfo.empty() when
 * it failed.
 */
public class UrlInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements MetadataCallback {

    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        /**
         * The default does nothing, so a caller that needs only the info implements just
         * onShoutcastInfo.
         */
        default void onError(String url, int code) {
        }
    }

    private final Callback callback;
    private String url;
    /**
     * Set only on the failure paths and read by onPostExecute; it stays 0 when parsing succeeds.
     */
    private int errorCode;

    public UrlInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // execute must be given at least one URL; only the first is read.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // A URL can parse yet have no host; treating that as malformed reports -1 instead of
            // attempting a connection.
            if (stream.getHost() == null || stream.getHost().length() == 0)
                throw new MalformedURLException(url);
            // Keeps the stream's scheme, host and port and replaces its path and query, so a
            // stream at /live on port 8000 is queried at /7.html on port 8000; getPort() is -1
            // when no port is named, which makes the new URL use the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as no status page (-3), not as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream; a cancel ends the loop early, though
            // AsyncTask then calls onCancelled rather than onPostExecute.
            for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer))
                page.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            // A page that parse rejects is reported the same way as a missing page.
            if (info == null)
                errorCode = -3;
            return info;
        } catch (MalformedURLException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        } finally {
            // Runs on every exit, including the early returns inside the try.
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a caught exception, with errorCode already set to -1 or -2.
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }
}
