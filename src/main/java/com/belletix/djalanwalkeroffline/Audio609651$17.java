package com.belletix.djalanwalkeroffline;

final class Audio609651$17
  implements PlaylistCallback
{
  final Audio609651 this$0;
  final AudioItem val$item;

  Audio609651$17(Audio609651 paramAudio609651, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio609651;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio609651.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoHeading = paramTrackInfo.artist;
      this.this$0.infoSubheading = paramTrackInfo.album;
      this.this$0.infoDetails = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoHeading = "";
      this.this$0.infoSubheading = "";
      this.this$0.infoDetails = "";
    }
    this.this$0.infoNote = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio609651.access$5100(this.this$0);
    this.this$0.infoDialogPending = true;
    Audio609651.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
