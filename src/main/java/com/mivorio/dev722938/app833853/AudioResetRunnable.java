/*
 * Shows track info using only the item's title and description, after closing dialog 3 and
 * stopping the track-info load. Artist, album, year and shoutcast fields are cleared, the views
 * refreshed and dialog 2 opened.
 */
package com.mivorio.dev722938.app833853;

final class AudioResetRunnable implements Runnable {

    // Instance fields
    // ===============

    final AudioItem item;
    final Audio469939 audio;

    // Instance methods
    // ================

    AudioResetRunnable(Audio469939 a, AudioItem i) {

        this.audio = a;
        this.item = i;
    }

    // Runnable Members
    // ================

    @Override
    public final void run() {

        audio.removeDialog(3);
        Audio469939.stopTrackInfoLoad(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio469939.updateTrackInfoViews(audio);

        // The flag is set before showDialog so that it already holds when the dialog opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
