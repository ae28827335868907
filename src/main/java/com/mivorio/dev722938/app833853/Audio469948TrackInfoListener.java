/*
 * TrackInfoCallback that turns a finished track info read for one AudioItem into Audio469948's
 * info dialog; the title and description always come from the item, and the artist, album and year
 * from the TrackInfo when one is given.
 */
package com.mivorio.dev722938.app833853;

/**
 * Callback that shows the track info dialog once the track info has been read.
 *
 */
final class Audio469948TrackInfoListener implements TrackInfoCallback {
	Audio469948TrackInfoListener(final Audio469948 activity, final AudioItem aAudioItem) {
		outer = activity;
		item = aAudioItem;
	}

    @Override
	public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The previous info is cleared first, so nothing from an earlier item survives into this
        // dialog.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with an empty artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always emptied here, so station status from an earlier lookup never shows beside file
        // tags.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is set before showDialog, so it reads the new values.
        outer.checkLogo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

	private final Audio469948 outer;
	private final AudioItem item;
}
