/*
 * Adds a folder for offline use and walks the server tree below it, creating a record for each
 * file. doInBackground inserts the folder, keeps its generated id, then requests the folder
 * listing with this task as the callback. Each onResponse queues subdirectories, inserts records
 * for files and requests the next queued directory, so listings run one at a time in breadth-first
 * order. When the queue is empty after a response or a failure, the offline sync itself is
 * started; recordCount and the queue are shared across all these callbacks.
 */
package com.ixroren.android.offline.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.ViewGroup;

import com.ixroren.android.AppState;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.model.OfflineRecord;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.room.databases.OfflineFilesDatabase;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.OfflineSyncUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import timber.log.Timber;

public class SyncOfflineFolderTask extends AsyncTask<OfflineFolder, Void, String>
        implements Callback<GetFileListResponse> {

    private final WeakReference<Context> contextRef;
    /**
     * Number of files found so far across all listings, shown in the progress text.
     */
    private int recordCount;

    /**
     * Generated id of the inserted folder. It is set before the first request is sent, so every
     * callback can link records to it.
     */
    private long folderId;
    /**
     * FIFO of directories still to be listed, each held as a server URL and a path.
     */
    private Queue<Pair<String, String>> pendingDirectories = new LinkedList<>();
    /**
     * Login parameters captured when the sync starts, used to build each record's display path.
     */
    private PropertyMap fileSource;

    public SyncOfflineFolderTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    private void showRecordsStatus() {
        AppState.getInstance().syncSnackbar.setCurrentOperation(contextRef.get().getString(R.string.offline_files_status_records));
    }

    private void showRecordProgress() {

        // The context may have been collected by the time a listing arrives; in that case no
        // progress is shown.
        if (contextRef.get() == null) return;

        Resources res = contextRef.get().getResources();
        String progressText = res.getQuantityString(R.plurals.offline_files_status_progress_getfiles, recordCount, recordCount);

        Activity activity = (Activity) contextRef.get();
        activity.runOnUiThread(() -> AppState.getInstance().syncSnackbar.updateProgress(progressText, null));
    }
    
    @Override
    public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
        // Example: a folder holds files a and b and subfolder d, and d holds file c. After the
        // first response recordCount is 2 and the queue holds d; after the second it is 3 and the
        // queue is empty, which starts the offline sync.
        if (response.isSuccessful() && response.body().getEntries() != null){
            for(Entry entry : response.body().getEntries()) {
                if(entry.getType().equals("dir")) {
                    pendingDirectories.offer(new Pair<>(AppState.getInstance().getServerUrl(), entry.getPath()));
                } else {
                    recordCount++;

                    // Id 0 lets Room generate the record's key, and each insert runs as its own
                    // task.
                    new InsertOfflineRecordTask(contextRef).execute(
                            new OfflineRecord(0,
                                    entry.getPath(),
                                    FileUtils.getDisplayPath(entry.getPath(), false, fileSource),
                                    folderId,
                                    entry.getFullsize()));
                }
            }
            showRecordProgress();
        }

        if (pendingDirectories.size() > 0) {
            Pair<String, String> next = pendingDirectories.poll();
            ApiRequests.getFileList(next.first, next.second, this);
        } else {
            OfflineSyncUtils.startOfflineSync(contextRef.get());
            if (contextRef.get() instanceof ServerActivity) {
                OfflineSyncUtils.showSyncStatus(
                        (ViewGroup) ((ServerActivity) contextRef.get()).findViewById(android.R.id.content));
            }
        }
    }

    @Override
    protected String doInBackground(OfflineFolder... offlineFolders) {
        OfflineFolder folder = offlineFolders[0];
        folderId = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().insert(folder);
        Timber.d("Inserted new offline folder with path %1s. Adding records...", folder.getPath());

        if (contextRef.get() instanceof ServerActivity) {
            AppState.getInstance().isOfflineSyncRunning = true;

            Activity activity = (Activity) contextRef.get();
            activity.runOnUiThread(() -> {
                OfflineSyncUtils.showSyncStatus((ViewGroup) activity.findViewById(android.R.id.content));
                showRecordsStatus();
            });
        }

        fileSource = AppState.getInstance().loginParams;
        ApiRequests.getFileList(AppState.getInstance().getServerUrl(), folder.getPath(), this);
        return folder.getPath();
    }

    /**
     * A failed listing is skipped and the walk continues with the next queued directory, so files
     * below the failed one get no records. The sync still starts once the queue runs empty.
     */
    @Override
    public void onFailure(Call<GetFileListResponse> call, Throwable t) {
        if (pendingDirectories.size() > 0) {
            Pair<String, String> next = pendingDirectories.poll();
            ApiRequests.getFileList(next.first, next.second, this);
        } else {
            OfflineSyncUtils.startOfflineSync(contextRef.get());
            if (contextRef.get() instanceof ServerActivity) {
                OfflineSyncUtils.showSyncStatus(
                        (ViewGroup) ((ServerActivity) contextRef.get()).findViewById(android.R.id.content));
            }
        }
        Timber.d("POST Request GetFileList FAILED : %s", t.getMessage());
    }
}
