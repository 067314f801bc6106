package com.belletix.djalanwalkeroffline;

final class Audio609650$16
  implements AsyncTaskResultHandler.LoadCallback
{
  final Audio609650 this$0;
  final AudioItem val$item;

  Audio609650$16(Audio609650 paramAudio609650, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio609650;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(ShoutcastMetadata paramPlaylistResult)
  {
    Audio609650.access$3300(this.this$0, this.val$item, paramPlaylistResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
