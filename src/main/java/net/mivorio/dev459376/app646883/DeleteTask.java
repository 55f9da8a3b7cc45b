/*
 * Deletes every given path on the background thread and gives the callback one combined result on
 * the main thread.
 */
package net.mivorio.dev459376.app646883;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and answers on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failure, so every file is still tried. A path
            // that does not exist also makes the result false, and with no paths at all the result
            // stays true.
            successful &= new File(path).delete();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onComplete(successful);
    }
}
