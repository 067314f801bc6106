package com.belletix.djalanwalkeroffline;

/**
 * A runnable used to show an audio item's track info from a worker thread.
 */
final class Audio609649ShowTrackInfoRunnable implements Runnable {
    final Audio609649 owner;
    final AudioItem item;

    Audio609649ShowTrackInfoRunnable(Audio609649 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog; dialog 2 shows the track info.
        this.owner.removeDialog(3);
        // This matches the PlaylistCallback path with no TrackInfo. Only the title and description
        // come from the item, and every other field is blanked.
        this.owner.clearTrackInfo();
        this.owner.stopTimeBlinking();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
