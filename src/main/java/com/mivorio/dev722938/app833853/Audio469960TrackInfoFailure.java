/*
 * Runnable posted to the owning Audio469960 when a track-info lookup fails: it closes loading
 * dialog 3 and tells the user with a long toast.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469960TrackInfoFailure implements Runnable {
    Audio469960TrackInfoFailure(Audio469960 audio469960) {
        owner = audio469960;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio469960 owner;
}
