/*
 * Relays the outcome of an HtmlInfoTask download for one AudioItem to audio: a result is shown
 * through showTrackInfo, and some failures keep the failing url in lastHtml.
 */
package com.mivorio.dev722938.app833853;

final class AudioItemDownloadListener implements HtmlInfoTask.DownloadListener {
    final Audio469941 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio469941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorId) {
        // Only failure codes -3 and -1 keep the url. Every other code is ignored.
        if (errorId == -3 || errorId == -1) {
            audio.lastHtml = url;
        }
    }
}
