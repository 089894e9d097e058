package com.gartefen.Watts;

final class TrackLoadFailure
  implements Runnable
{
  final Audio174786 this$0;
  final AudioItem item;

  TrackLoadFailure(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same outcome as the lookup callback with no track info, but here the lookup state is cleared
    // before the fields and showingTrackInfo are set.
    this$0.removeDialog(3);
    this$0.trackInfoLoader = null;
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
