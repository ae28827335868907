/*
 * Runnable that opens the track info dialog with only the AudioItem's title and description,
 * leaving artist, album, year and shoutcast blank, by the same steps TrackInfoCallbackListener
 * takes for a null info.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoFallbackTask implements Runnable {
	final Audio469955 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Audio469955 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideProgressMessage();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoView();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
