/*
 * Runnable that only dismisses the owner's dialog 3 and shows a long toast saying the track info
 * could not be got; no other owner state is touched.
 */
package com.belletix.djalanwalkeroffline;

import android.widget.Toast;

final class Audio609650TrackInfoErrorRunnable
  implements Runnable
{
  final Audio609650 owner;

  Audio609650TrackInfoErrorRunnable(Audio609650 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
