/*
 * Shared helpers for the track info lookups. readTags turns a MediaMetadataRetriever's tags into a
 * TrackInfo with no null fields, and release closes the retriever without letting an exception
 * escape.
 */
package com.mivorio.dev722938.app833853;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track info lookups (HtmlInfoTask, AssetInfoTask, StreamInfoTask). A screen keeps
 * its running lookup in one field of this type and only ever cancels it; a cancelled lookup
 * delivers nothing. Results reach the listener in onPostExecute, on the UI thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the retriever's data source. Returns null when the file has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // One present tag is enough for a result: a file with only a title gives a TrackInfo whose
        // other four fields are empty strings. A file with no tags at all gives null, so callers
        // can tell missing tags from blank ones.
        if (title == null && artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year), orEmpty(genre));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure to release is printed and dropped, so a caller never has to handle
            // IOException from this method.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }
}
