package com.belletix.djalanwalkeroffline;

import android.widget.Toast;

final class Audio609650$19
  implements Runnable
{
  final Audio609650 this$0;

  Audio609650$19(Audio609650 paramAudio609650)
  {
    this.this$0 = paramAudio609650;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is dismissed first; the toast uses the long duration (1).
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
