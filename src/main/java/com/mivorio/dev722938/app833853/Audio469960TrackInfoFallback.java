/*
 * Runnable run on the owning Audio469960 when a track's metadata can't be read. It closes loading
 * dialog 3, stops the lookup, fills the owner's info fields from the track alone, refreshes the
 * info view and opens dialog 2 in track-info mode.
 */
package com.mivorio.dev722938.app833853;

/**
 * Fallback that shows dialog 2 using only the track's own title and description, leaving every
 * other field blank.
 */
final class Audio469960TrackInfoFallback implements Runnable {
    Audio469960TrackInfoFallback(Audio469960 audio469960, AudioItem audioitem) {
        owner = audio469960;
        track = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio469960 owner;
    final AudioItem track;
}
