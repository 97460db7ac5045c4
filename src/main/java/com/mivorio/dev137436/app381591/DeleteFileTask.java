/*
 * Runs File.delete on the first path on a background thread and passes its boolean result to an
 * optional callback on the main thread.
 */
package com.mivorio.dev137436.app381591;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean confirmed);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read. The result is false both when the delete fails and when no file
        // existed at that path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean confirmed) {
        if (callback != null) {
            callback.onResult(confirmed);
        }
    }
}
