/*
 * Receives looked-up track metadata for one AudioItem and shows it on the Audio469966 screen. It
 * fills the screen's trackInfo fields from the item and the TrackInfo, refreshes the views, then
 * opens dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469966TrackInfoListener implements TrackInfoCallback {
	
	final AudioItem item;
	
final com.mivorio.dev722938.app833853.Audio469966 outer;


Audio469966TrackInfoListener(com.mivorio.dev722938.app833853.Audio469966 audio469966, AudioItem pAudioItem)
	{
		outer = audio469966;
		item = pAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		// State is cleared before the fields are filled, so clearing cannot wipe the new values.
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog; only the artist, album and year become empty,
        // so values from an earlier track cannot stay on screen.
        if(trackInfo != null)
        {
		    outer.trackInfoArtist = trackInfo.artist;
		    outer.trackInfoAlbum = trackInfo.album;
		    outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
		// The shoutcast field is always emptied here, since this path never carries stream info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
