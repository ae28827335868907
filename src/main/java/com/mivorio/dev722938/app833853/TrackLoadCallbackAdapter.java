/*
 * Passes a fetched ShoutcastInfo to showTrackInfo on the activity; on error it keeps the HTML in
 * lastErrorHtml only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev722938.app833853;

final class TrackLoadCallbackAdapter implements HtmlInfoTask.DownloadListener {
    
    final Audio469951 outer;
    final AudioItem item;
    
    TrackLoadCallbackAdapter(Audio469951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutCast) {
        outer.showTrackInfo(item, shoutCast);
    }
    
    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            outer.lastErrorHtml = html;
        }
    }
}
