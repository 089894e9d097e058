package com.gartefen.Watts;

final class Audio174786$17
  implements TrackInfoCallback
{
  final Audio174786 this$0;
  final AudioItem item;

  Audio174786$17(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoRetrieved(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.hideProgressOnTitleBar();
    this$0.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoImageUrl = trackinfo.imageUrl;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoImageUrl = "";
    }
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = item.description;
    this$0.scrobbleTrack();
    // trackInfoReady is set before refreshControls and showDialog(2), so both run with the new
    // values in place.
    this$0.trackInfoReady = true;
    this$0.refreshControls();
    this$0.showDialog(2);
  }
}
