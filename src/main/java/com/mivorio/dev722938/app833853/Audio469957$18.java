package com.mivorio.dev722938.app833853;

/**
 * This fills the same fields as the track info callback, with artist, album and year empty. Here
 * access$5500 runs before the fields are set.
 */
final class Audio469957$18 implements Runnable {
  Audio469957$18(final Audio469957 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audio469957.access$5300(this.outer);
    Audio469957.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio469957.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
  final Audio469957 outer;
  final AudioItem item;
}
