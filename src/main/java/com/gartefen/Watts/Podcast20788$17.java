package com.gartefen.Watts;

final class Podcast20788$17 implements Runnable {

	final Podcast20788 podcast;

	final AudioItem item;

	Podcast20788$17(Podcast20788 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.dismissTrackInfoLoading();
		// Reset runs before the fields are filled and showingTrackInfo is set.
		this.podcast.resetTrackInfoState();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
