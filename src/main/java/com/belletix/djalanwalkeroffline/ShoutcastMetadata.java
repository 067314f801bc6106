/*
 * Immutable holder of one stream's statistics, filled through the package-private constructor in
 * the page's order and read through public final fields plus getSongTitle.
 */
package com.belletix.djalanwalkeroffline;

/**
 * A live stream's statistics as a SHOUTcast server's 7.html page gives them. empty() is one shared
 * instance that the screens compare by identity to mean "no statistics".
 */
public class ShoutcastMetadata {
    /**
     * All counters zero and an empty title; a status of 0 also reads as off the air.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order the page lists them. */
    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same object, so only this instance passes an identity test; a parsed page that
     * happens to hold all zeros is a different object and still counts as statistics.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
