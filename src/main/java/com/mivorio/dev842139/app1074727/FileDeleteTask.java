package com.mivorio.dev842139.app1074727;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on the main thread whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        listener.onResult(deleted);
    }
}
