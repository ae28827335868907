/*
 * Runnable for a track info lookup that could not run: it closes the owner's dialog 3 and shows a
 * long toast saying track info is unavailable.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

/**
 * Failure path: only dialog 3 is closed, and no track info dialog opens.
 */
final class Audio469965TrackInfoFailure implements Runnable {

	final Audio469965 owner;
	
	Audio469965TrackInfoFailure(Audio469965 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
