package com.mivorio.dev722938.app833853;

// Referenced classes of package com.mivorio.dev722938.app833853:
//            Audio469958, AudioItem

final class Audio469958TrackInfoFallback
    implements Runnable
{

    final Audio469958 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        // Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled.
        // Only the title and description come from the item.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio469958TrackInfoFallback(Audio469958 audio469958, AudioItem audioitem)
    {
        this$0 = audio469958;
        item = audioitem;
    }
}
