/*
 * Tests HtmlInfoTask and AssetInfoTask under Robolectric. A JDK HttpServer on a free local port
 * serves only /7.html, and its status, content type and body come from fields each test sets
 * first. The task is given a stream URL ending in /stream;listen.pls. Any other path gets a 404,
 * so the parsing test passes only if the task fetches /7.html on the same host. The listener
 * flattens outcomes into delivered: a ShoutcastInfo, or a URL followed by a code. runToEnd waits
 * for the background work, then idles the main looper, where the results are posted.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * These fields are written on the test thread but read on the server's thread, and
     * acceptHeader is written the other way round, so volatile keeps each side's writes visible to
     * the other.
     */
    private volatile int status;
    private volatile String contentType;
    private volatile String body;
    private volatile String acceptHeader;
    /**
     * Listener calls arrive only when the main looper is idled on the test thread, so a plain list
     * is enough.
     */
    private final List<Object> delivered = new ArrayList<>();

    private final HtmlInfoTask.DownloadListener listener = new HtmlInfoTask.DownloadListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            delivered.add(info);
        }

        @Override
        public void onError(String url, int code) {
            delivered.add(url);
            delivered.add(code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The JDK server would switch to chunked encoding for a length of 0. Every body used
            // here is non-empty.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;listen.pls";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The shadow's metadata and exception registrations are static, so they are cleared to
        // keep one test's entries from reaching the next.
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    private void runToEnd(AsyncTask<?, ?, ?> task) throws Exception {
        // Times out with an exception after 10 seconds. get returns once the background work ends,
        // but the delivery to the listener is still queued on the main looper.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlInfoTaskReadsTheStatusPageOfTheStream() throws Exception {
        status = 200;
        contentType = "text/html; charset=UTF-8";
        // Six numbers, then the title: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128
        // bitrate. Everything after the sixth comma, "Band &amp; Co - Song, Part 2", keeps its
        // inner comma and comes back with the entity decoded.
        body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>";
        HtmlInfoTask task = new HtmlInfoTask(listener);
        task.execute(streamUrl);
        runToEnd(task);

        assertEquals("text/html", acceptHeader);
        assertEquals(1, delivered.size());
        ShoutcastInfo info = (ShoutcastInfo) delivered.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void htmlInfoTaskFailuresReportTheUrlAndWhetherToAskAgain() throws Exception {
        // The stream answers with audio: a permanent failure.
        status = 200;
        // A 200 answer whose content type is not HTML must still fail, giving ERROR_NOT_HTML.
        contentType = "audio/mpeg";
        body = "ID3";
        HtmlInfoTask task = new HtmlInfoTask(listener);
        task.execute(streamUrl);
        runToEnd(task);
        assertEquals(streamUrl, delivered.get(0));
        assertEquals(HtmlInfoTask.ERROR_NOT_HTML, delivered.get(1));
        assertNull(delivered.get(2));

        // No such page for now: a transient failure, neither -1 nor -3.
        delivered.clear();
        // An HTTP error status maps to ERROR_NETWORK rather than to a parsing error.
        status = 404;
        contentType = "text/html";
        body = "<html><body>Not found</body></html>";
        task = new HtmlInfoTask(listener);
        task.execute(streamUrl);
        runToEnd(task);
        assertEquals(streamUrl, delivered.get(0));
        assertEquals(HtmlInfoTask.ERROR_NETWORK, delivered.get(1));
        assertNull(delivered.get(2));

        // An HTML page without the status record: permanent.
        delivered.clear();
        status = 200;
        // contentType keeps "text/html" from the step above, so only the missing record can cause
        // ERROR_NO_RECORD.
        body = "<html><body>Welcome</body></html>";
        task = new HtmlInfoTask(listener);
        task.execute(streamUrl);
        runToEnd(task);
        assertEquals(HtmlInfoTask.ERROR_NO_RECORD, delivered.get(1));

        // A cancelled lookup delivers nothing.
        delivered.clear();
        task = new HtmlInfoTask(listener);
        task.execute(streamUrl);
        // Cancelled straight after execute. Wherever the background work has got to, nothing may
        // reach the listener once the looper is drained.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void assetInfoTaskDeliversTheTagsOrNull() throws Exception {
        final List<TrackInfo> results = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        };
        AssetFileDescriptor tagged = descriptorOf("tagged.ogg");
        // The shadow finds metadata by data source, so this key must equal the source the task
        // reads from the descriptor: same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(tagged);
        runToEnd(task);
        TrackInfo info = results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Sox", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);
        // No genre was registered, and a missing tag is expected as an empty string, not null.
        assertEquals("", info.genre);

        AssetFileDescriptor unreadable = descriptorOf("broken.ogg");
        // A retriever given this source throws. The task must turn that into a null result instead
        // of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
                unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException("not audio"));
        task = new AssetInfoTask(callback);
        task.execute(unreadable);
        runToEnd(task);
        // The failing run still calls back exactly once, so the list grows from one entry to two.
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    private static AssetFileDescriptor descriptorOf(String name) throws Exception {
        // The name becomes the temp file's suffix. Each call makes a distinct file, so the two
        // descriptors map to different data sources.
        File file = File.createTempFile("track", name);
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // These bytes only give the file a nonzero length. The tags come from the shadow's
            // registered entries.
            out.write(new byte[] {'O', 'g', 'g', 'S', 0, 2});
        }
        // Offset 0 and the full file length make the descriptor span the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                file.length());
    }
}
