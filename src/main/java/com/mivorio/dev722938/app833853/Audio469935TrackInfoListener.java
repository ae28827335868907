package com.mivorio.dev722938.app833853;

final class Audio469935TrackInfoListener implements TrackInfoCallback
{
	final Audio469935 this$0;
	final AudioItem val$item;

	Audio469935TrackInfoListener(Audio469935 audio469935, AudioItem audioitem)
	{
		this.this$0 = audio469935;
		this.val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		this.this$0.removeDialog(3);
		Audio469935.stopTrackInfoRequest(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio469935.updateTrackInfoView(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
