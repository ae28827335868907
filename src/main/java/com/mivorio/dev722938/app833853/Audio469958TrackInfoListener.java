package com.mivorio.dev722938.app833853;

// Referenced classes of package com.mivorio.dev722938.app833853:
//            Audio469958, AudioItem

final class Audio469958TrackInfoListener
    implements TrackInfoCallback
{

    final Audio469958 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the gathered details.
        this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, these fields are blanked so values from an earlier track are not
            // shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the track info holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoView();
        // Set before showDialog(2), after all fields are filled.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio469958TrackInfoListener(Audio469958 audio469958, AudioItem audioitem)
    {
        this$0 = audio469958;
        item = audioitem;
    }
}
