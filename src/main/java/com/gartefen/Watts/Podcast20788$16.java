package com.gartefen.Watts;

final class Podcast20788$16 implements TrackInfoCallback {

    final Podcast20788 podcast;
    final AudioItem item;

    Podcast20788$16(Podcast20788 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.podcast.removeDialog(3);
      this.podcast.dismissTrackInfoLoading();
      this.podcast.trackInfoTitle = this.item.title;

      if (trackInfo != null) {
        this.podcast.trackInfoArtist = trackInfo.artist;
        this.podcast.trackInfoAlbum = trackInfo.album;
        this.podcast.trackInfoYear = trackInfo.year;
      } else {
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared.
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.refreshTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      // Runs after showingTrackInfo is set. Podcast20788$17 instead resets before filling the
      // fields.
      this.podcast.resetTrackInfoState();
      this.podcast.showDialog(2);
    }
  }
