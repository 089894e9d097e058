package com.gartefen.Watts;

final class StreamInfoListener
  implements StreamTask.Listener
{
  final Audio174786 this$0;
  final AudioItem item;

  StreamInfoListener(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadataRetrieved(StreamMetadata streammetadata)
  {
    this$0.showTrackInfo(item, streammetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -1 and -3 are kept as lastBadHtml. Other codes are dropped.
    switch (i)
    {
    case -1:
    case -3:
      this$0.lastBadHtml = s;
      break;

    default:
      break;
    }
  }
}
