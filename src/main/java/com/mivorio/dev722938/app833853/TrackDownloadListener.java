/*
 * Relays an HtmlInfoTask download to the Audio469944 screen. A result is shown as track info for
 * the bound item.
 */
package com.mivorio.dev722938.app833853;

final class TrackDownloadListener implements HtmlInfoTask.DownloadListener {
   final Audio469944 audio;
   final AudioItem item;

   TrackDownloadListener(Audio469944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastInfo) {
      this.audio.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 keep the received HTML in lastBadHtml. Any other error code is
      // ignored.
      if (errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
