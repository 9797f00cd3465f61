/*
 * Deletes one offline folder row on a background thread, and its records go with it through the
 * cascade; the folder's path is then logged.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class DeleteOfflineFolderTask extends AsyncTask<OfflineFolder, Void, String> {

    private WeakReference<Context> contextRef;

    public DeleteOfflineFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineFolder... offlineFolders) {
        // Only the first argument is used; any further folders are ignored.
        OfflineFolder folder = offlineFolders[0];
        // The caller's object may not carry its stored id, so the id is looked up by path, server
        // and user. It is written into the object before that object is passed to delete.
        folder.setId(OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getIdByPath(folder.getPath(), folder.getServerName(), folder.getUsername()));
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().delete(folder);
        return folder.getPath();
    }

    @Override
    protected void onPostExecute(String path) {
        Timber.d("Deleted offline folder with path %1s", path);
    }
}
