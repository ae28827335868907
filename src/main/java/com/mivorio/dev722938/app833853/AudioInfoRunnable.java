/*
 * Closes dialog 3, ends the owner's progress updates, sets the owner's track-info fields from the
 * item's title and description, then loads the image and shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class AudioInfoRunnable implements Runnable {
	final Audio469959 owner;
	final AudioItem item;

	AudioInfoRunnable(Audio469959 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.endProgressUpdate();

		// Show the song info without any metadata.
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, so none of the owner's
		// earlier values for them remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoImage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
