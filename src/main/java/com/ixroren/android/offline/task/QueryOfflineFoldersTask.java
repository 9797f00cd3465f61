/*
 * Works like LoadAllOfflineFoldersTask, but on a background thread it fills offlineFolders in
 * AppState with only the folders stored for the server and username of the given transfer item.
 * The returned count is only logged.
 */
package com.ixroren.android.offline.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.AppState;
import com.ixroren.android.transfer.TransferItem;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.room.databases.OfflineFilesDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import timber.log.Timber;

public class QueryOfflineFoldersTask extends AsyncTask<TransferItem, Void, Integer> {

    private WeakReference<Context> contextRef;

    public QueryOfflineFoldersTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    @Override
    protected Integer doInBackground(TransferItem... transferItems) {
        // Only the first TransferItem is consulted; with no argument, this array access throws.
        String serverName = transferItems[0].getServerName();
        String account = transferItems[0].getUsername();
        OfflineFolder[] folders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getByServerAccount(serverName, account);
        // This replaces the whole list, so any folders of other accounts loaded earlier are
        // dropped from AppState.
        AppState.getInstance().offlineFolders = new ArrayList<>(Arrays.asList(folders));
        return folders.length;
    }

    @Override
    protected void onPostExecute(Integer count) {
        Timber.d("Found %1s offline directories", count);
    }
}
