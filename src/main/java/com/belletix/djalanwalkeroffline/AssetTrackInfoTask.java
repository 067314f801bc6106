/*
 * Runs in the background, reading an asset's tags with MediaMetadataRetriever, and hands the
 * resulting TrackInfo to a PlaylistCallback.
 */
package com.belletix.djalanwalkeroffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor, which it closes afterwards. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final PlaylistCallback callback;

    AssetTrackInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the file that holds it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source the retriever rejects still gives the callback a result, with all four
            // parts null.
            return new TrackInfo(null, null, null, null);
        } finally {
            // Runs on success and on failure alike.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onPostExecute runs on the main thread, so the callback may update views.
        callback.onTrackInfo(info);
    }
}
