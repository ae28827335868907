/*
 * A TrackInfoCallback that shows a metadata lookup result for one AudioItem in dialog 2 of an
 * Audio469958 activity. onTrackInfo removes dialog 3 and calls stopTrackInfoTask, then takes the
 * title and description from the stored item and the artist, album and year from the TrackInfo
 * when one is given. refreshTrackInfoView runs before the dialog is opened.
 */
package com.mivorio.dev722938.app833853;

final class Audio469958TrackInfoListener
    implements TrackInfoCallback
{

    final Audio469958 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the gathered details.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, these fields are blanked so values from an earlier track are not
            // shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the track info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        // Set before showDialog(2), after all fields are filled.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio469958TrackInfoListener(Audio469958 audio469958, AudioItem audioitem)
    {
        outer = audio469958;
        item = audioitem;
    }
}
