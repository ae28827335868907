/*
 * Forwards the outcome of one item's page download to Audio469949. A parsed result goes to
 * showTrackInfo with the item captured at construction, and some failures leave their HTML in
 * lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoDownloadListener49 implements HtmlInfoTask.DownloadListener
{
    final Audio469949 owner;
    final AudioItem item;

    TrackInfoDownloadListener49(Audio469949 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only codes -1 and -3 keep the HTML on the owner. Any other error code is ignored.
        if (responseCode == -3 || responseCode == -1)
            owner.lastBadHtml = html;
    }
}
