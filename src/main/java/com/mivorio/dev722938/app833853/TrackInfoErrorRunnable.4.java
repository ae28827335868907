package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio469951 outer;
    
    TrackInfoErrorRunnable(Audio469951 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
