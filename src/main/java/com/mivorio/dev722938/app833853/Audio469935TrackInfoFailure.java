/*
 * Closes dialog 3 on the owner and shows a long unable_to_get_track_info toast; 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469935TrackInfoFailure implements Runnable
{
	final Audio469935 outer;

	Audio469935TrackInfoFailure(Audio469935 audio469935)
	{
		this.outer = audio469935;
	}

	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
