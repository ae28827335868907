/*
 * Fills the owner's track info fields from the track alone, with artist, album, year and stream
 * text empty. Dialog 3 is closed and the request stopped first. The view update comes before
 * showDialog(2), so the dialog shows these values.
 */
package com.mivorio.dev722938.app833853;

final class Audio469935TrackInfoFallback implements Runnable
{
	final Audio469935 outer;
	final AudioItem val$item;

	Audio469935TrackInfoFallback(Audio469935 audio469935, AudioItem audioitem)
	{
		this.outer = audio469935;
		this.val$item = audioitem;
	}

	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		Audio469935.stopTrackInfoRequest(this.outer);
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		Audio469935.updateTrackInfoView(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
