/*
 * Runnable that opens dialog 2 for an item without asking for any track info. It dismisses dialog
 * 3, clears the owner's fields and stops the time blinking, then fills in only the item's title
 * and description.
 */
package com.belletix.djalanwalkeroffline;

final class Audio609651ShowTrackInfoRunnable
  implements Runnable
{
  final Audio609651 owner;
  final AudioItem item;

  Audio609651ShowTrackInfoRunnable(Audio609651 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // No track info is available on this path, so every info field except title and description is
    // blanked before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.stopTimeBlinking();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoFields();
    // The flag is set before showDialog(2), so code that runs while the dialog opens already sees
    // it true.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
