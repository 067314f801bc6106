package com.belletix.djalanwalkeroffline;

final class Audio609650$18
  implements Runnable
{
  final Audio609650 this$0;
  final AudioItem val$item;

  Audio609650$18(Audio609650 paramAudio609650, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio609650;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // No track info is available on this path, so every info field except title and description is
    // blanked before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio609650.access$5300(this.this$0);
    Audio609650.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoHeading = "";
    this.this$0.infoSubheading = "";
    this.this$0.infoDetails = "";
    this.this$0.infoNote = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio609650.access$5100(this.this$0);
    this.this$0.infoDialogPending = true;
    this.this$0.showDialog(2);
  }
}
