/*
 * Shows the track info found for one audio item on the owner. It removes dialog 3, clears and
 * refills the owner's track-info fields, refreshes them, flags the info as showing, stops the time
 * blinking and then opens dialog 2.
 */
package com.belletix.djalanwalkeroffline;

/**
 * An implementation of PlaylistCallback used to display any found track info.
 */
final class Audio609649TrackInfoCallback implements PlaylistCallback {
    final Audio609649 owner;
    final AudioItem item;

    Audio609649TrackInfoCallback(Audio609649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo itemInfo) {
        // Dialog 3 is the loading dialog; dialog 2 shows the track info.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if(itemInfo != null) {
            owner.trackInfoArtist = itemInfo.artist;
            owner.trackInfoAlbum = itemInfo.album;
            owner.trackInfoYear = itemInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.stopTimeBlinking();
        owner.showDialog(2);
    }
}
