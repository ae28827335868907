/*
 * Copies a TrackInfo result for one AudioItem into the outer Audio469955's track info fields,
 * after removing dialog 3 and hiding the progress message, then refreshes the view and opens
 * dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Audio469955 outer;
	final AudioItem item;

	TrackInfoCallbackListener(Audio469955 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.hideProgressMessage();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoView();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
