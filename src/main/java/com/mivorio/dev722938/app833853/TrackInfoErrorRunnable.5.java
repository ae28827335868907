package com.mivorio.dev722938.app833853;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio469959 owner;

	TrackInfoErrorRunnable(Audio469959 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
