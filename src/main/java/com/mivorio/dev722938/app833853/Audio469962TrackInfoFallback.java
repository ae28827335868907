package com.mivorio.dev722938.app833853;

final class Audio469962TrackInfoFallback implements Runnable {
    final Audio469962 this$0;
    final AudioItem val$item;

    Audio469962TrackInfoFallback(Audio469962 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Same result as the callback with no track info. Artist, album, year and Shoutcast are
     * cleared, but the notification is recreated first.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissStatusBarNotification();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
