/*
 * Runnable that Audio469962 runs when a track-info lookup can't be completed; it holds only the
 * owning activity, since the failure message names no track.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469962TrackInfoFailure implements Runnable {
    final Audio469962 outer;

    Audio469962TrackInfoFailure(Audio469962 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure with a long toast in place of the track-info
        // dialog.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
