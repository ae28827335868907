/*
 * Runnable that fills the track info fields from the item alone and opens dialog 2. resetTrackInfo
 * runs before the fields are set and refreshTrackInfoText after them, so the dialog text is
 * rebuilt before showingTrackInfo is raised.
 */
package com.mivorio.dev722938.app833853;

/**
 * Same outcome as a null TrackInfo in the callback: only title and description come from item, and
 * every other field is left empty.
 */
final class Audio469945TrackInfoFallback implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio469945.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio469945.refreshTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio469945 audio;

	final AudioItem item;

	 Audio469945TrackInfoFallback(final Audio469945 parent,final AudioItem audioItem) {
		super();
		this.audio = parent;
		this.item = audioItem;
	}
}
