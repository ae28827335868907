package com.mivorio.dev722938.app833853;

// Referenced classes of package com.mivorio.dev722938.app833853:
//            Audio469958, AudioItem

final class Audio469958StatusPageListener
    implements HtmlInfoTask.DownloadListener
{

    final Audio469958 this$0;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 store the response text; any other code keeps the previous
        // lastBad7Html.
        if(i == -3 || i == -1)
            this$0.lastBad7Html = s;
    }

    @Override
    public final void onResult(ShoutcastInfo downloadresult)
    {
        this$0.showTrackInfo(item, downloadresult);
    }

    Audio469958StatusPageListener(Audio469958 audio469958, AudioItem audioitem)
    {
        this$0 = audio469958;
        item = audioitem;
    }
}
