package com.mivorio.dev722938.app833853;

final class Audio469935TrackInfoFallback implements Runnable
{
	final Audio469935 this$0;
	final AudioItem val$item;

	Audio469935TrackInfoFallback(Audio469935 audio469935, AudioItem audioitem)
	{
		this.this$0 = audio469935;
		this.val$item = audioitem;
	}

	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Audio469935.stopTrackInfoRequest(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio469935.updateTrackInfoView(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
