package com.mivorio.dev722938.app833853;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the file's tags, or null when the file could not be read or has no tags
     */
    void onTrackInfo(TrackInfo info);
}
