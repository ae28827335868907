/*
 * Runnable that fills the owner's track info fields from the AudioItem alone. It closes dialog 3,
 * hides the progress indicator, refreshes the seek state and then opens dialog 2.
 */
package com.mivorio.dev722938.app833853;

/**
 * Fallback showing only title and description. The other fields are blanked so a previous track's
 * values never appear.
 */
final class Audio469965TrackInfoFallback implements Runnable {

	final Audio469965 owner;
	final AudioItem item;
	
	Audio469965TrackInfoFallback(Audio469965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
    	owner.hideIndeterminateProgress();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateSeekEnabled();
		// Set just before showDialog(2), so code that prepares that dialog already sees the info
		// marked as showing.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
