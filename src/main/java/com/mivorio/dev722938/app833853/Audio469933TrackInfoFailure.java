/*
 * Closes dialog 3 on the owner and shows a long unable_to_get_track_info toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469933TrackInfoFailure implements Runnable
{
	final Audio469933 outer;

	Audio469933TrackInfoFailure(Audio469933 audio469933)
	{
		this.outer = audio469933;
	}

	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
