package com.belletix.djalanwalkeroffline;

final class Audio609651$18
  implements Runnable
{
  final Audio609651 this$0;
  final AudioItem val$item;

  Audio609651$18(Audio609651 paramAudio609651, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio609651;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // No track info is available on this path, so every info field except title and description is
    // blanked before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio609651.access$5300(this.this$0);
    Audio609651.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoHeading = "";
    this.this$0.infoSubheading = "";
    this.this$0.infoDetails = "";
    this.this$0.infoNote = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio609651.access$5100(this.this$0);
    this.this$0.infoDialogPending = true;
    this.this$0.showDialog(2);
  }
}
