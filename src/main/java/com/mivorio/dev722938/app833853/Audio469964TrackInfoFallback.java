/*
 * Runs when an item's tags cannot be read and fills the owner's track info from the item alone.
 * The steps keep a fixed order: dialog 3 goes away, the state is reset, the six fields are
 * written, the views are refreshed, and only then does dialog 2 open.
 */
package com.mivorio.dev722938.app833853;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio469964TrackInfoFallback implements Runnable {
    final Audio469964 owner;
    final AudioItem item;

    Audio469964TrackInfoFallback(Audio469964 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio469964.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio469964.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // The views are refreshed first, so dialog 2 never shows the previous track's fields.
        this.owner.showDialog(2);
    }
}
