/*
 * Receives the outcome of one track's status-page download for Audio469962. A ShoutcastInfo result
 * goes to showTrackInfo with the track, and errors -3 and -1 store the string given to onError in
 * the owner's lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

final class Audio469962StatusPageListener implements HtmlInfoTask.DownloadListener {
    final Audio469962 outer;
    final AudioItem val$item;

    Audio469962StatusPageListener(Audio469962 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. All other errors are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
