package com.gartefen.Watts;

/**
 * Receives the tags read by a {@link TrackInfoTask} or {@link LocalTask}, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param trackInfo The tags, or null when the file could not be read.
     */
    void onTrackInfoRetrieved(TrackInfo trackInfo);
}
