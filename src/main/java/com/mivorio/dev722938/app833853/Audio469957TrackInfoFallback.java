/*
 * A Runnable that opens dialog 2 on an Audio469957 activity for one AudioItem using only that
 * item's own data. It removes dialog 3 and calls stopTrackInfoTask first, writes every track-info
 * field, calls refreshTrackInfoView, and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev722938.app833853;

/**
 * This fills the same fields as the track info callback, with artist, album and year empty.
 */
final class Audio469957TrackInfoFallback implements Runnable {
  Audio469957TrackInfoFallback(final Audio469957 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoTask();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
  final Audio469957 outer;
  final AudioItem item;
}
