/*
 * Fills the owner's track fields from a TrackInfo result and the AudioItem, then refreshes the
 * view and shows dialog 2, taking artist, album and year from the result when it is present.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	private final Audio469936 owner;
	
	private final AudioItem item;

	TrackInfoReadyCallback(Audio469936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackTitle = item.title;
		// A null result leaves these three fields as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
