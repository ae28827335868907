/*
 * Opens the same track-info dialog as TrackInfoDialogCallback but with no fetched details: title
 * and description come from the item, every other field is blanked, and dialog 3 is replaced by
 * dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoFallbackRunnable implements Runnable {
    
    final Audio469951 outer;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio469951 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio469951.clearLoadingState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio469951.resetTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
