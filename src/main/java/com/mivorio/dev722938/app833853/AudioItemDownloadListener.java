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
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 keep the returned text. Every other code is ignored.
        if (i == -3 || i == -1) {
            audio.lastHtml = s;
        }
    }
}
