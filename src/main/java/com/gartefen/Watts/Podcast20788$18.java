package com.gartefen.Watts;

import android.widget.Toast;

final class Podcast20788$18 implements Runnable {

	final Podcast20788 podcast;

	Podcast20788$18(Podcast20788 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure; no track-info dialog follows.
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
