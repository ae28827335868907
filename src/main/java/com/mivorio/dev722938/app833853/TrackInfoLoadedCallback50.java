/*
 * Handles a finished track info lookup on Audio469950. It removes dialog 3, fills the screen's
 * track info fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoLoadedCallback50 implements TrackInfoCallback {


	final AudioItem track;
	final Audio469950 audio;

	TrackInfoLoadedCallback50(Audio469950 paramAudio, AudioItem paramAudioItem) {
		audio = paramAudio;
		track = paramAudioItem;
	}

	/**
	 * When no info arrives, artist, album and year are blanked so values from an earlier track are
	 * not shown. The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.audio.removeDialog(3);
		// NothingCallable is called before any field is written, and NothingOverridable is called
		// once all of them are set, just ahead of the dialog.
		this.audio.NothingCallable();
		this.audio.trackInfoTitle = this.track.title;
		if (paramTrackInfo != null) {
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		this.audio.NothingOverridable();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
