/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched; as a Runnable it
 * can be posted to a Handler, so the dialog changes on that handler's thread.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

/**
 * Removes dialog 3 and then shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio469964TrackInfoFailure implements Runnable {
    final Audio469964 owner;

    Audio469964TrackInfoFailure(Audio469964 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
