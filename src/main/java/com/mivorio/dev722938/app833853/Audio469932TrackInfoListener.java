/*
 * Receives one track's tag lookup result and shows it in the owner's track info dialog. The steps
 * are fixed: close dialog 3, stop the lookup, write every trackInfo field on the outer object,
 * refresh the view, set trackInfoShowing, then show dialog 2. The dialog is therefore built from
 * the values just written.
 */
package com.mivorio.dev722938.app833853;

final class Audio469932TrackInfoListener implements TrackInfoCallback {
    final Audio469932 outer;

    final AudioItem item;

    Audio469932TrackInfoListener(Audio469932 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info still opens the dialog, showing only the item's title and description.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();

        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoView();

        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
