package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469935TrackInfoFailure implements Runnable
{
	final Audio469935 this$0;

	Audio469935TrackInfoFailure(Audio469935 audio469935)
	{
		this.this$0 = audio469935;
	}

	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
