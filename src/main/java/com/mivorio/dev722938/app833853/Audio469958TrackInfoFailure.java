package com.mivorio.dev722938.app833853;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev722938.app833853:
//            Audio469958

final class Audio469958TrackInfoFailure
    implements Runnable
{

    final Audio469958 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio469958TrackInfoFailure(Audio469958 audio469958)
    {
        this$0 = audio469958;
    }
}
