/*
 * Receives the result of one track's metadata lookup and shows it on the owning Audio469960. It
 * closes loading dialog 3 and stops the lookup before touching any field. Title and description
 * come from the track and the rest from the result; then the view is refreshed and dialog 2
 * opened.
 */
package com.mivorio.dev722938.app833853;

/**
 * Fills the owner's track-info fields, then replaces dialog 3 with dialog 2.
 */
final class Audio469960TrackInfoListener implements TrackInfoCallback {
    Audio469960TrackInfoListener(Audio469960 audio469960, AudioItem audioitem) {
        owner = audio469960;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.trackInfoTitle = track.title;
        // Without TrackInfo, artist, album and year are blanked; title and description always come
        // from the track.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Metadata lookups carry no server statistics, so the Shoutcast section is always hidden
        // on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        // Set before showDialog so the dialog is built in track-info mode.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio469960 owner;
    final AudioItem track;
}
