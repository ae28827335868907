/*
 * Routes an HtmlInfoTask result to Audio469942 for one AudioItem. The parsed info, or null after a
 * failure, goes to showTrackInfo, and the error path may store its first argument on the activity.
 */
package com.mivorio.dev722938.app833853;

final class HtmlInfoCallback
implements HtmlInfoTask.DownloadListener
{
	final Audio469942 activity;
	final AudioItem item;
	
	HtmlInfoCallback(Audio469942 parent, AudioItem item)
	{
		this.activity = parent;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int i)
    {
		// Only codes -3 and -1 keep the HTML on the activity. All other codes are ignored.
		if(i == -3 || i == -1)
		{
			activity.lastBadHtml = html;
		}
    }
}
