/*
 * Passes a downloaded ShoutcastInfo to the owner's showTrackInfo for the bound item; on error it
 * only keeps the error HTML, and only for codes -3 and -1.
 */
package com.mivorio.dev722938.app833853;

final class TrackInfoDownloadListener implements HtmlInfoTask.DownloadListener {

	private final Audio469936 owner;
	
	private final AudioItem item;

	TrackInfoDownloadListener(Audio469936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public void onError(String errorHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = errorHtml;
		}
	}
}
