/*
 * Reads every offline folder row on a background thread and replaces the offlineFolders list in
 * AppState with them. The returned count is used only for the log line.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.AppState;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import timber.log.Timber;

public class LoadAllOfflineFoldersTask extends AsyncTask<Void, Void, Integer> {

    private WeakReference<Context> contextRef;

    public LoadAllOfflineFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        OfflineFolder[] folders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getAll();
        // A fresh ArrayList is built because Arrays.asList gives a fixed-size view, so the list
        // can later grow or shrink. The field is assigned from the worker thread.
        AppState.getInstance().offlineFolders = new ArrayList<>(Arrays.asList(folders));
        return folders.length;
    }

    @Override
    protected void onPostExecute(Integer count) {
        Timber.d("Found %1s offline directories", count);
    }
}
