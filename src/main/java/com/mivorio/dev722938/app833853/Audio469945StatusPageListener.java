/*
 * Receives the result of an HtmlInfoTask for one AudioItem on behalf of an Audio469945 activity. A
 * result goes straight to showTrackInfo with the item fixed at construction, and an error may
 * leave its message in lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

/**
 * On success, shows the info for item. On error, only codes -3 and -1 store the message text on
 * the activity.
 */
final class Audio469945StatusPageListener implements HtmlInfoTask.DownloadListener {
	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String toast, int errorNumber) {
		// Keep the message only for these two error codes
		if (errorNumber == -3 || errorNumber == -1) {
			audio.lastBadHtml = toast;
		}
	}

	final Audio469945 audio;

	final AudioItem item;

	 Audio469945StatusPageListener(final Audio469945 parent,final AudioItem audioItem) {
		super();
		this.audio = parent;
		this.item = audioItem;
	}
}
