/*
 * Shares the steps of the tag readers. A subclass gives the retriever its data source, calls
 * readTags to turn the metadata into a TrackInfo, and calls release in a finally block. Each field
 * is the retriever's value for one key, null when the file lacks that tag.
 */
package com.belletix.djalanwalkeroffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track-info tasks, so a screen can hold whichever one is running and
 * cancel it when the progress dialog goes away. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the source the retriever has been given; tags the file lacks stay null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * The exception is printed and swallowed so cleanup inside a finally block cannot replace the
     * task's result with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
