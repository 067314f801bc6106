/*
 * Immutable result of the track-info tasks; StreamTrackInfoTask's failure path builds one with all
 * four fields null.
 */
package com.belletix.djalanwalkeroffline;

/** The tags read from a track's file; a tag the file does not carry is null. */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
