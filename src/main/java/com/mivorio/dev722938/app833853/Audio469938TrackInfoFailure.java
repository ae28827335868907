/*
 * Reports a failed track info request on the owner. Its text and fields are left as they were, and
 * dialog 2 is not opened on this path.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469938TrackInfoFailure implements Runnable {
    private final Audio469938 owner;

    Audio469938TrackInfoFailure(final Audio469938 super_this) {
        this.owner = super_this;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
               Toast.LENGTH_LONG).show();

    }
}
