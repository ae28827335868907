/*
 * Takes looked-up track details and copies them into the Audio469944 screen's fields, together
 * with the item's title and description. It then refreshes that view and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio469944 audio;
   final AudioItem item;

   TrackInfoLoadedCallback(Audio469944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.stopTrackInfoTask();
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The Shoutcast text is always cleared on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshTrackInfoView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
