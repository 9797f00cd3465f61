/*
 * Inserts one OfflineRecord on a background thread and logs its path. SyncOfflineFolderTask starts
 * one such task for each file it finds, so records are written independently of its listing
 * callbacks.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.offline.model.OfflineRecord;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class InsertOfflineRecordTask extends AsyncTask<OfflineRecord, Void, String> {

    private WeakReference<Context> contextRef;

    public InsertOfflineRecordTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected String doInBackground(OfflineRecord... offlineRecords) {
        // Only the first record is inserted; the rest of the arguments are ignored.
        OfflineRecord record = offlineRecords[0];
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineRecordDao().insert(record);
        return record.getPath();
    }

    @Override
    protected void onPostExecute(String path) {
        Timber.d("Inserted offline record with path %s", path);
    }
}
