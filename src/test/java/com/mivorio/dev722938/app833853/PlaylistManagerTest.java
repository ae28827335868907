/*
 * Runs the playlist manager services under Robolectric by calling onHandleIntent directly with
 * LOAD, SAVE, EXPAND and CANCEL intents, then checks the persisted status, the current playlist
 * and the local broadcasts that follow. setUp registers one receiver for both action prefixes,
 * which logs each broadcast as a short string. It also starts a loopback HTTP server with two list
 * paths: one returns a complete M3U list, the other sends part of a list and then blocks until the
 * test releases it. Tests compare the logged broadcasts as one string, so their order matters, and
 * they idle the main looper first so that queued deliveries reach the receiver.
 */
package com.mivorio.dev722938.app833853;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The PlaylistManagers' LOAD, SAVE, EXPAND and CANCEL, driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PM32 = "com.mivorio.dev722938.app833853.Audio469932.PlaylistManager.";
    private static final String PM42 = "com.mivorio.dev722938.app833853.Audio469942.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev722938.app833853.PlaylistManager.extra.";
    /**
     * In the expansion test, the first entry is expected as a REMOTE track titled "Listed tone"
     * and the second as a live track.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:1,Listed tone\n/files/listed.wav\n#EXTINF:-1,Listed radio\n/live/radio\n";

    /**
     * Each entry is the action text after the last "broadcast.", plus a space and the STATUS extra
     * if there is one; for example, PLAYLIST_NOT_LOADED with status STALE is logged as
     * "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> received = new ArrayList<String>();
    /**
     * Counted down by the more_32 handler once its partial body is flushed, so the cancel test
     * knows the expansion is in the middle of a download.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Keeps the more_32 handler open; tearDown also counts it down, so a failing test does not
     * leave that handler thread waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application context;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy ".*" removes everything up to the last "broadcast.", so both prefixes
                // reduce to the same short names.
                received.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : " " + status));
            }
        };
        // The same receiver gets one filter per manager prefix, each listing the five broadcast
        // names.
        for (String prefix : new String[] { PM32, PM42 }) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
        // Port 0 lets the system pick a free port, and seed reads the actual port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/more_42.m3u", exchange -> {
            // A length of 0 sends the body chunked, and close ends it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(M3U.getBytes("UTF-8"));
            exchange.close();
        });
        // Sends the header and one EXTINF line with no path, flushes so the client receives data,
        // then holds the exchange for up to 10 seconds until release is counted down.
        server.createContext("/lists/more_32.m3u", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("#EXTM3U\n#EXTINF:1,First\n".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** The seed playlist a screen registers before EXPAND, with the server setting pointed at the test's server. */
    private Playlist seed(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder.name = "seed";
        // serverBaseUrl is static and the port differs on each run, so it is set again for every
        // seed.
        Playlist.serverBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return builder.build();
    }

    /**
     * Resource ids are looked up by name, so nn "42" gives arrays such as Audio469942_track_files
     * and the file Audio469942_playlist.json; the expansion test expects PLAYLIST_SAVED right
     * after PLAYLIST_EXPANDED because SAVE_AFTER_EXPANDING is true.
     */
    private Intent expandIntent(String prefix, String nn) {
        Intent intent = new Intent(prefix + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier("Audio4699" + nn + "_track_files", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier("Audio4699" + nn + "_track_titles", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier("Audio4699" + nn + "_track_descriptions", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier("Audio4699" + nn + "_track_types", "array", context.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", "Audio4699" + nn + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Always targets the 469932 manager; maxAge is the age limit the LOAD is checked against.
     */
    private Intent loadIntent(String file, long maxAge) {
        Intent intent = new Intent(PM32 + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandsTheShippedArraysSavesAndLoadsThemBack() {
        // onHandleIntent is called on the test thread, so each request finishes before the next
        // line runs.
        Audio469942_PlaylistManager manager = Robolectric.buildIntentService(Audio469942_PlaylistManager.class).create().get();
        Audio469942_PlaylistManager.setCurrentPlaylist(seed("Audio469942/playlist_7"));
        manager.onHandleIntent(expandIntent(PM42, "42"));
        ShadowLooper.idleMainLooper();

        assertEquals(PlaylistStatus.SAVED, Audio469942_PlaylistManager.readStatus(context));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        Playlist expanded = Audio469942_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio469942/playlist_7", expanded.id);
        // The assertions expect six items: the shipped arrays come first, then the two M3U entries
        // at 4 and 5, and item 2 carries a path joined to serverBaseUrl.
        assertEquals(6, expanded.size());
        assertEquals("tone_a.wav", expanded.getItem(0).uri);
        assertEquals(Playlist.serverBaseUrl + "/files/remote_42.wav", expanded.getItem(2).uri);
        assertTrue(expanded.getItem(3).type.isLive());
        assertEquals("Listed tone", expanded.getItem(4).title);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(4).type);
        assertTrue(expanded.getItem(5).type.isLive());

        // A LOAD made right after the save is expected to report FRESH and to rebuild a playlist
        // that matches the expanded one.
        Intent load = new Intent(PM42 + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio469942_playlist.json");
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.FRESH, Audio469942_PlaylistManager.readStatus(context));
        assertTrue(expanded.matches(Audio469942_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadReportsFreshStaleAndNotFound() throws Exception {
        Audio469932_PlaylistManager manager = Robolectric.buildIntentService(Audio469932_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio469932/playlist_0";
        Playlist saved = builder.fromResources(context, R.array.Audio469932_track_files, R.array.Audio469932_track_titles,
                R.array.Audio469932_track_descriptions, R.array.Audio469932_track_types).build();
        Audio469932_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(PM32 + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio469932_playlist.json");
        manager.onHandleIntent(save);
        // Clearing the current playlist means the following LOAD must restore it from the file.
        Audio469932_PlaylistManager.setCurrentPlaylist(null);

        // With a one-day limit, the file that was just written counts as FRESH.
        manager.onHandleIntent(loadIntent("Audio469932_playlist.json", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Audio469932_PlaylistManager.getStatus(context));
        assertTrue(saved.matches(Audio469932_PlaylistManager.getCurrentPlaylist()));
        assertEquals(4, Audio469932_PlaylistManager.getCurrentPlaylist().size());

        // After sleeping 20 ms, a 10 ms limit makes the same file STALE.
        Thread.sleep(20);
        manager.onHandleIntent(loadIntent("Audio469932_playlist.json", 10));
        assertEquals(PlaylistStatus.STALE, Audio469932_PlaylistManager.getStatus(context));
        manager.onHandleIntent(loadIntent("missing.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio469932_PlaylistManager.getStatus(context));
        // After FRESH, STALE and NOT_FOUND results, the manager must not still report that it is
        // loading or expanding.
        assertTrue(!Audio469932_PlaylistManager.isLoadingOrExpanding(context));
        // A lone "{" cannot be parsed as the saved playlist, so the next LOAD must end in
        // ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("Audio469932_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{".getBytes("UTF-8"));
        }
        manager.onHandleIntent(loadIntent("Audio469932_playlist.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio469932_PlaylistManager.getStatus(context));
        ShadowLooper.idleMainLooper();
        // SAVE and a FRESH load broadcast without a status, while each failed load reports its
        // status on PLAYLIST_NOT_LOADED.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, "
                + "PLAYLIST_NOT_LOADED ERROR_LOADING]", received.toString());
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws Exception {
        final Audio469932_PlaylistManager manager = Robolectric.buildIntentService(Audio469932_PlaylistManager.class).create().get();
        Audio469932_PlaylistManager.setCurrentPlaylist(seed("Audio469932/playlist_0"));
        final Intent expand = expandIntent(PM32, "32");
        // The expansion blocks on the server, so it runs on its own thread and leaves the test
        // thread free to send CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the partial list has been sent, so the expansion is under way before the
        // checks.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio469932_PlaylistManager.isExpanding(context));

        // The CANCEL arrives through onStartCommand on the test thread while the worker is still
        // inside onHandleIntent.
        manager.onStartCommand(new Intent(PM32 + "action.CANCEL"), 0, 2);
        // The server is released only after the cancel, so the download finishes with the cancel
        // already recorded; only an ERROR broadcast with CANCELLED_EXPANDING is expected.
        release.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio469932_PlaylistManager.getStatus(context));
        assertEquals("[ERROR CANCELLED_EXPANDING]", received.toString());
    }

    /** Another component reads a manager's persisted status from the preferences that its public getter names. */
    @Test
    public void thePublicPreferencesNameHoldsThePersistedStatus() {
        // The %s takes "57", "42" or "39" to form each manager's LOAD action.
        String pm = "com.mivorio.dev722938.app833853.Audio4699%s.PlaylistManager.action.LOAD";
        Robolectric.buildIntentService(Audio469957_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(String.format(pm, "57")).putExtra(EXTRA + "FILENAME", "missing.json"));
        Robolectric.buildIntentService(Audio469942_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(String.format(pm, "42")).putExtra(EXTRA + "FILENAME", "missing.json"));
        Robolectric.buildIntentService(Audio469939_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(String.format(pm, "39")).putExtra(EXTRA + "FILENAME", "missing.json"));
        // The 469957 manager names its preferences through getPreferencesName and the others
        // through getPrefsName; each store must hold STATUS "NOT_FOUND", and the name also serves
        // as the failure message.
        for (String name : new String[] { Audio469957_PlaylistManager.getPreferencesName(), Audio469942_PlaylistManager.getPrefsName(),
                Audio469939_PlaylistManager.getPrefsName() })
            assertEquals(name, "NOT_FOUND", context.getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void missingPlaylistDocumentIsAnExpandError() {
        Audio469942_PlaylistManager manager = Robolectric.buildIntentService(Audio469942_PlaylistManager.class).create().get();
        Audio469942_PlaylistManager.setCurrentPlaylist(seed("Audio469942/playlist_7"));
        // With the context removed, the server has no handler for that path, and the expansion
        // must end in ERROR_EXPANDING with a lone ERROR broadcast and no save.
        server.removeContext("/lists/more_42.m3u");
        manager.onHandleIntent(expandIntent(PM42, "42"));
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio469942_PlaylistManager.readStatus(context));
        assertEquals("[ERROR ERROR_EXPANDING]", received.toString());
    }
}
