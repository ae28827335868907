/*
 * Removes dialog 3 from the owner activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev722938.app833853;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Activity owner;

	TrackInfoErrorRunnable(Activity owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
