/*
 * TrackInfoCallback that turns a finished lookup for one AudioItem into Audio469947's info dialog:
 * it closes loading dialog 3, stops the task, takes title and URL from the item and artist, album
 * and genre from the result, refreshes the view, then opens dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469947TrackInfoListener
	implements TrackInfoCallback
{
	Audio469947TrackInfoListener(Audio469947 audio469947, AudioItem audioitem)
	{
		audio = audio469947;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.stopTrackInfoTask();
		audio.infoTitle = item.title;
		// Missing track info still opens dialog 2, with artist, album and genre blanked so values
		// from a previous item don't show.
		if (trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoGenre = trackinfo.genre;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment field is always emptied here; the lookup result never supplies it.
		audio.infoComment = "";
		audio.infoUrl = item.uri;
		audio.refreshTrackInfoView();
		audio.infoAvailable = true;
		audio.showDialog(2);
	}

	final Audio469947 audio;
	final AudioItem item;
}
