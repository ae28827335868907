/*
 * A Runnable that shows track info for an item using only what the item itself holds, with no
 * lookup result.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoFallback
implements Runnable
{
	final Audio469942 activity;
	final AudioItem item;
	
	TrackInfoFallback(Audio469942 parent, AudioItem item)
	{
		this.activity = parent;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same display as the track-info callback, but with no lookup result. Only title and
		// description come from the item, and everything else is blank.
		activity.removeDialog(3);
		activity.dismissWaitDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		// showingTrackInfo is set after the view is refreshed and before dialog 2 is shown, which
		// is the same order the loaded callbacks use.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
