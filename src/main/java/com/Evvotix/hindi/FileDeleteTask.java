package com.Evvotix.hindi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread. The listener given to the constructor must not be null.
        listener.onDeleteResult(result);
    }
}
