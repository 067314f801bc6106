package com.belletix.djalanwalkeroffline;

/** Receives, on the main thread, the tags AssetTrackInfoTask or StreamTrackInfoTask read. */
public interface PlaylistCallback {
    /** A file that cannot be read gives a TrackInfo without tags. */
    public void onTrackInfo(TrackInfo info);
}
