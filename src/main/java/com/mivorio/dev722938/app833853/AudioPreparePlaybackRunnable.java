/*
 * Shows track info for one AudioItem without looked-up metadata: it removes dialog 3 and the
 * progress indicator, sets title and description from the item, blanks artist, album, year and
 * shoutcast, and shows dialog 2, matching the null-info path of AudioInfoLoadedCallback.
 */
package com.mivorio.dev722938.app833853;

final class AudioPreparePlaybackRunnable implements Runnable {
    final Audio469941 audio;
    final AudioItem item;

    AudioPreparePlaybackRunnable(Audio469941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideProgressIndicator();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.maybePrepareTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
