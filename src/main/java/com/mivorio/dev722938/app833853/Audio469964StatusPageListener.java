/*
 * Passes the outcome of an HtmlInfoTask lookup for one item back to its owner: a parsed result
 * goes to showTrackInfo together with that item, while certain error codes leave the returned html
 * on the owner.
 */
package com.mivorio.dev722938.app833853;

/**
 * Callback for a track-info fetch started from the owner.
 */
final class Audio469964StatusPageListener implements HtmlInfoTask.DownloadListener {
    final Audio469964 owner;
    final AudioItem item;

    Audio469964StatusPageListener(Audio469964 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html; every other error code is ignored here.
        if(code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }

    }
}
