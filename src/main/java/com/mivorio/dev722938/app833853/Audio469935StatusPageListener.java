/*
 * Per-track listener for an HTML stream-info download. A result goes with its track to the owner's
 * showTrackInfo. Error ids -3 or -1 store the url in the owner's lastBad7Html, and other ids
 * change nothing.
 */
package com.mivorio.dev722938.app833853;

final class Audio469935StatusPageListener implements HtmlInfoTask.DownloadListener
{
	final Audio469935 outer;
	final AudioItem val$item;

	Audio469935StatusPageListener(Audio469935 audio469935, AudioItem audioitem)
	{
		this.outer = audio469935;
		this.val$item = audioitem;
	}

	@Override
	public void onError(String url, int errorId)
	{
		if (errorId == -3 || errorId == -1)
		{
			this.outer.lastBad7Html = url;
		}

	}

	@Override
	public void onResult(ShoutcastInfo shoutcastinfo)
	{
		this.outer.showTrackInfo(this.val$item, shoutcastinfo);
	}
}
