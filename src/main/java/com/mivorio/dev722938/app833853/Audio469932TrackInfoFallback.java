/*
 * Runnable that opens the track info dialog for one track using only what the track itself
 * carries. The order matters: dialog 3 is removed and the lookup stopped, every trackInfo field is
 * written, the view is refreshed, and only then is dialog 2 shown, so it reads the new values.
 */
package com.mivorio.dev722938.app833853;

final class Audio469932TrackInfoFallback implements Runnable {
    final Audio469932 outer;

    final AudioItem item;

    Audio469932TrackInfoFallback(Audio469932 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the same dialog as a successful lookup, but every tag field is empty. Only the
        // title and description come from the item.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoView();

        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
