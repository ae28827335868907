/*
 * Runnable that reports a failed track info request on the given activity. It touches dialogs and
 * shows a toast, so it has to run on the main thread.
 */
package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469932TrackInfoFailure implements Runnable {
    final Audio469932 outer;

    Audio469932TrackInfoFailure(Audio469932 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast. No track fields change.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
