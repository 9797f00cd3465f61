/*
 * Writes the given folder's current field values back to its stored row on a background thread,
 * then logs its path.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class UpdateOfflineFolderTask extends AsyncTask<OfflineFolder, Void, String> {

    private WeakReference<Context> contextRef;

    public UpdateOfflineFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineFolder... offlineFolders) {
        OfflineFolder folder =  offlineFolders[0];
        // Unlike DeleteOfflineFolderTask, no id lookup happens here, so the passed folder has to
        // carry its stored id.
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().update(folder);
        return folder.getPath();
    }

    @Override
    protected void onPostExecute(String path) {
        Timber.d("Update offline folder with path : %s", path);
    }
}
