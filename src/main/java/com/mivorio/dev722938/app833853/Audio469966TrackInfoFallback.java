package com.mivorio.dev722938.app833853;

final class Audio469966TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	
final com.mivorio.dev722938.app833853.Audio469966 this$0;


Audio469966TrackInfoFallback(com.mivorio.dev722938.app833853.Audio469966 audio469966, AudioItem pAudioItem)
	{
		this$0 = audio469966;
		item = pAudioItem;
	}

	@Override
	public final void run() {
		// Same display as the lookup callback, but every metadata field is left empty.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		// Only the title and description come from the item itself.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
