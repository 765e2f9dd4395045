package com.bririvia.gharib;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether the file is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultCallback {
        void onCheckResult(boolean deleted);
    }

    private final ResultCallback callback;

    public FileCheckTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // A file that was already missing counts as deleted.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onCheckResult(deleted);
        }
    }
}
