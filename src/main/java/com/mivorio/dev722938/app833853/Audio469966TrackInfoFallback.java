/*
 * Shows track info for one AudioItem on the Audio469966 screen when no metadata is available,
 * using only the item's own title and description.
 */
package com.mivorio.dev722938.app833853;

final class Audio469966TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	
final com.mivorio.dev722938.app833853.Audio469966 outer;


Audio469966TrackInfoFallback(com.mivorio.dev722938.app833853.Audio469966 audio469966, AudioItem pAudioItem)
	{
		outer = audio469966;
		item = pAudioItem;
	}

	@Override
	public final void run() {
		// Same display as the lookup callback, but every metadata field is left empty.
		outer.removeDialog(3);
		// Clearing comes first so the fields set below are the ones the views show.
		outer.clearTrackInfoState();
		// Only the title and description come from the item itself.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		// The flag is raised before dialog 2 is shown, so the screen already counts the info as
		// showing when the dialog opens.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
