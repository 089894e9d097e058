/*
 * Takes the tags a track info lookup returns on the main thread and fills the activity's track
 * info fields with them, using empty strings when the lookup returned null. It then clears the
 * activity's lookup state and replaces dialog 3 with dialog 2.
 */
package com.gartefen.Watts;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final Audio174786 activity;
  final AudioItem item;

  TrackInfoListener(Audio174786 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoRetrieved(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    // Title and description always come from the item, never from the tags.
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // showingTrackInfo is set before the lookup state is cleared and showDialog(2), so both run
    // with the new values in place.
    activity.showingTrackInfo = true;
    activity.trackInfoLoader = null;
    activity.trackInfoItem = null;
    activity.showDialog(2);
  }
}
