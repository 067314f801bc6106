/*
 * Names the states a playlist manager passes through while loading, expanding and saving a
 * playlist. Renaming a constant breaks valueOf on names already stored.
 */
package com.belletix.djalanwalkeroffline;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences
 * and send it in broadcasts, and the screens read it back with valueOf.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
