/*
 * Runnable that opens Audio469962's track-info dialog from the track's own title and description
 * when no metadata can be read.
 */
package com.mivorio.dev722938.app833853;

final class Audio469962TrackInfoFallback implements Runnable {
    final Audio469962 outer;
    final AudioItem val$item;

    Audio469962TrackInfoFallback(Audio469962 activity, AudioItem item) {
        this.outer = activity;
        this.val$item = item;
    }

    /**
     * Same result as the callback with no track info. Artist, album, year and Shoutcast are
     * cleared, but the notification is recreated first.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.dismissStatusBarNotification();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        // prepareTrackInfoDialog runs only after every field is set, so the prepared dialog never
        // mixes this track's text with an earlier track's.
        this.outer.prepareTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
