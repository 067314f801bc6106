package com.belletix.djalanwalkeroffline;

final class Audio609651$16
  implements AsyncTaskResultHandler.LoadCallback
{
  final Audio609651 this$0;
  final AudioItem val$item;

  Audio609651$16(Audio609651 paramAudio609651, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio609651;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(ShoutcastMetadata paramPlaylistResult)
  {
    Audio609651.access$3300(this.this$0, this.val$item, paramPlaylistResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
