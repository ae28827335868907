package com.mivorio.dev722938.app833853;

final class EmptyTrackInfoRunnable implements Runnable
{
    final Audio469949 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio469949 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same result as having no track info: title and description of the item.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);

        owner.resetTrackInfoState();


        // set default info
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.applyTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
