/*
 * Shows the track info dialog for one track when no tag data is available. It closes dialog 3 and
 * calls clearTrackInfoState. It then writes the owner's trackInfo fields from the track, leaving
 * artist, album, year and stream text empty, calls prepareTrackInfoDialog, sets showingTrackInfo
 * and finally shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469938TrackInfoFallback implements Runnable {
    private final AudioItem track;
    private final Audio469938 owner;

    Audio469938TrackInfoFallback(final Audio469938 super_this, final AudioItem ai) {
        this.owner = super_this;
        this.track = ai;
    }

    @Override
    public final void run() {
        // Refreshes right after clearing, before the fields are set. The fields are then filled
        // from the track alone, with the rest left empty.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        
        owner.trackInfoTitle = this.track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;

        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
