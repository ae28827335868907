/*
 * Receives the outcome of an HtmlInfoTask status-page download for one AudioItem on behalf of an
 * Audio469957 activity. A parsed ShoutcastInfo goes to the activity's showTrackInfo together with
 * the stored item, and some error codes leave the returned HTML on the activity.
 */
package com.mivorio.dev722938.app833853;

final class Audio469957StatusPageListener implements HtmlInfoTask.DownloadListener {
  Audio469957StatusPageListener(final Audio469957 activity, AudioItem audioItem) {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(final ShoutcastInfo si) {
    this.outer.showTrackInfo(this.item, si);
  }

  @Override
  public final void onError(final String html, final int result) {
    // Only results -3 and -1 keep the returned HTML in lastBadHtml. Other results are ignored.
    switch (result) {
      case -3: 
      case -1: 
        this.outer.lastBadHtml = html;
      break;
    }
  }
  final Audio469957 outer;
  final AudioItem item;
}
