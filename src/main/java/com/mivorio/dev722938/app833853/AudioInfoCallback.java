/*
 * When track info arrives, closes dialog 3, stops the track-info load, and fills the activity's
 * track-info fields from the item's title and description plus the info's artist, album and year.
 * It then refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class AudioInfoCallback implements TrackInfoCallback {

    // Instance fields
    // ===============
    final AudioItem item;
    final Audio469939 audio;

    // Instance methods
    // ================

    AudioInfoCallback(Audio469939 a, AudioItem i) {

        this.audio = a;
        this.item = i;
    }

    // TrackInfoCallback Members
    // =========================

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);
        Audio469939.stopTrackInfoLoad(audio);

        audio.trackInfoTitle = item.title;
        // A null result leaves blank strings rather than nulls, so the views just show empty
        // fields.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio469939.updateTrackInfoViews(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
