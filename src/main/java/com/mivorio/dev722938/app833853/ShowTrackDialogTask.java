/*
 * Swaps dialog 3 for dialog 2 on the Audio469950 activity, first filling its track-info fields
 * from the item's title and description and clearing artist, album, year and shoutcast text, then
 * setting showingTrackInfo.
 */
package com.mivorio.dev722938.app833853;

final class ShowTrackDialogTask implements Runnable {
    
    
	final AudioItem item;
    final Audio469950 audio;

    ShowTrackDialogTask(Audio469950 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.NothingCallable();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.NothingOverridable();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
