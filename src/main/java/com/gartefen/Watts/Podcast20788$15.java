package com.gartefen.Watts;

  /**
   * Stream-resolution listener for one item. On success it shows track info for that item.
   */
  final class Podcast20788$15 implements StreamResolver.Listener {

    final Podcast20788 podcast;

    final AudioItem item;

    Podcast20788$15(Podcast20788 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
      this.podcast.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
      // Only errors -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
      switch(errorCode) {
        case -3:
        case -1:
          this.podcast.lastBadHtml = html;
          break;
        default:
      }
    }
  }
