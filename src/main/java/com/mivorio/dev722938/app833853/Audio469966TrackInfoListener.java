package com.mivorio.dev722938.app833853;

final class Audio469966TrackInfoListener implements TrackInfoCallback {
	
	final AudioItem item;
	
final com.mivorio.dev722938.app833853.Audio469966 this$0;


Audio469966TrackInfoListener(com.mivorio.dev722938.app833853.Audio469966 audio469966, AudioItem pAudioItem)
	{
		this$0 = audio469966;
		item = pAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		// State is cleared before the fields are filled, so clearing cannot wipe the new values.
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
		    this$0.trackInfoArtist = trackInfo.artist;
		    this$0.trackInfoAlbum = trackInfo.album;
		    this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
