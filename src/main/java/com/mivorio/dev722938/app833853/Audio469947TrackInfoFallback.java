/*
 * Runnable that opens Audio469947's track info dialog from the AudioItem alone, with no lookup
 * result; every field is assigned before refreshTrackInfoView and showDialog(2), so the dialog
 * reads current values.
 */
package com.mivorio.dev722938.app833853;

final class Audio469947TrackInfoFallback
	implements Runnable
{
	Audio469947TrackInfoFallback(Audio469947 audio469947, AudioItem audioitem)
	{
		audio = audio469947;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same outcome as a null track info: only the title and URL are filled before dialog 2
		// opens.
		audio.removeDialog(3);
		audio.stopTrackInfoTask();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.refreshTrackInfoView();
		audio.infoAvailable = true;
		audio.showDialog(2);
	}

	final Audio469947 audio;
	final AudioItem item;
}
