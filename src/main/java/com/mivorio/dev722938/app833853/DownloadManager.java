/*
 * Streams an HTTP response body into a target file in 8 KB reads. The status and content type are
 * checked before anything is written. The callback first learns the total length, is then polled
 * after every getBufferSize() bytes and once more at the end, and a true answer stops the copy.
 * The finally block disconnects, and deletes the file whenever copying began but did not complete.
 */
package com.mivorio.dev722938.app833853;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a callback that can cancel it. A
 * cancelled or failed download leaves no partial file behind.
 */
public class DownloadManager {
	public interface ProgressCallback {
		/** Bytes to read between two onProgress calls. */
		int getBufferSize();

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Returns normally when the download completes or the callback cancels it; throws on an HTTP
	 * error, an unacceptable content type or an I/O failure.
	 */
	static void download(String fromUri, File target, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// started marks that the file may exist, and complete marks that the last callback
		// accepted the full copy. Together they decide the cleanup in finally.
		boolean started = false;
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the first ';' are dropped, so "audio/mpeg; charset=x" compares
				// as "audio/mpeg", ignoring case.
				final String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			// getContentLength gives -1 when the server sends no length, and that value is passed
			// on unchanged.
			cb.setTotalBytes(connection.getContentLength());

			final File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			final byte[] buffer = new byte[8192];
			long progress = 0;
			long reported = 0;
			started = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// Example: with a buffer size of 65536 and full 8192-byte reads, onProgress
					// fires after every eighth read. reported holds the total at the last report.
					if (progress - reported >= cb.getBufferSize()) {
						reported = progress;
						if (cb.onProgress(progress)) {
							// Returning here leaves complete false, so finally deletes the partial
							// file.
							return;
						}
					}
				}
			}
			// A final report covers the bytes since the last one. A cancel even at this point
			// discards the finished file.
			complete = !cb.onProgress(progress);
		} finally {
			connection.disconnect();
			if (started && !complete) {
				target.delete();
			}
		}
	}
}
