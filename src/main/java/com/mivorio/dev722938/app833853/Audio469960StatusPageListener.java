/*
 * Forwards the outcome of one track's status-page download to the owning Audio469960. A result
 * goes to showTrackInfo together with the track, and errors -3 and -1 leave the failing URL in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

/**
 * Listener for one track's HTML info download; received Shoutcast info is passed to the owner
 * together with that track.
 */
final class Audio469960StatusPageListener implements HtmlInfoTask.DownloadListener {
    Audio469960StatusPageListener(Audio469960 audio469960, AudioItem audioitem) {
        owner = audio469960;
        track = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(track, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int errorId) {
        // Only codes -3 and -1 keep the status page url; other errors are ignored.
        if (errorId == -3 || errorId == -1)
            owner.lastBadHtml = url;
    }

    final Audio469960 owner;
    final AudioItem track;
}
