/*
 * Runs queued downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URL, target path and options,
 * downloadFile resolves the destination, holds a Wi-Fi lock and hands the transfer to
 * DownloadManager with a DownloadProgressListener, and the outcome becomes a downloaded, cancelled
 * or error broadcast. Cancel intents are handled at once in onStartCommand on the main thread
 * rather than queued, so the current URL, timestamp and cancelled flag are shared across threads.
 * Each broadcast copies the extras of the intent that caused it and adds fields for its stage.
 */
package com.mivorio.dev722938.app833853;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev722938.app833853.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev722938.app833853.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833853.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev722938.app833853.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev722938.app833853.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev722938.app833853.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev722938.app833853.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev722938.app833853.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev722938.app833853.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev722938.app833853.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev722938.app833853.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev722938.app833853.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev722938.app833853.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev722938.app833853.extra.TOTAL_BYTES";

	/**
	 * Written per request on the worker thread and read by onStartCommand on the main thread,
	 * hence volatile; cancel requests are matched against these two values.
	 */
	private volatile String sourceUrl;
	private volatile long requestTimestamp;
	/**
	 * Set by a cancel or by onDestroy, and checked after DownloadManager.download returns to
	 * choose between the cancelled and downloaded broadcasts.
	 */
	private volatile boolean cancelled;

	DownloadProgressListener progressListener;
	/**
	 * Created in onCreate, so every send method relies on onCreate having run first.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the service and the active listener, so the listener's next onProgress returns
		// true.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					// The timestamp check applies only when both the cancel and the current
					// request carry a nonzero timestamp; then an older cancel is ignored, e.g.
					// request 1000 and cancel 900 give validTimestamp false, while a cancel with 0
					// always passes.
					boolean timestampOneWay = timestamp != 0 && requestTimestamp != 0;
					boolean validTimestamp = !timestampOneWay || timestamp >= requestTimestamp;

					// A null URL cancels whatever is running, an empty URL never matches, and any
					// other URL must equal the current sourceUrl.
					if (fromUri == null
							|| (fromUri.length() > 0 && fromUri.equals(sourceUrl) && validTimestamp)) {
						// cancel the download that was previously started with the same fromUrl
						// (if fromUrl is null, cancel all pending downloads)
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// The extras here come from the cancel intent, not from the download
						// request.
						sendCancelled(sourceUrl, intent);
						stopSelf();
					}
					// not queued for onHandleIntent, which would take it for a download without a target
					return START_NOT_STICKY;
				}
			}
		}
		// Non-cancel intents go to the normal IntentService queue and reach onHandleIntent in
		// arrival order.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
		requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Nothing is attempted without both a source and a target; the error broadcast may then
		// carry a null URL.
		if (sourceUrl == null || targetPath == null) {
			sendError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(sourceUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// A cancel that arrived during the transfer takes precedence over a returned file.
		if (cancelled) {
			sendCancelled(sourceUrl, intent);
			return;
		}
		// A null file here means downloadFile has already sent an error broadcast.
		if (file != null) {
			sendDownloaded(sourceUrl, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(
			String fromUri,
			String toPath,
			String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwrite,
			Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		// get target filename
		File targetFile = new File(toPath);
		// A directory target gets a filename guessed from the URL and placed inside it.
		if (targetFile.isDirectory()) {
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				// Thrown before the try block below and not caught in this class, so it propagates
				// out of onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			targetFile = new File(targetFile, filename);
		}

		// An existing file is returned untouched, which onHandleIntent then reports as downloaded
		// with no transfer.
		if (!overwrite && targetFile.exists()) {
			return targetFile;
		}

		// get target path
		String targetPath;

		final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees it however many
				// times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// Acquire can fail here, which is why the finally block checks isHeld before
					// releasing.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// this device does not support wifi locks?  whatever.
					e.printStackTrace();
				}
			}

			targetPath = targetFile.getAbsolutePath();
			broadcastStart(fromUri, targetPath, originalIntent);
			// Kept in a field so a cancel on the main thread can flag it; the copied intent
			// supplies extras for progress broadcasts.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

			// An IOException from the transfer becomes an error broadcast below and a null result.
			DownloadManager.download(
					fromUri,
					targetFile,
					acceptHeader,
					unacceptableMimeTypes,
					progressListener
			);
			return targetFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originalIntent);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastStart(String fromUri, String targetPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// Request extras go in first, so the URL and resolved path put next override any
			// same-named extras.
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, targetPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloaded(String fromUri, String targetPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, targetPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String message, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Bridges DownloadManager callbacks to progress broadcasts and carries its own cancelled flag,
	 * which the service sets from onStartCommand and onDestroy.
	 */
	final class DownloadProgressListener implements DownloadManager.ProgressCallback {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size but at least 2 MiB: a 100 MiB total gives 5 MiB,
			// while a 10 MiB total gives 0.5 MiB, so 2 MiB is used.
			return Math.max((int) (totalBytes * .05), 2048 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress broadcasts stop once cancelled; the returned flag tells the caller of
			// onProgress that the download was cancelled.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	/**
	 * Reports bytes received so far together with the total last passed to setTotalBytes.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(intent);
	}
}
