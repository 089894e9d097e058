package com.gartefen.Watts;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file, which it closes when done.
 */
final class TrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return TrackInfo.read(files[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfoRetrieved(trackInfo);
    }
}
