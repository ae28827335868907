/*
 * A TrackInfoCallback that turns a metadata lookup for one AudioItem into the track-info dialog of
 * an Audio469957 activity. onTrackInfo removes dialog 3, calls stopTrackInfoTask, fills the
 * activity's track-info fields from the stored item and the TrackInfo, resets the view and opens
 * dialog 2.
 */
package com.mivorio.dev722938.app833853;

final class Audio469957TrackInfoListener implements TrackInfoCallback {
  Audio469957TrackInfoListener(final Audio469957 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoTask();
    // The title always comes from the stored item, never from the TrackInfo.
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
    // item are not shown.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
  final Audio469957 outer;
  final AudioItem item;
}
