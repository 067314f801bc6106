/*
 * Holds one playlist track and the checks the player and the cache make on it. Type decides what
 * the uri allows: only FILE with an http or https uri is cacheable, and any non-ASSET remote uri
 * is shareable. Track identity compares type, uri and title only, and ignores description, album,
 * artist and year. Parceling writes seven strings in a fixed order, and createFromParcel reads
 * them back in that same order.
 */
package com.belletix.djalanwalkeroffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable; it is
 * deliberately not Serializable as well, which would make Intent.putExtra ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the _track_types arrays name, spelled as these constants: an asset of
     * the app, a remote file, a live stream, or a remote .m3u/.pls playlist to be expanded.
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            // Only STREAM counts; a PLAYLIST entry is not treated as live.
            return this == STREAM;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with empty texts, which is the same track as no real one. */
    public static AudioItem empty() {
        // Its empty uri is not remote, so the item is neither cacheable nor shareable.
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only remote files can be downloaded into the cache; assets and streams cannot. */
    public boolean isCacheable() {
        return type == Type.FILE && isRemote();
    }

    /** A remote URI means something to whoever receives shared text; an asset name does not. */
    public boolean hasShareableUri() {
        return type != Type.ASSET && isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // E.g. two FILE items with the same uri and titles "A" and "B" are different tracks; the
        // same uri and title with different descriptions are the same track.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Two nulls are the same (no track); a null and an item are not. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // A null type is written as a null string, so createFromParcel can restore null.
        out.writeString(type == null ? null : type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // Type.valueOf throws IllegalArgumentException for a name Type does not have.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            // album, artist and year are not constructor arguments, so they are set afterwards, in
            // the order writeToParcel used.
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
