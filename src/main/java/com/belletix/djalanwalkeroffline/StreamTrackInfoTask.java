/*
 * Reads tags off the main thread from the first URI passed to execute and hands them to the
 * callback on the main thread.
 */
package com.belletix.djalanwalkeroffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track from its URI, a remote address or a file path. */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final PlaylistCallback callback;

    StreamTrackInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that also takes http(s) addresses.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // Only uris[0] is read; any further arguments are ignored.
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still yields an object with every tag null, so the callback never
            // receives null from a failure.
            return new TrackInfo(null, null, null, null);
        } finally {
            // Runs on both the success and the failure path, after the return value is computed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
