package com.gartefen.Watts;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audio174786 this$0;
  final AudioItem item;

  TrackInfoListener(Audio174786 paramAudio174786, AudioItem paramAudioItem)
  {
    this$0 = paramAudio174786;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoRetrieved(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    // showingTrackInfo is set before the lookup state is cleared and showDialog(2), so both run
    // with the new values in place.
    this$0.showingTrackInfo = true;
    this$0.trackInfoLoader = null;
    this$0.trackInfoItem = null;
    this$0.showDialog(2);
  }
}
