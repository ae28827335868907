/*
 * Shows the track info dialog from the item's own title and description without reading tags. It
 * stops any running tag task, blanks the other fields, refreshes the view and shows the dialog.
 */
package com.mivorio.dev722938.app833853;

final class ShowTrackInfoRunnable44 implements Runnable {
   final Audio469944 audio;
   final AudioItem item;

   ShowTrackInfoRunnable44(Audio469944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fills the same fields as TrackInfoLoadedCallback, but only title and description carry
      // values.
      this.audio.removeDialog(3);
      this.audio.stopTrackInfoTask();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshTrackInfoView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
