/*
 * Receives the HtmlInfoTask outcome for one AudioItem of an Audio469958 activity. A ShoutcastInfo
 * result is forwarded with the stored item to showTrackInfo, and an error with a matching code
 * stores the callback's first argument in lastBad7Html.
 */
package com.mivorio.dev722938.app833853;

final class Audio469958StatusPageListener
    implements HtmlInfoTask.DownloadListener
{

    final Audio469958 outer;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorId)
    {
        // Only result codes -3 and -1 store the status page url; any other code keeps the previous
        // lastBad7Html.
        if(errorId == -3 || errorId == -1)
            outer.lastBad7Html = url;
    }

    @Override
    public final void onResult(ShoutcastInfo downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    Audio469958StatusPageListener(Audio469958 audio469958, AudioItem audioitem)
    {
        outer = audio469958;
        item = audioitem;
    }
}
