/*
 * Receives the tags read for one item and turns them into the owner's track info dialog, in the
 * same order as the fallback runnable: close dialog 3, reset the state, fill the fields, refresh
 * the views, then show dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469964TrackInfoListener implements TrackInfoCallback {
    final Audio469964 owner;
    final AudioItem item;

    Audio469964TrackInfoListener(Audio469964 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed, the state is reset and the title and description always come from the
     * item. A null tags result leaves artist, album and year blank rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo tags) {
        this.owner.removeDialog(3);
        Audio469964.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(tags != null) {
            this.owner.trackInfoArtist = tags.artist;
            this.owner.trackInfoAlbum = tags.album;
            this.owner.trackInfoYear = tags.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // This callback never supplies stream statistics, so the Shoutcast field is always cleared
        // and no figures from an earlier live lookup remain.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are refreshed before dialog 2 is shown, so the dialog opens with the new
        // values.
        Audio469964.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
