/*
 * Runnable that an Audio469945 activity can post when no track info can be produced; it holds no
 * state beyond the activity it acts on.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

/**
 * Fallback when track info cannot be fetched: dismisses dialog 3 and shows a long toast.
 */
final class Audio469945TrackInfoFailure implements Runnable {
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio469945 audio;

	 Audio469945TrackInfoFailure(final Audio469945 parent) {
		super();
		this.audio = parent;
	}
}
