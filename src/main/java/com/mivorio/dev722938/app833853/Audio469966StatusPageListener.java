/*
 * Relays the outcome of an HtmlInfoTask lookup for one AudioItem back to the Audio469966 screen
 * that started it, which shows a result as track info and may keep a failed page in lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

final class Audio469966StatusPageListener implements HtmlInfoTask.DownloadListener {
	
	final AudioItem item;
	
final com.mivorio.dev722938.app833853.Audio469966 outer;


Audio469966StatusPageListener(com.mivorio.dev722938.app833853.Audio469966 audio469966, AudioItem pAudioItem)
	{
		outer = audio469966;
		item = pAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
        // The item captured at construction is passed along, so the screen shows the result
        // against the track the lookup was started for, even if the screen has moved to another
        // track since.
        outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 record the returned page. Any other code leaves lastBadHtml
		// unchanged.
		if(error == -3 || error == -1)
		{
			outer.lastBadHtml = html;
		}
	}

}
