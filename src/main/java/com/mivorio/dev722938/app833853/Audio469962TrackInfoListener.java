package com.mivorio.dev722938.app833853;

final class Audio469962TrackInfoListener implements TrackInfoCallback {
    final Audio469962 this$0;
    final AudioItem val$item;

    Audio469962TrackInfoListener(Audio469962 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // trackInfo may be null; artist, album and year are then cleared so nothing from an
        // earlier item shows.
        this.this$0.removeDialog(3);
        this.this$0.dismissStatusBarNotification();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        // Set before the notification is recreated. Audio469962TrackInfoFallback recreates the notification
        // before filling the fields.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
