/*
 * Receives a finished track info lookup for one item, loads it into Audio469949's track info
 * fields, and then shows dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoLoadedCallback49 implements TrackInfoCallback
{
    final Audio469949 owner;
    final AudioItem item;

    TrackInfoLoadedCallback49(Audio469949 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the fields. When trackInfo is null, artist, album and year fall
     * back to empty strings, and the Shoutcast field is always cleared. All fields are set before
     * applyTrackInfoFields and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        // The owner's lookup state is reset before any field is written. Title and description
        // then come from the item, and the other fields come from trackInfo or are blank.
        owner.resetTrackInfoState();

        // set default info
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.applyTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
