package com.gartefen.Watts;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result to its callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean $success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback $callback) {
        this.callback = $callback;
    }

    @Override
    protected Boolean doInBackground(final String... $paths) {
        return new File($paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean $deleted) {
        this.callback.onDeleted($deleted);
    }
}
