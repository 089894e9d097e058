package com.gartefen.Watts;

import android.os.AsyncTask;

/**
 * A lookup of the info shown in the track info dialog, run off the main thread. The activities
 * keep the running lookup so that they can cancel it; a cancelled lookup reports nothing.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
