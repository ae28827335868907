/*
 * Shows the failure of a track info lookup on the Audio469966 screen as a long toast, after taking
 * down dialog 3.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469966TrackInfoFailure implements Runnable {
	
final com.mivorio.dev722938.app833853.Audio469966 outer;


	Audio469966TrackInfoFailure(Audio469966 audio469966)
	{
		// Only the screen is kept; the failure message is the same for every track.
		outer = audio469966;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
