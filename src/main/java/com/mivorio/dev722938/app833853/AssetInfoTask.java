/*
 * Reads an asset's tags on a background thread and hands the result to a callback on the UI thread
 * through onPostExecute. The caller opens an AssetFileDescriptor and passes it to execute. From
 * then on this task owns it and closes it, together with the retriever, whether or not reading
 * succeeded.
 */
package com.mivorio.dev722938.app833853;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file through MediaMetadataRetriever and closes the descriptor. The
 * callback gets null when the file cannot be read or has no tags.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice, because an asset opened
            // from the APK shares the package file's descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read.
            return null;
        } finally {
            // Released in finally, so the native retriever is freed on success, on a null result
            // and on an exception alike.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
