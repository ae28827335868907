package com.mivorio.dev722938.app833853;

final class Audio469935StatusPageListener implements HtmlInfoTask.DownloadListener
{
	final Audio469935 this$0;
	final AudioItem val$item;

	Audio469935StatusPageListener(Audio469935 audio469935, AudioItem audioitem)
	{
		this.this$0 = audio469935;
		this.val$item = audioitem;
	}

	@Override
	public void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			this.this$0.lastBad7Html = s;
		}

	}

	@Override
	public void onResult(ShoutcastInfo shoutcastinfo)
	{
		this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
	}
}
