/*
 * Bridges an HtmlInfoTask download back to one Audio469948 for the AudioItem fixed at
 * construction: onResult hands the ShoutcastInfo to showTrackInfo with that item, and onError may
 * record the error text in lastBadHtml.
 */
package com.mivorio.dev722938.app833853;

/**
 * Callback that receives the result of a station info download.
 *
 */
final class Audio469948StatusPageListener implements HtmlInfoTask.DownloadListener {
	Audio469948StatusPageListener(final Audio469948 activity, final AudioItem aAudioItem)
	{
		outer = activity;
		item = aAudioItem;
	}

    @Override
	public final void onResult(final ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
	@Override
	public final void onError(final String errorText, final int errorCode) {
		// Only error codes -3 and -1 keep errorText as lastBadHtml. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = errorText;
		}
	}

	private final Audio469948 outer;
	private final AudioItem item;
}
