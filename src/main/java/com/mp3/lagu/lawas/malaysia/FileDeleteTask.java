/*
 * Runs File.delete on an AsyncTask worker thread for the first path passed to execute, then hands
 * the boolean result to the callback on the main thread. Any further paths are ignored.
 */
package com.mp3.lagu.lawas.malaysia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback thecallback)
    {
        callback = thecallback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onResult(success);
    }
}
