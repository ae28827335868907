package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469933TrackInfoFailure implements Runnable
{
	final Audio469933 this$0;

	Audio469933TrackInfoFailure(Audio469933 audio469933)
	{
		this.this$0 = audio469933;
	}

	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
