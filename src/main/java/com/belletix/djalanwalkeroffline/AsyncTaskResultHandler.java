/*
 * Namespace for LoadCallback; its private constructor keeps it from being instantiated.
 */
package com.belletix.djalanwalkeroffline;

/** Holds the callback through which RemoteTrackInfoTask hands back its result. */
public final class AsyncTaskResultHandler {

    private AsyncTaskResultHandler() {
    }

    /** Called on the main thread with a live stream's statistics, or with why there are none. */
    public interface LoadCallback {
        /**
         * Receives the parsed statistics when the page was a statistics page; Audio609649 forwards
         * this to its load callback.
         */
        public void onLoaded(ShoutcastMetadata info);

        /**
         * The code is negative: -1 for a page that is not a statistics page and -3 for an HTTP
         * error, both with the HTML the server sent, and -2 for a failed connection, with no HTML.
         */
        public void onError(String html, int httpStatusCode);
    }
}
