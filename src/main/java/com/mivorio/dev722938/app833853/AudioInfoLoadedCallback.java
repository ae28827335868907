/*
 * Handles a track-info lookup result for one AudioItem: it removes dialog 3 and the progress
 * indicator, copies the item's title and description and the result's artist, album and year into
 * audio's fields, then shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class AudioInfoLoadedCallback implements TrackInfoCallback {
    final Audio469941 audio;
    final AudioItem item;

    AudioInfoLoadedCallback(Audio469941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.hideProgressIndicator();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.maybePrepareTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
