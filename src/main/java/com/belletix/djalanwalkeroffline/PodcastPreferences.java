/*
 * A static holder that cannot be instantiated; getPlayerType ignores its context and always
 * returns STREAM.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;

/**
 * The playback settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has one player, so every screen plays through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
