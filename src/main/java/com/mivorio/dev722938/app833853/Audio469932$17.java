package com.mivorio.dev722938.app833853;

final class Audio469932$17 implements TrackInfoCallback {
    final Audio469932 outer;

    final AudioItem item;

    Audio469932$17(Audio469932 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // A null info still opens the dialog, showing only the item's title and description.
        outer.removeDialog(3);
        Audio469932.access$5300(outer);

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

        Audio469932.access$5100(outer);

        outer.trackInfoShowing = true;
        Audio469932.access$5500(outer);
        outer.showDialog(2);
    }
}
