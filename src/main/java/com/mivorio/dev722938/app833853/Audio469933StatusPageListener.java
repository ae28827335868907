/*
 * Per-track listener for an HTML stream-info download. A result is forwarded with its track to the
 * owner's showTrackInfo. Error ids -3 or -1 store the url in the owner's lastTrackUrl, and other
 * errors are ignored.
 */
package com.mivorio.dev722938.app833853;

final class Audio469933StatusPageListener implements HtmlInfoTask.DownloadListener
{
	final Audio469933 outer;
	final AudioItem val$item;

	Audio469933StatusPageListener(Audio469933 audio469933, AudioItem audioitem)
	{
		this.outer = audio469933;
		this.val$item = audioitem;
	}

	@Override
	public void onError(String url, int errorId)
	{
		if (errorId == -3 || errorId == -1)
		{
			this.outer.lastTrackUrl = url;
		}

	}

	@Override
	public void onResult(ShoutcastInfo shoutcastinfo)
	{
		this.outer.showTrackInfo(this.val$item, shoutcastinfo);
	}
}
