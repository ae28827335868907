/*
 * Fills the activity's track-info fields from the selected item and the fetched TrackInfo, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    
    final Audio469951 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Audio469951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio469951.clearLoadingState(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio469951.resetTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
