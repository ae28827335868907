/*
 * Reads tags off a URL with MediaMetadataRetriever and hands the result, or null, to the
 * TrackInfoCallback given at construction.
 */
package com.mivorio.dev722938.app833853;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, through MediaMetadataRetriever. The
 * callback gets null when the file cannot be read or has no tags.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the URL; the empty map sends no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A URL that cannot be fetched or decoded makes setDataSource throw.
            return null;
        } finally {
            // Runs on every path, including both returns, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
