/*
 * Receives the outcome of an HTML stream-info download for one track. A result goes to the owner's
 * showTrackInfo together with the track this listener was built for, and selected errors record
 * the failing url in the owner's lastBadUrl.
 */
package com.mivorio.dev722938.app833853;

final class Audio469932StatusPageListener implements HtmlInfoTask.DownloadListener {
    final Audio469932 outer;

    final AudioItem item;

    Audio469932StatusPageListener(Audio469932 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorId) {
        // Only error ids -3 and -1 record the url. Any other error leaves lastBadUrl as it
        // was.
        if (errorId == -3 || errorId == -1) {
            outer.lastBadUrl = url;
        }
    }
}
