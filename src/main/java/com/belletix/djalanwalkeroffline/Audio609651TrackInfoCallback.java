/*
 * Fills the owner's track-info fields for one item and opens dialog 2. onTrackInfo always takes
 * title and description from the item it was built with. Artist, album and year come from the
 * TrackInfo when one arrives and are blanked otherwise. The Shoutcast field is always blanked.
 */
package com.belletix.djalanwalkeroffline;

final class Audio609651TrackInfoCallback
  implements PlaylistCallback
{
  final Audio609651 owner;
  final AudioItem item;

  Audio609651TrackInfoCallback(Audio609651 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // A null info blanks the three fields, so nothing from an earlier track stays on screen.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoFields();
    this.owner.showingTrackInfo = true;
    this.owner.stopTimeBlinking();
    this.owner.showDialog(2);
  }
}
