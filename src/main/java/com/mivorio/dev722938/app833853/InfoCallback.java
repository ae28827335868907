/*
 * Receives track info for one AudioItem and turns it into the activity's track-info dialog. It
 * clears the other dialogs, fills the trackInfo fields from the item and the info, refreshes the
 * view and shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class InfoCallback
implements TrackInfoCallback
{
	final Audio469942 activity;
	final AudioItem item;
	
	InfoCallback(Audio469942 parent, AudioItem item)
	{
		this.activity = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 and the wait dialog are removed before dialog 2 is shown, so they do not stay
		// open behind it.
		activity.removeDialog(3);
		activity.dismissWaitDialog();
		// The title comes from the item, so a null result still gives the dialog a title.
		activity.trackInfoTitle = item.title;
		// With no track info, the artist, album and year fields are set to empty strings. The
		// Shoutcast field is always cleared here.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// The description always comes from the item, never from the fetched info.
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
