/*
 * Forwards an HtmlInfoTask outcome for one AudioItem to the Audio469947 that created it: results
 * go to showTrackInfo paired with the item captured at construction, and some errors set
 * statusMessage.
 */
package com.mivorio.dev722938.app833853;

final class Audio469947StatusPageListener
	implements HtmlInfoTask.DownloadListener
{
	Audio469947StatusPageListener(Audio469947 audio469947, AudioItem audioitem)
	{
		audio = audio469947;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 update the status message; other codes are ignored.
		if (code == -3 || code == -1)
			audio.statusMessage = message;
	}

	final Audio469947 audio;
	final AudioItem item;
}
