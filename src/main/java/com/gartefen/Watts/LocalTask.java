package com.gartefen.Watts;

/**
 * Reads the tags of a track from its local path or remote URL.
 */
final class LocalTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    LocalTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.read(null, uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoRetrieved(trackInfo);
    }
}
