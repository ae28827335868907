/*
 * Tests for the audio cache. One drives AudioCacheService against a local HttpServer through
 * binding, merging an old cache file, download, switching caches, reload, cancel, delete and a
 * failing URL. The other checks AudioCacheMap eviction and an AudioCacheLoader error broadcast.
 * runStartedServices pulls each started intent, runs it, and idles the main looper so local
 * broadcasts reach the receiver that fills paths. The slow handler uses downloader, which
 * runStartedServices sets before that request is made.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The package prefix shared by the broadcast actions and extra names the tests build.
	 */
	private static final String PREFIX = "com.mivorio.dev722938.app833853.";
	/**
	 * setUp fills this array with i * 7 cut to a byte, so index 37 holds 259 - 256 = 3. The
	 * pattern lets a byte comparison catch a truncated or shifted file.
	 */
	private final byte[] track = new byte[50000];
	private final Application app = RuntimeEnvironment.getApplication();
	/** AudioCache broadcasts: action suffix to TO_PATH. */
	private final Map<String, String> paths = new HashMap<>();
	/** Started services that are not IntentServices (the autoplay intent's AudioService). */
	private final List<Intent> otherStarts = new ArrayList<>();
	private HttpServer server;
	private AudioCacheService service;
	private FileDownloader downloader;

	@Before
	public void setUp() throws IOException {
		// AsyncTasks run at once on the calling thread, which keeps the service's background steps
		// in step with the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (int i = 0; i < track.length; i++) {
			track[i] = (byte) (i * 7);
		}
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> send(exchange, track));
		server.createContext("/b.mp3", exchange -> send(exchange, track));
		server.createContext("/slow.mp3", exchange -> {
			// the screen's cancel arrives while the download runs; the framework hands it to the running downloader
			service.cancelDownload(url("/slow.mp3"));
			// The cancel started a service. Its intent is passed as start id 2 to the downloader
			// serving this request, while the download is still open.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			// A body of 8 MiB, far larger than track, keeps the transfer going after the cancel.
			// The write failure when the downloader stops reading is swallowed in send.
			send(exchange, new byte[8 * 1024 * 1024]);
		});
		server.start();
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				// The key is the last dot segment of the action, a space, then FROM_URI. For
				// example, a DOWNLOADED broadcast for uri u is stored as "DOWNLOADED u".
				paths.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(PREFIX + "extra.FROM_URI"),
						intent.getStringExtra(PREFIX + "extra.TO_PATH"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// The fixed length matches body, so the client sees the exact size.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		} catch (IOException e) {
			// the downloader stopped reading
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the started IntentServices one after another, as the framework would, delivering their broadcasts. */
	private void runStartedServices() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled after each service, so its broadcasts and any new starts are seen
		// before the next intent is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// A start that is not an IntentService, such as the autoplay PLAY, is kept for asserts
			// and not run.
			if (!IntentService.class.isAssignableFrom(type)) {
				otherStarts.add(intent);
				continue;
			}
			IntentServiceController<? extends IntentService> controller =
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create();
			if (controller.get() instanceof FileDownloader) {
				// The downloader is kept before handleIntent, because the slow handler calls into
				// it during the request.
				downloader = (FileDownloader) controller.get();
			}
			controller.handleIntent().destroy();
		}
	}

	private void assertDownloaded(String url) throws IOException {
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.complete);
		// The DOWNLOADED broadcast's path must equal the service's path for the url. The file read
		// through the item's fileName must match track byte for byte.
		assertEquals(service.getItemPath(url), paths.get("DOWNLOADED " + url));
		assertArrayEquals(track, Files.readAllBytes(new File(service.getItemPath(item.fileName)).toPath()));
	}

	@Test
	public void downloadsPlaysSavesReloadsCancelsAndDeletes() throws Exception {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		try (OutputStream out = app.openFileOutput("Audio469942_cache.dat", Context.MODE_PRIVATE)) {
			// One tab-separated STOPPED entry goes into the old per-screen file. After the merge,
			// it must be in the selected cache and the old file must be gone.
			out.write("http://old/x.mp3\tx.mp3\t3\tfalse\tSTOPPED\n".getBytes("UTF-8"));
		}
		// bound as Audio469942's cacheConnection binds it
		IBinder binder = Robolectric.buildService(AudioCacheService.class).create().get().onBind(null);
		// The binder from a created service is registered so that bindService connects at once.
		// Selecting and merging then happen in onServiceConnected.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), binder);
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder iBinder) {
				service = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
				service.selectCache("audio_cache.dat");
				service.mergeAndDeleteFile("Audio469942_cache.dat");
			}
			@Override public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		runStartedServices();
		assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://old/x.mp3").state);
		assertFalse(app.getFileStreamPath("Audio469942_cache.dat").exists());

		// download and play, for the current cache
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
		// The PendingIntent that starts AudioService with PLAY is expected among otherStarts once
		// the download ends.
		assertTrue(service.downloadFile(a, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
		runStartedServices();
		assertDownloaded(a);
		assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(otherStarts.size() - 1).getAction());

		// a download that ends after another cache was selected goes through AudioCacheUpdater
		assertTrue(service.download(b));
		service.selectCache("other.dat");
		runStartedServices();
		// b is not in other.dat, which was the cache selected when its download ended.
		assertFalse(service.hasItem(b));

		// reload audio_cache.dat from its file
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// A null map was registered for this name just before selecting it, and the cache read
		// back then holds a, b and the merged entry.
		service.selectCache("audio_cache.dat");
		runStartedServices();
		assertDownloaded(a);
		assertDownloaded(b);
		assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://old/x.mp3").state);
		// asked again for a file it holds, it answers at once and its download notification goes away
		assertTrue(service.downloadFile(a, false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());

		String slow = url("/slow.mp3");
		assertTrue(service.download(slow));
		runStartedServices();
		// The cancelled download leaves the CANCELLED state and no file behind.
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
		assertFalse(new File(service.getItemPath(slow)).exists());

		// Deleting a file broadcasts DELETED with its path and returns the entry to READY rather
		// than removing it.
		assertTrue(service.deleteCachedFile(a));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service.getItemPath(a), paths.get("DELETED " + a));
		assertFalse(new File(service.getItemPath(a)).exists());
		assertFalse(service.isCached(a));
		assertEquals(CacheItem.CacheState.READY, service.getItem(a).state);

		// The server has no context for this path, so HttpServer answers 404 and the item ends in
		// ERROR.
		assertTrue(service.download(url("/missing.mp3")));
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/missing.mp3")).state);
	}

	@Test
	public void evictionDeletesTheOldestFileAndACorruptFileIsAnError() throws Exception {
		// cacheDirectory is static, so setting it here points every AudioCacheMap at a fresh temp
		// directory.
		AudioCacheMap.cacheDirectory = Files.createTempDirectory("audio").toString();
		List<String> deleted = new ArrayList<>();
		// The map has a capacity of 1, so adding u2 evicts u1. The callback receives u1's key, its
		// full path, and true for a deleted file.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, wasDeleted) -> deleted.add(key + " " + path + " " + wasDeleted));
		map.setFileName("u1", "f1.mp3");
		assertTrue(new File(map.getItemPath("u1")).createNewFile());
		map.setStatus("u2", CacheItem.CacheState.QUEUED);
		assertFalse(map.hasItem("u1"));
		assertEquals("u1 " + new File(AudioCacheMap.cacheDirectory, "f1.mp3").getPath() + " true", deleted.get(0));

		try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			// The third field is not a number, so the loader is expected to fail and broadcast
			// ERROR exactly once.
			out.write("http://x/a.mp3\ta.mp3\tnot-a-size\n".getBytes("UTF-8"));
		}
		Intent load = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, "bad.dat");
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
	}
}
