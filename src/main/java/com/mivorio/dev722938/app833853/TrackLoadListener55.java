/*
 * Connects a page download to Audio469955 for one item. A parsed result is shown with that item
 * through showTrackInfo, and an error may store the HTML on the screen.
 */
package com.mivorio.dev722938.app833853;

/**
 * Passes downloader results for a single item back to Audio469955.
 */
final class TrackLoadListener55 implements HtmlInfoTask.DownloadListener {
	final Audio469955 outer;
	final AudioItem item;

	TrackLoadListener55(Audio469955 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML; other failures are ignored.
		if (code == -3 || code == -1) {
			this.outer.lastBadHtml = html;
		}

	}
}
