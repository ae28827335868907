package com.mivorio.dev722938.app833853;

import android.widget.Toast;

final class Audio469962TrackInfoFailure implements Runnable {
    final Audio469962 this$0;

    Audio469962TrackInfoFailure(Audio469962 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure with a long toast in place of the track-info
        // dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
