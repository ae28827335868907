/*
 * Callback that turns one TrackInfo lookup for an AudioItem into the activity's track info fields
 * and opens dialog 2. Its steps keep a fixed order: dialog 3 is removed, the fields are reset and
 * filled, the text is refreshed, and only then is showingTrackInfo set and the dialog shown.
 */
package com.mivorio.dev722938.app833853;

/**
 * Fields are reset and refilled on each call, so nothing carries over from an earlier item. A null
 * trackInfo gives empty artist, album and year, and the Shoutcast text is always cleared.
 */
final class Audio469945TrackInfoListener implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio469945.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio469945.refreshTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio469945 audio;

	final AudioItem item;

	 Audio469945TrackInfoListener(final Audio469945 parent,final AudioItem audioItem) {
		super();
		this.audio = parent;
		this.item = audioItem;
	}
}
