/*
 * Sends a finished HTML download for one track to the owner's postTrackInfo. On error codes -3 or
 * -1 it stores the received text in owner.lastBadHtml. Track and owner are fixed at construction,
 * so one listener instance serves exactly one track.
 */
package com.mivorio.dev722938.app833853;

/**
 * Bound to one track. It forwards download results for that track to the owner.
 */
final class Audio469938StatusPageListener implements HtmlInfoTask.DownloadListener {
    private final AudioItem track;
    private final Audio469938 owner;

    Audio469938StatusPageListener(final Audio469938 super_this, final AudioItem ai) {
        this.owner = super_this;
        this.track = ai;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
    	owner.postTrackInfo(this.track, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML on the owner. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
    }
}
