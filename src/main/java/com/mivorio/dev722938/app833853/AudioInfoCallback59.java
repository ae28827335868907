/*
 * Receives looked-up track metadata for one AudioItem and shows it on the Audio469959 screen,
 * filling the owner's trackInfo fields from the item and the TrackInfo before opening dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class AudioInfoCallback59 implements TrackInfoCallback {
	final Audio469959 owner;
	final AudioItem item;

	AudioInfoCallback59(Audio469959 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);

		// Progress updates end before the fields are replaced and the dialog opens.
		owner.endProgressUpdate();
		owner.trackInfoTitle = item.title;

		// With null info the artist, album and year are blanked, so values from a previously shown
		// track are not displayed.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The owner's image loading takes the place of a views refresh and runs after every field
		// is set.
		owner.loadTrackInfoImage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
