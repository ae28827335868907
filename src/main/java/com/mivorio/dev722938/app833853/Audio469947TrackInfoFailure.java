/*
 * Runnable that reports a failed track info lookup on the given Audio469947 by replacing its
 * dialog 3 with a toast.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469947TrackInfoFailure
	implements Runnable
{
	Audio469947TrackInfoFailure(Audio469947 audio469947)
	{
		audio = audio469947;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio469947 audio;
}
