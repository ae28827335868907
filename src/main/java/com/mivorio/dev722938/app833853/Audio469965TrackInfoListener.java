/*
 * Callback for a metadata lookup on one AudioItem. When the TrackInfo arrives, it closes dialog 3
 * and copies the item's title and description, plus the result's artist, album and year, into the
 * owner. It then opens dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469965TrackInfoListener implements TrackInfoCallback {

	final Audio469965 owner;
	final AudioItem item;
	
	Audio469965TrackInfoListener(Audio469965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// The owner's fields and showingTrackInfo are all set before showDialog(2), so the dialog
		// reads current values.
		owner.removeDialog(3);
    	owner.hideIndeterminateProgress();
    	owner.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked, so the dialog
		// shows only title and description.
		if (ti != null) {
	    	owner.trackInfoArtist = ti.artist;
	    	owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
    	owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
    	owner.updateSeekEnabled();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
