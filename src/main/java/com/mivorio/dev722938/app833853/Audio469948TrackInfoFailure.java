/*
 * Runnable bound to one Audio469948 that ends a failed track info lookup; it needs no item,
 * because it only tears down the loading dialog and reports the failure.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be retrieved.
 *
 */
final class Audio469948TrackInfoFailure implements Runnable {
	Audio469948TrackInfoFailure(final Audio469948 activity) {
		outer = activity;
	}

    @Override
    public final void run() {
	    // Dialog 3 is removed first, as in the other track info callbacks, and then a long toast
	    // reports the failure.
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio469948 outer;
}
