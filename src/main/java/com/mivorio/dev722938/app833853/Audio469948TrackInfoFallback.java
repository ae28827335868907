/*
 * Runnable that fills Audio469948's track info fields from one AudioItem, with no lookup result,
 * and opens dialog 2; clearTrackInfo runs before any field is assigned, and checkLogo and
 * showingTrackInfo come before showDialog.
 */
package com.mivorio.dev722938.app833853;

/**
 * Shows the track info dialog with only the item's own title and description.
 *
 */
final class Audio469948TrackInfoFallback implements Runnable {
	Audio469948TrackInfoFallback(final Audio469948 activity, final AudioItem aAudioItem) {
		outer = activity;
		item = aAudioItem;
	}

    @Override
	public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // Artist, album and year stay empty because only the item's own title and description are
        // known.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // The Shoutcast text is emptied as well, so status text left from an earlier station
        // lookup doesn't show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.checkLogo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

	private final Audio469948 outer;
	private final AudioItem item;
}
