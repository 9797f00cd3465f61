/*
 * Clears the offline folder table on a background thread and logs once done. Through the cascading
 * foreign key on OfflineRecord, every record row goes with its folder.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class DeleteAllOfflineFoldersTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly, so the pending task does not keep an Activity reachable.
     */
    private final WeakReference<Context> contextRef;

    public DeleteAllOfflineFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().deleteAll();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Timber.d("Deleted all offline folders");
    }
}
