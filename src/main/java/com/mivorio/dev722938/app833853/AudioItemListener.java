/*
 * Forwards the result of an HtmlInfoTask download to the activity. A parsed ShoutcastInfo goes to
 * showTrackInfo for this item; on error code -3 or -1 the raw HTML is kept in lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

final class AudioItemListener implements HtmlInfoTask.DownloadListener {

    // Instance fields
    // ===============

    final AudioItem item;
    final Audio469939 audio;

    // Instance methods
    // ================

    AudioItemListener(Audio469939 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    // DownloadListener Members
    // ========================

    @Override
    public final void onResult(ShoutcastInfo icyInfo) {

        audio.showTrackInfo(item, icyInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {

        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
