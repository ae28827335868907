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
		// Dialog 3 is removed and the task stopped before dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result still shows the item's title and description, with empty artist, album and
		// year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoFields();
		owner.showDialog(2);
	}
	
}
