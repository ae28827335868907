/*
 * Fetches and parses a SHOUTcast status page off the main thread. doInBackground derives the
 * /7.html page from the stream URL's protocol, host and port, requests it with browser-like
 * headers, and checks the status and content type. It then strips the HTML with Html.fromHtml and
 * hands the text to ShoutcastInfo.parse, leaving a code in errorCode on every failure.
 * onPostExecute reports on the UI thread, so url and errorCode pass between the threads only
 * through the AsyncTask hand-off.
 */
package com.mivorio.dev722938.app833853;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream's SHOUTcast v1 server: the page scheme://host:port/7.html of
 * the stream URL, which holds one comma-separated record (see ShoutcastInfo).
 */
final class HtmlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * The result of a lookup, on the UI thread. A failed lookup calls onError, then onResult with null.
     */
    interface DownloadListener {
        void onResult(ShoutcastInfo info);

        /**
         * The lookup of url failed. {@link #ERROR_NOT_HTML} and {@link #ERROR_NO_RECORD} are
         * permanent: the screen remembers the url and does not ask again. Other codes are transient.
         */
        void onError(String url, int code);
    }

    /** The server answered with something other than HTML, such as the stream itself. */
    static final int ERROR_NOT_HTML = -1;
    /** The server could not be reached, or answered with an HTTP error status. */
    static final int ERROR_NETWORK = -2;
    /** The page holds no 7-field status record. */
    static final int ERROR_NO_RECORD = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_CHARS = 8192;

    private final DownloadListener listener;
    private String url;
    /**
     * errorCode means something only when the result is null. When parse returns null, it is
     * ERROR_NO_RECORD.
     */
    private int errorCode;

    HtmlInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the stream itself to a client that does not look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setRequestProperty("Accept", "text/html");
            // Any status other than 200 counts as ERROR_NETWORK, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NETWORK;
                return null;
            }
            String type = connection.getContentType();
            // A missing content type counts as not HTML. The prefix test accepts parameters such
            // as "; charset=...".
            if (type == null || !type.toLowerCase(Locale.US).startsWith("text/html")) {
                errorCode = ERROR_NOT_HTML;
                return null;
            }
            // Html.fromHtml turns the markup into plain text, so parse sees only the
            // comma-separated record.
            ShoutcastInfo info = ShoutcastInfo.parse(Html.fromHtml(readPage(connection)).toString());
            if (info == null) {
                errorCode = ERROR_NO_RECORD;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        // The page is always decoded as UTF-8, whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so one more 1024-char read can follow. With
            // 8191 chars read, the page can end at up to 9215.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }
}
