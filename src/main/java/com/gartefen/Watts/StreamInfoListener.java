/*
 * Hands one track's stream status to the activity: station data goes to showTrackInfo, and a
 * missing or malformed status page leaves the stream URL in lastBadHtml.
 */
package com.gartefen.Watts;

final class StreamInfoListener
  implements StreamTask.Listener
{
  final Audio174786 activity;
  final AudioItem item;

  StreamInfoListener(Audio174786 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataRetrieved(StreamMetadata metadata)
  {
    // After a failed lookup this still runs, after onError, with StreamMetadata.empty(), so
    // lastBadHtml is already set here.
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the URL as lastBadHtml. Other codes are dropped.
    switch (code)
    {
    case StreamTask.ERROR_NO_PAGE:
    case StreamTask.ERROR_BAD_PAGE:
      activity.lastBadHtml = url;
      break;

    default:
      break;
    }
  }
}
