/*
 * Runs File.delete for each given path in doInBackground, then passes one combined result to the
 * callback in onPostExecute.
 */
package com.mivorio.dev341420.app419900;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. Only an existing file that fails to
            // delete makes the result false, and one failure makes the whole result false.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional; with null the result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
