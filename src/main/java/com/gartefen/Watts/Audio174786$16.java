package com.gartefen.Watts;

final class Audio174786$16
  implements StreamTask.Listener
{
  final Audio174786 this$0;
  final AudioItem item;

  Audio174786$16(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadataRetrieved(StreamMetadata streammetadata)
  {
    this$0.onStreamMetadataRetrieved(item, streammetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -1 and -3 are kept as lastStreamError. Other codes are dropped.
    switch (i)
    {
    case -1:
    case -3:
      this$0.lastStreamError = s;
      break;

    default:
      break;
    }
  }
}
