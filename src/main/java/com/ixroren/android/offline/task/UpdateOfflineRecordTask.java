/*
 * Writes the given record's fields back to its stored row on a background thread and logs the
 * record's path.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.offline.model.OfflineRecord;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class UpdateOfflineRecordTask extends AsyncTask<OfflineRecord, Void, String> {

    private WeakReference<Context> contextRef;

    public UpdateOfflineRecordTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineRecord... offlineRecords) {
        // Only the first record is used, and it is passed with whatever id it holds; no lookup by
        // path is done.
        OfflineRecord record =  offlineRecords[0];
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineRecordDao().update(record);
        return record.getPath();
    }

    @Override
    protected void onPostExecute(String path) {
        Timber.d("Update offline record with path : %s", path);
    }
}
