package com.gartefen.Watts;

final class TrackLoadFailure
  implements Runnable
{
  final Audio174786 activity;
  final AudioItem item;

  TrackLoadFailure(Audio174786 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as the lookup callback with no track info, but here the lookup state is cleared
    // before the fields and showingTrackInfo are set.
    activity.removeDialog(3);
    activity.trackInfoLoader = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
