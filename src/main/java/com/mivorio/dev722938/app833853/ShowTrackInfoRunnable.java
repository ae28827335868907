/*
 * Shows the owner's track info dialog built only from the AudioItem: the title and description are
 * copied in, and artist, album, year and shoutcast are blanked before the view is refreshed.
 */
package com.mivorio.dev722938.app833853;

final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio469936 owner;
	
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio469936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
