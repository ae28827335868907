/*
 * Relays the outcome of an HtmlInfoTask lookup for one AudioItem to the Audio469959 screen that
 * started it.
 */
package com.mivorio.dev722938.app833853;

/**
 * Receives the shoutcast info fetched for an audio item.
 */
final class AudioItemListener59 implements HtmlInfoTask.DownloadListener {
	final Audio469959 owner;
	final AudioItem item;

	AudioItemListener59(Audio469959 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		// The captured item, not whatever the owner now plays, is paired with the result.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int exceptionStatus) {
		// Only these two status codes store the html on the owner. Every other error is ignored.
		if ((exceptionStatus == -3)
                || (exceptionStatus == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
