/*
 * Turns a Robolectric run into a complete app session: the constructor sets up process-wide
 * shadows, a local HTTP server with a proxy routing the app's server address to it, and the two
 * bound services. Every user action (tap, click, menu pick) ends in runServices, which feeds
 * started intents to their services and runs the main looper until nothing new is started. The
 * server thread and the worker threads share only the request list, the status record, the
 * download latch and the holding flag. close must run after each test, because it undoes the
 * static state the constructor and the app set up.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared support of the screen tests (and of RunApp): starts the app from the launcher the manifest names and opens a
 * screen with the intent the launcher sends; binds the screens to the real AudioService and AudioCacheService; runs
 * the services they start; serves what the shipped track arrays name (files/…, live/stream, its /7.html, lists/…) on
 * 127.0.0.1 — requests for the audio_server_base_url address are routed to it — and hands the test the screen's rows,
 * context menu, options menu and controls. One instance per test, {@link #close()} after it.
 */
final class ScreenTestSupport {

    /**
     * Package prefix used to turn screen names into class names and to name the modes preferences
     * file.
     */
    static final String PREFIX = "com.mivorio.dev722938.app833853.";
    /** Length of every track as ShadowMediaPlayer plays it. */
    static final int TRACK_MILLIS = 10000;
    /** Titles of the two entries of every lists/more_NN.m3u. */
    static final String LISTED_TONE = "Listed tone", LISTED_STREAM = "Listed stream";

    /** The SHOUTcast record of /7.html (12 listeners, online, peak 30, max 100, 9 unique, 128 kbit/s, song); null: none. */
    volatile String statusRecord = "12,1,30,100,9,128,Live song";
    /** While set, file downloads stop in the server after their first bytes until it is counted down. */
    volatile CountDownLatch filesHeld;
    /** Paths the server was asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<String>();

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    MainActivity launcher;
    Activity screen;

    private final HttpServer server;
    /**
     * Saved so close can put the process-wide default back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /**
     * Instances of other services built by runServices, one per class, kept until an IntentService
     * finishes.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Bytes of tone_a.wav, served for every file and live-stream path.
     */
    private final byte[] wav;
    /**
     * Set by the server thread while a download waits on the latch. awaitWorker reads it so that a
     * held download does not block forever.
     */
    private volatile boolean holding;
    private int startId;
    /**
     * The open screen's lifecycle, kept to pause and stop it when another opens and to recreate
     * it.
     */
    private ActivityController<? extends Activity> controller;

    ScreenTestSupport() throws IOException {
        // AsyncTasks run inline on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports TRACK_MILLIS of audio, which is where "0:10" comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Asset sources are keyed as "asset@" plus their offset, the same key tagAsset builds, so
        // added tags reach the right source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        useNetwork(ConnectivityManager.TYPE_WIFI);
        try (InputStream in = app.getAssets().open("tone_a.wav")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the whole asset in 8192-byte chunks until read returns no more.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            wav = bytes.toByteArray();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        final URI base = URI.create(app.getString(R.string.audio_server_base_url));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests with exactly the base URL's host and port go through the local
                // server; any other request connects directly.
                boolean ours = base.getHost().equals(uri.getHost()) && base.getPort() == uri.getPort();
                return Collections.singletonList(ours ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Built and created once and shared by every screen the test opens. runServices hands
        // started intents to these same instances.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        IBinder cacheBinder = cacheService.onBind(null);
        // The cache service binds both with no action and with the START action, so each intent is
        // mapped to the same binder.
        for (String action : new String[] {null, PREFIX + "AudioCache.action.START"})
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cacheBinder);
    }

    /** The connected network the device is on: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    void useNetwork(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void close() {
        // Releases a held download first so the server thread can finish writing and return before
        // the server stops.
        CountDownLatch held = filesHeld;
        if (held != null)
            held.countDown();
        server.stop(0);
        ProxySelector.setDefault(systemProxies);
        for (Service service : services.values())
            service.onDestroy();
        audioService.onDestroy();
        cacheService.onDestroy();
        // statics that outlive the test's application: the local broadcast receivers of its activities and services,
        // the cache the screens select, the descriptor naming
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the registration for "audio_cache.dat" so the next test's application starts
        // without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Every path is recorded before routing, including those answered with 404.
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String type = "audio/x-wav";
        byte[] body = wav;
        if (path.equals("/7.html")) {
            type = "text/html";
            // The status page wraps the record in HTML, or the text "no status" when the record is
            // null.
            body = ("<html><body>" + (statusRecord != null ? statusRecord : "no status") + "</body></html>").getBytes("UTF-8");
        } else if (path.startsWith("/lists/")) {
            type = "audio/x-mpegurl";
            // An M3U list with one file entry of 1 s and one stream entry of -1, both paths
            // relative to the server.
            body = ("#EXTM3U\n#EXTINF:1," + LISTED_TONE + "\n/files/listed.wav\n#EXTINF:-1," + LISTED_STREAM + "\n/live/stream\n").getBytes("UTF-8");
        } else if (!path.startsWith("/files/") && !path.equals("/live/stream")) {
            // Any other path gets a 404 with -1, meaning no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            CountDownLatch held = filesHeld;
            // A held file request sends 1024 bytes and waits; everything else is sent in one write
            // of the full length.
            int first = held != null && path.startsWith("/files/") ? 1024 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (first < body.length) {
                holding = true;
                // Waits at most 20 s for the latch, then sends the rest.
                held.await(20, TimeUnit.SECONDS);
                holding = false;
                out.write(body, first, body.length - first);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    /** Starts the app from the launcher activity its manifest names; returns the launcher's list of screens. */
    ListView startLauncher() throws Exception {
        // The launch intent the package manager derives from the manifest, so the launcher class
        // is not hard-coded.
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = (MainActivity) Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        // The launcher's list is the first child of its content view.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app from its launcher, taps the row of the screen class and opens what the tap started. */
    <T extends Activity> T openScreen(Class<T> type) throws Exception {
        ListView list = startLauncher();
        // The row to tap is the screen's full class name's position in launcher_screens.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.launcher_screens)).indexOf(type.getName());
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        if (controller != null)
            controller.pause().stop();
        // Drops the tap's entry from the started-activity queue, so a later tapNotification reads
        // only newer starts; the screen is built from the start made for a result.
        shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        // Runs whatever the new screen started while it was created and resumed.
        runServices();
        return type.cast(screen);
    }

    /** Recreates the open screen, as a rotation does; what either one started has not run yet. */
    Activity recreate() {
        screen = controller.recreate().get();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run (playback positions move) with everything that falls due meanwhile. */
    void play(long millis) throws Exception {
        // Advances the main looper's clock, running what falls due, then hands any intents started
        // meanwhile to their services.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runServices();
    }

    /**
     * Runs what the app started, as the framework would, until nothing is left: a started service gets onStartCommand
     * (AudioService and AudioCacheService on the bound instances), an IntentService handles its intents on its worker
     * thread and is destroyed once done; the main looper runs in between. A download the server holds counts as done.
     */
    void runServices() throws Exception {
        while (true) {
            for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                // A finished IntentService is destroyed and dropped, so a later start builds a
                // fresh instance.
                if (service instanceof IntentService && awaitWorker((IntentService) service)) {
                    service.onDestroy();
                    it.remove();
                }
            }
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // The loop ends only when the looper is idle and no start is pending.
            if (intent == null)
                return;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService and AudioCacheService always go to the bound instances; other services
            // are reused while they are kept in the map.
            Service service = type == AudioService.class ? audioService : type == AudioCacheService.class ? cacheService : services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            // Each start gets a new, increasing start id.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** True once the worker has handled all its intents, false while its download is held by the server. */
    private boolean awaitWorker(IntentService service) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A message posted behind the worker's queue runs only after every intent queued before
        // it, so its countdown marks the worker as idle.
        new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
        // Polls every 10 ms so that a download that starts being held on the server ends the wait
        // with false.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            if (holding)
                return false;
        }
        return true;
    }

    /** The row of the screen's track list at position, laid out. */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Lays the list out 480 by 2000 pixels, so the view holders for the tested positions
        // exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Titles of the rows (title, then description). */
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText() + " (" + ((TextView) row(i).findViewById(R.id.row_description)).getText() + ")");
        return rows;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        runServices();
    }

    /** The context menu a long press on the row opens. */
    ContextMenuBuilder contextMenu(int position) {
        // Builds the menu a long press would show by asking the row to fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Titles of the row's context menu items. */
    List<String> contextMenuTitles(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Opens the row's context menu and picks the item titled titleRes (which must be there). */
    void pickContextItem(int position, int titleRes) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(app.getString(titleRes))) {
                // Delivers the pick to the screen as the framework would, then runs what it
                // started.
                screen.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        // An absent item fails the test and lists the titles that were offered.
        throw new AssertionError("no " + app.getString(titleRes) + " in " + contextMenuTitles(position));
    }

    /** The options menu of the screen's action bar. */
    Menu optionsMenu() {
        // Runs pending work first so the toolbar menu is built; preparing it again brings checked
        // and visible states up to date.
        idle();
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        screen.onPrepareOptionsMenu(bar.getMenu());
        return bar.getMenu();
    }

    /** Picks an item (also one of a sub-menu) of the options menu. */
    void pickOption(int itemId) throws Exception {
        // performIdentifierAction also finds items inside sub-menus.
        optionsMenu().performIdentifierAction(itemId, 0);
        runServices();
    }

    /** Taps AudioService's playback notification: the class it starts, and " fromNotification" where the intent says so. */
    String tapNotification() throws Exception {
        shadowOf(audioService).getLastForegroundNotification().contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Reports the started class name, with " fromNotification" added when that extra is true.
        return started.getComponent().getClassName() + (started.getBooleanExtra("fromNotification", false) ? " fromNotification" : "");
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        runServices();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /**
     * The screen's managed dialog id as it shows now: prepared again, as Android's showDialog prepares it on every show
     * (Robolectric's only when it creates it).
     */
    Dialog dialog(int id) {
        // Re-runs onPrepareDialog through reflection, since it is protected, so the dialog shows
        // its current track's data.
        Dialog dialog = shadowOf(screen).getDialogById(id);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, id), ReflectionHelpers.ClassParameter.from(Dialog.class, dialog));
        return dialog;
    }

    /** Text of a view of the screen's managed dialog id. */
    String dialogText(int dialogId, int viewId) {
        return ((TextView) dialog(dialogId).findViewById(viewId)).getText().toString();
    }

    /** Tags that MediaMetadataRetriever reads from an asset file (title, artist, album, year). */
    void tagAsset(String name, String... tags) throws IOException {
        DataSource source;
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            // Builds the same "asset@offset" key that the file descriptor transform gives, so the
            // tags reach the retriever's source for this asset.
            source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
        int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR};
        // Tags pair with the title, artist, album and year keys by position, so at most four may
        // be given.
        for (int i = 0; i < tags.length; i++)
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
    }
}
