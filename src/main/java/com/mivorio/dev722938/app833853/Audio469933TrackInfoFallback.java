package com.mivorio.dev722938.app833853;

final class Audio469933TrackInfoFallback implements Runnable
{
	final Audio469933 this$0;
	final AudioItem val$item;

	Audio469933TrackInfoFallback(Audio469933 audio469933, AudioItem audioitem)
	{
		this.this$0 = audio469933;
		this.val$item = audioitem;
	}

	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Audio469933.stopTrackInfoRequest(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio469933.updateTrackInfoView(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
