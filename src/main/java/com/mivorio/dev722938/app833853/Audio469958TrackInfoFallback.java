/*
 * A Runnable that opens dialog 2 on an Audio469958 activity for one AudioItem without using any
 * lookup result. Artist, album, year and the Shoutcast text are set empty, refreshTrackInfoView is
 * called, and showingTrackInfo is set just before showDialog(2).
 */
package com.mivorio.dev722938.app833853;

final class Audio469958TrackInfoFallback
    implements Runnable
{

    final Audio469958 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        // Unlike the TrackInfoCallback path, stopTrackInfoTask runs here before the fields are filled.
        // Only the title and description come from the item.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio469958TrackInfoFallback(Audio469958 audio469958, AudioItem audioitem)
    {
        outer = audio469958;
        item = audioitem;
    }
}
