/*
 * Receives the outcome of a page lookup for one AudioItem. A parsed result goes to the owner's
 * showTrackInfo together with that item. A failure with try status -3 or -1 stores the returned
 * page on the owner.
 */
package com.mivorio.dev722938.app833853;

/**
 * Bound to one item, so results for it are routed back to the owner.
 */
final class Audio469965StatusPageListener implements HtmlInfoTask.DownloadListener {

	final Audio469965 owner;
	final AudioItem item;
	
	Audio469965StatusPageListener(Audio469965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onResult(ShoutcastInfo result) {
    	owner.showTrackInfo(item, result);
    }
    
	@Override
    public final void onError(String html, int tryStatus) {
		// Keep the page returned for these failed tries
		if (tryStatus == -3 || tryStatus == -1) {
			// Only the most recent such page is kept.
			owner.lastBadHtml = html;
		}
    }
}
