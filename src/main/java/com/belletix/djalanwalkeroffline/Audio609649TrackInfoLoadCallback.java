/*
 * Passes the result of loading one item's track info back to the owner: success goes to
 * showTrackInfo, and some failures keep the HTML.
 */
package com.belletix.djalanwalkeroffline;

/** A callback handler used when fetching a track's info. */
final class Audio609649TrackInfoLoadCallback implements AsyncTaskResultHandler.LoadCallback {
    final Audio609649 owner;
    final AudioItem item;
    Audio609649TrackInfoLoadCallback(Audio609649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ShoutcastMetadata info) {
        this.owner.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String html, int httpStatusCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        switch(httpStatusCode) {
            case(-3):
            case(-1):
            this.owner.lastBadHtml = html;
        }
    }
}
