/*
 * Turns one track's tag lookup result into the owner's track info dialog. The title and
 * description always come from the bound track. Artist, album and year come from the result when
 * there is one, and stream text is always emptied. clearTrackInfoState runs after dialog 3 is
 * removed and before the fields are written.
 */
package com.mivorio.dev722938.app833853;

final class Audio469938TrackInfoListener implements TrackInfoCallback {
    private final AudioItem track;
    private final Audio469938 owner;

    Audio469938TrackInfoListener(final Audio469938 super_this, final AudioItem ai) {
        this.owner = super_this;
        this.track = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown with this track's fields.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = this.track.title;
        // Null info gives empty artist, album and year, so values from an earlier track never
        // show.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;

        // The dialog is prepared and the flag set before showDialog, so it shows these fields.
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
