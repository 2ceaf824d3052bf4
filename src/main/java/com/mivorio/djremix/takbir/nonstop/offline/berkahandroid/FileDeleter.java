/*
 * Deletes the given paths on a background thread and hands the combined result to the callback on
 * the main thread.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried; one failed delete makes the
            // result false, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
