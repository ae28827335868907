/*
 * HtmlInfoTask callback for one AudioItem. A successful ShoutcastInfo result is passed with that
 * item to the activity's showTrackInfo, and error text is stored in lastErrorHtml only for some
 * error codes.
 */
package com.mivorio.dev722938.app833853;

final class TrackLoadListener implements HtmlInfoTask.DownloadListener {


	final AudioItem item;
	final Audio469950 audio;


	TrackLoadListener(Audio469950 paramAudio, AudioItem paramAudioItem) {
		audio = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo paramShoutcastInfo) {
		audio.showTrackInfo(item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only these result codes keep the returned text
		if ((paramInt == -3) || (paramInt == -1))
			audio.lastErrorHtml = paramString;
	}
}
