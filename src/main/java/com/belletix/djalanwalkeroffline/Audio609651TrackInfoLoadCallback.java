/*
 * Hands a loaded ShoutcastMetadata, together with the item it was built for, to the owner's
 * showTrackInfo. An error with status -3 or -1 stores the returned HTML in lastBadHtml, and any
 * other error is dropped.
 */
package com.belletix.djalanwalkeroffline;

final class Audio609651TrackInfoLoadCallback
  implements AsyncTaskResultHandler.LoadCallback
{
  final Audio609651 owner;
  final AudioItem item;

  Audio609651TrackInfoLoadCallback(Audio609651 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastMetadata info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int httpStatusCode)
  {
    if ((httpStatusCode == -3) || (httpStatusCode == -1))
      this.owner.lastBadHtml = html;
  }
}
