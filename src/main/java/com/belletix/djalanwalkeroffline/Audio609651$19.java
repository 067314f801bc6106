package com.belletix.djalanwalkeroffline;

import android.widget.Toast;

final class Audio609651$19
  implements Runnable
{
  final Audio609651 this$0;

  Audio609651$19(Audio609651 paramAudio609651)
  {
    this.this$0 = paramAudio609651;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is dismissed first; the toast uses the long duration (1).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
