package com.gartefen.Watts;

final class Audio174786$18
  implements Runnable
{
  final Audio174786 this$0;
  final AudioItem item;

  Audio174786$18(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same outcome as the lookup callback with no track info, but here controls refresh before the
    // fields and trackInfoReady are set.
    this$0.removeDialog(3);
    this$0.hideProgressOnTitleBar();
    this$0.refreshControls();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoImageUrl = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = item.description;
    this$0.scrobbleTrack();
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
