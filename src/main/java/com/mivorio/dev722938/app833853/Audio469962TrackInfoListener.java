/*
 * Receives the outcome of one track's metadata lookup for Audio469962 and shows it in dialog 2.
 * Loading dialog 3 is removed first, then the notification is dismissed and the info fields are
 * filled from the track and the result. The dialog is prepared before it is shown.
 */
package com.mivorio.dev722938.app833853;

final class Audio469962TrackInfoListener implements TrackInfoCallback {
    final Audio469962 outer;
    final AudioItem val$item;

    Audio469962TrackInfoListener(Audio469962 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // trackInfo may be null; artist, album and year are then cleared so nothing from an
        // earlier item shows.
        this.outer.removeDialog(3);
        this.outer.dismissStatusBarNotification();
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Metadata lookups carry no server statistics, so the Shoutcast field is always blank on
        // this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.prepareTrackInfoDialog();
        // Set before the notification is recreated. Audio469962TrackInfoFallback recreates the notification
        // before filling the fields.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
