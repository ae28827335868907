package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio469955 outer;

	TrackInfoErrorTask(Audio469955 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
