/*
 * Runs FileDownloader against a local HttpServer and records the broadcasts it sends through
 * LocalBroadcastManager. download() builds the start intent with the extras a cache download uses,
 * creates the IntentService and calls onHandleIntent on the test thread. The download has
 * therefore ended when that call returns, and idling the main looper then delivers the queued
 * broadcasts. The /long.mp3 handler sends a cancel from the server thread while the downloader
 * waits for its response, so cancellation is tested mid-transfer without a second test thread.
 */
package com.mivorio.dev722938.app833853;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Filled with i cast to byte, a repeating pattern (index 300 holds 44), so a shifted or
	 * truncated copy fails assertArrayEquals.
	 */
	private final byte[] track = new byte[100000];
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private File target;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; it is
	 * set only after all 64 MiB were written.
	 */
	private volatile boolean servedInFull;
	private FileDownloader downloader;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < track.length; i++) {
			track[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", track));
		// Same bytes as the track, but text/html is on the list download() marks unacceptable, so
		// only the content type can cause the error.
		server.createContext("/page.html", exchange -> send(exchange, "text/html; charset=utf-8", track));
		server.createContext("/long.mp3", exchange -> {
			// the cancel arrives while the download runs, as AudioCacheService.cancelDownload sends it
			Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
			cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("/long.mp3"));
			cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
			// downloader is assigned before onHandleIntent runs, so it is set by the time this
			// handler calls it.
			downloader.onStartCommand(cancel, 0, 2);
			// Declares 64 MiB (67108864 bytes), far more than a cancelled download should read.
			exchange.sendResponseHeaders(200, 64 * 1024 * 1024);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 64; i++) {
					out.write(new byte[1024 * 1024]);
				}
				servedInFull = true;
			} catch (IOException e) {
				// the downloader stopped reading
			}
		});
		server.start();
		// A fresh temporary directory per test, so the target exists only if this test's download
		// wrote it.
		target = new File(Files.createTempDirectory("cache").toFile(), "track.mp3");
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
		filter.addAction(FileDownloader.BROADCAST_CANCELLED);
		filter.addAction(FileDownloader.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		// Headers must be set before sendResponseHeaders, which sends them.
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Downloads as AudioCacheService.download starts it; returns the actions broadcast. */
	private List<String> download(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, url(path));
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
		downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		downloader.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so nothing reaches broadcasts until
		// it idles.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Every broadcast must carry the source URL back, whatever its action.
			assertEquals(url(path), broadcast.getStringExtra(FileDownloader.EXTRA_FROM_URI));
			actions.add(broadcast.getAction());
		}
		return actions;
	}

	@Test
	public void downloadsToThePathAndBroadcastsIt() throws IOException {
		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, download("/track.mp3").get(0));
		// The path comes back absolute.
		assertEquals(target.getAbsolutePath(), broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(track, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void cancelStopsTheDownload() {
		List<String> actions = download("/long.mp3");
		assertTrue(actions.contains(FileDownloader.BROADCAST_CANCELLED));
		assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
		// No partial file is kept after a cancel.
		assertFalse(target.exists());
		assertFalse(servedInFull);

		// a bare cancel, which cancels whatever runs, is answered too
		broadcasts.clear();
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class), 0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FileDownloader.BROADCAST_CANCELLED, broadcasts.get(0).getAction());
	}

	@Test
	public void httpErrorAndUnacceptableTypeEndInError() {
		// No context serves /missing.mp3, so the server answers 404, which the error message
		// contains.
		assertEquals(FileDownloader.BROADCAST_ERROR, download("/missing.mp3").get(0));
		assertTrue(broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		broadcasts.clear();
		assertEquals(FileDownloader.BROADCAST_ERROR, download("/page.html").get(0));
		// A rejected content type leaves no file behind.
		assertFalse(target.exists());
	}
}
