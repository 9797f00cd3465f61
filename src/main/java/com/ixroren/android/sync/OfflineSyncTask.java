/*
 * Runs in three phases on the background thread. First, planFolder walks each enabled folder and
 * queues PendingTasks in AppState. Next, the queue is drained one task at a time by runTask. Last,
 * lastSynced is written for the listed folders that are not in failedFolders. Server calls use
 * ApiRequests callbacks but are made blocking through await, so every step runs strictly in
 * sequence. Status updates reach AppState.syncSnackbar on the main thread only when the context is
 * an Activity. The finally block always empties the shared queues and reports the run done, even
 * after an exception.
 */
package com.ixroren.android.sync;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.dao.OfflineFolderDao;
import com.ixroren.android.dao.OfflineRecordDao;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.model.OfflineRecord;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.room.databases.OfflineFilesDatabase;
import com.ixroren.android.task.PendingTask;
import com.ixroren.android.transfer.TransferItem;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.OfflineSyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

/**
 * One offline sync run for the folders of the logged-in server and account. Each folder tree is
 * listed on the server and compared with its records and its copy on the device:
 * new or changed server files are downloaded, files gone from the server are removed from the
 * device, and for two-way folders files added or edited on the device are uploaded. The records
 * follow the server. A folder's lastSynced moves to the start of the run once it was listed and
 * none of its uploads failed.
 * <p>
 * The copy of a folder lives under getLocalRoot, in "&lt;server host&gt; (&lt;username&gt;)/" followed
 * by the folder's user-friendly path, which is what OfflineSyncUtils.findMatchingSyncFolder
 * expects of a local path.
 * <p>
 * The run is marked by a TransferItem in AppState.transferItems and each planned transfer by its
 * name in pendingSyncItems; OfflineSyncUtils.onSyncItemDone drops them and ends the status bar once
 * both lists are empty.
 */
public class OfflineSyncTask extends AsyncTask<Void, Void, Void> {

    /** Retries of failed transfers allowed in one run, counted in AppState.retryCount. */
    private static final int MAX_RETRIES = 3;

    /**
     * Weak, so the task itself does not keep a closed screen alive. It is read once at the start
     * and the run gives up if it is already gone.
     */
    private final WeakReference<Context> contextRef;
    /** Folders whose listing or uploads failed; their lastSynced stays as it was. */
    private final Set<Long> failedFolders = new HashSet<>();

    public OfflineSyncTask(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    /** The folder on the device that holds the offline copies of every account. */
    public static File getLocalRoot(Context context) {
        // Lies under the app's private files directory, so the offline copies go away with the
        // app's data.
        return new File(context.getFilesDir(), "offline");
    }

    private static File getLocalFolder(Context context, OfflineFolder folder) {
        String host = folder.getServerName().replace("http://", "").replace("https://", "");
        return new File(new File(getLocalRoot(context), host + " (" + folder.getUsername() + ")"),
                folder.getUserFriendlyPath());
    }

    /** The local file of a server path inside the folder. */
    private static File getLocalFile(Context context, OfflineFolder folder, String remotePath) {
        // Removes the folder path and the slash after it. Folder "/u/docs" with remote path
        // "/u/docs/a/b.txt" gives "a/b.txt", while the folder path itself gives "" and so the
        // folder root. The remote path must start with the folder path.
        String relative = remotePath.length() > folder.getPath().length()
                ? remotePath.substring(folder.getPath().length() + 1) : "";
        return new File(getLocalFolder(context, folder), relative);
    }

    private static String getItemName(PendingTask task) {
        // Uploads are named by their target directory plus the file name, and downloads by their
        // remote path, so both name the server file. addTask and onSyncItemDone must receive the
        // same name.
        return task.upload ? task.remotePath + "/" + task.localFile.getName() : task.remotePath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // The run's TransferItem is added first, so the status bar stays up while pendingSyncItems
        // is still being filled. The finally block hands it back to onSyncItemDone.
        AppState state = AppState.getInstance();
        String account = state.loginParams == null ? null : state.loginParams.get("account");
        TransferItem run = new TransferItem(state.remoteUrl, account);
        state.transferItems.add(run);
        // Taken before any listing, so a file changed on either side during the run is newer than
        // the lastSynced saved at the end and is checked again next run.
        long runStart = System.currentTimeMillis();
        try {
            // Without login parameters there is no account to match folders against. The finally
            // block still ends the run.
            if (account == null) {
                addIssue(context, context.getString(R.string.failed_contacting_server));
                return null;
            }
            OfflineFilesDatabase database = OfflineFilesDatabase.getInstance(context);
            OfflineFolder[] folders = database.offlineFolderDao().getByServerAccount(state.remoteUrl, account);
            List<OfflineFolder> listed = new ArrayList<>();
            for (OfflineFolder folder : folders) {
                // A folder whose sync status is 0 is neither listed nor given a new lastSynced.
                if (folder.getSyncStatus() == 0) {
                    continue;
                }
                showOperation(context, folder.getUserFriendlyPath());
                // Every folder is planned before any transfer starts, so the count shown next
                // covers the whole run.
                if (planFolder(context, database.offlineRecordDao(), folder)) {
                    listed.add(folder);
                } else {
                    failedFolders.add(folder.getId());
                }
            }

            int count = state.pendingTasks.size();
            showOperation(context, context.getResources().getQuantityString(R.plurals.offline_files_status_sync, count, count));
            PendingTask task;
            // Tasks run one at a time in planning order. Each one is reported done whether it
            // worked or not, so pendingSyncItems drains.
            while ((task = state.pendingTasks.poll()) != null) {
                runTask(context, database.offlineRecordDao(), task);
                OfflineSyncUtils.onSyncItemDone(context, getItemName(task), null);
            }

            OfflineFolderDao folderDao = database.offlineFolderDao();
            for (OfflineFolder folder : listed) {
                // Folders where an upload failed keep their old lastSynced. Their local edits stay
                // newer than it, so they are tried again next run.
                if (!failedFolders.contains(folder.getId())) {
                    folder.setLastSynced(new Date(runStart));
                    folderDao.update(folder);
                }
            }
        } catch (Exception e) {
            // An exception anywhere skips the lastSynced updates for every folder, so the next run
            // compares against the old times.
            Timber.d("Offline sync failed: %s", e.toString());
            addIssue(context, e.toString());
        } finally {
            // Whatever an error left unplanned or unrun is dropped, so the run can end.
            state.pendingTasks.clear();
            state.pendingSyncItems.clear();
            OfflineSyncUtils.onSyncItemDone(context, null, run);
        }
        return null;
    }

    /**
     * Lists the folder tree on the server and plans its transfers. Returns false when a listing
     * failed; nothing is planned or removed for the folder then.
     */
    private boolean planFolder(Context context, OfflineRecordDao recordDao, OfflineFolder folder) {
        // Only files go into this map, keyed by full server path. Directories are walked breadth
        // first through the queue.
        Map<String, Entry> remoteFiles = new HashMap<>();
        Queue<String> directories = new LinkedList<>();
        directories.add(folder.getPath());
        String directory;
        while ((directory = directories.poll()) != null) {
            List<Entry> entries;
            try {
                entries = listDirectory(directory);
            } catch (Exception e) {
                Timber.d("Listing %s failed: %s", directory, e.toString());
                addIssue(context, folder.getUserFriendlyPath() + ": " + e.getMessage());
                // Stops at the first failing directory, before any records are compared, so a
                // partial listing never makes files look deleted on the server.
                return false;
            }
            for (Entry entry : entries) {
                if ("dir".equals(entry.getType())) {
                    directories.add(entry.getPath());
                    // Empty server directories are created on the device too, so they appear when
                    // browsing the offline copy.
                    getLocalFile(context, folder, entry.getPath()).mkdirs();
                } else {
                    remoteFiles.put(entry.getPath(), entry);
                }
            }
        }
        // Creates the root even when the server folder holds nothing.
        getLocalFolder(context, folder).mkdirs();

        Map<String, OfflineRecord> records = new HashMap<>();
        // Records are removed from this map as server files are matched. Whatever remains
        // afterwards no longer exists on the server.
        for (OfflineRecord record : recordDao.getByFolderIds(new long[]{folder.getId()})) {
            records.put(record.getPath(), record);
        }
        boolean twoWay = folder.getSyncType() == OfflineSyncUtils.SyncMode.TWO_WAY;
        Date lastSynced = folder.getLastSynced();

        for (Entry entry : remoteFiles.values()) {
            File local = getLocalFile(context, folder, entry.getPath());
            OfflineRecord record = records.remove(entry.getPath());
            // An edit on the device counts only while the server still has the size that was
            // recorded; when both sides changed, the server copy wins.
            boolean changedLocally = twoWay && record != null && lastSynced != null && local.exists()
                    && local.lastModified() > lastSynced.getTime() && record.getSize() == entry.getFullsize();
            // With lastSynced at 10:00, a local file changed at 10:05 whose record size 2048
            // matches the server's 2048 is uploaded; had the server size become 4096, it would be
            // downloaded instead. The record is already out of the records map, so it is not
            // deleted below, and runTask updates it after the upload.
            if (changedLocally) {
                PendingTask upload = new PendingTask(true, folder,
                        entry.getPath().substring(0, entry.getPath().lastIndexOf('/')), local, local.length());
                upload.record = record;
                addTask(upload);
                continue;
            }
            // Change is judged by size alone. A missing copy, or a length that differs from
            // fullsize, starts a download.
            if (!local.exists() || local.length() != entry.getFullsize()) {
                PendingTask download = new PendingTask(false, folder, entry.getPath(), local, entry.getFullsize());
                // After the download, the server's time is set on the copy, so the new copy does
                // not look like a local edit next run.
                download.modified = parseEpoch(entry.getModifiedepoch(), lastSynced);
                addTask(download);
            }
            // The record takes the server size at once, before the download has run. If the
            // download fails, the next run finds the size mismatch again and retries.
            saveRecord(recordDao, record, folder, entry.getPath(), entry.getFullsize());
        }

        // What is left was removed on the server.
        for (OfflineRecord record : records.values()) {
            // A copy that cannot be deleted is only logged. Its record is removed all the same.
            File local = getLocalFile(context, folder, record.getPath());
            if (local.exists() && !local.delete()) {
                Timber.d("Could not remove %s", local.getPath());
            }
            recordDao.delete(record);
        }

        if (twoWay) {
            // Runs after the removals above, so files just deleted for being gone on the server
            // are not uploaded back. It also runs after the walk, so remoteFiles is complete.
            planLocalAdditions(context, folder, getLocalFolder(context, folder), folder.getPath(), remoteFiles);
        }
        return true;
    }

    /** Plans the upload of every file on the device that the server does not have. */
    private void planLocalAdditions(Context context, OfflineFolder folder, File localDirectory, String remoteDirectory,
                                    Map<String, Entry> remoteFiles) {
        // listFiles returns null for a missing or unreadable directory, which quietly ends this
        // branch.
        File[] files = localDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Builds the server path the reverse way of getLocalFile. Folder "/u/docs" with local
            // "a/new.txt" maps to "/u/docs/a/new.txt".
            String remotePath = remoteDirectory + "/" + file.getName();
            if (file.isDirectory()) {
                planLocalAdditions(context, folder, file, remotePath, remoteFiles);
            } else if (!remoteFiles.containsKey(remotePath) && !file.getName().endsWith(".part")) {
                // Files ending in ".part" are the partial downloads of download and are never
                // uploaded.
                addTask(new PendingTask(true, folder, remoteDirectory, file, file.length()));
            }
        }
    }

    /**
     * Server epochs are in seconds, so "1500" gives 1500000 ms. A missing or malformed value falls
     * back to the folder's lastSynced, or to the current time when there is none.
     */
    private static long parseEpoch(String epochSeconds, Date fallback) {
        try {
            return Long.parseLong(epochSeconds) * 1000;
        } catch (Exception e) {
            return fallback == null ? System.currentTimeMillis() : fallback.getTime();
        }
    }

    /**
     * The queue and the name list are filled together. Each queued task later passes the same name
     * to onSyncItemDone in doInBackground's loop.
     */
    private void addTask(PendingTask task) {
        AppState.getInstance().pendingTasks.add(task);
        AppState.getInstance().pendingSyncItems.add(getItemName(task));
    }

    private void runTask(Context context, OfflineRecordDao recordDao, PendingTask task) {
        showProgress(context, task.localFile.getName(), FileCloudUtils.formatFileSize(task.size));
        AppState state = AppState.getInstance();
        String error = null;
        boolean done = false;
        // Repeats the transfer until it succeeds or the retries run out. Each attempt starts over
        // from nothing.
        while (!done) {
            try {
                if (task.upload) {
                    upload(context, task);
                } else {
                    download(task);
                }
                done = true;
            } catch (Exception e) {
                // Some exceptions carry no message, so toString, which holds the class name, is
                // used instead.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                Timber.d("Offline sync of %s failed: %s", getItemName(task), error);
                // retryCount lives in AppState and is not reset here, so the three retries are
                // shared by all tasks. Once they are used, each later failure ends on its first
                // attempt.
                if (state.retryCount >= MAX_RETRIES) {
                    break;
                }
                state.retryCount++;
            }
        }
        // A failed download only reports an issue. A failed upload also holds back the folder's
        // lastSynced, so the edit is retried next run.
        if (!done) {
            if (task.upload) {
                failedFolders.add(task.folder.getId());
            }
            addIssue(context, getItemName(task) + ": " + error);
            return;
        }
        if (task.upload) {
            // After an upload the record takes the local length, which the server now has.
            // task.record is null for a file added on the device, and that creates a new record.
            saveRecord(recordDao, task.record, task.folder, getItemName(task), task.localFile.length());
        } else {
            task.localFile.setLastModified(task.modified);
        }
    }

    /** Records a file of the folder at its server size: a new record, or the given one if its size changed. */
    private static void saveRecord(OfflineRecordDao recordDao, OfflineRecord record, OfflineFolder folder, String path, long size) {
        // An unchanged size writes nothing, so the files of an unchanged folder cost no database
        // writes.
        if (record == null) {
            recordDao.insert(new OfflineRecord(0, path,
                    FileUtils.getDisplayPath(path, false, AppState.getInstance().loginParams), folder.getId(), size));
        } else if (record.getSize() != size) {
            record.setSize(size);
            recordDao.update(record);
        }
    }

    private void download(PendingTask task) throws IOException, InterruptedException {
        Response<ResponseBody> response = await(callback ->
                ApiRequests.downloadFile(AppState.getInstance().getServerUrl(), task.remotePath, callback));
        // A reply without a body is treated like an HTTP error.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code());
        }
        File parent = task.localFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Written beside the target first, so a broken transfer leaves the old copy in place.
        File partial = new File(task.localFile.getPath() + ".part");
        // Copies in 8 KB chunks straight from the network stream, so the whole file is never held
        // in memory.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A broken stream deletes the partial file before rethrowing, so a retry in runTask
            // starts clean.
            partial.delete();
            throw e;
        }
        // The old copy is deleted before the rename, since File.renameTo does not replace an
        // existing target on every platform.
        if (task.localFile.exists()) {
            task.localFile.delete();
        }
        // If the rename fails, the old copy is already gone and the partial file is dropped too,
        // so the next run sees the file as missing.
        if (!partial.renameTo(task.localFile)) {
            partial.delete();
            throw new IOException("Cannot write " + task.localFile.getPath());
        }
    }

    private void upload(Context context, PendingTask task) throws IOException, InterruptedException {
        // Passes the file as a content URI from the app's FileProvider, whose authority is the
        // package name plus ".FileProvider". getUriForFile throws IllegalArgumentException for a
        // file outside the paths that provider exposes.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", task.localFile);
        Response<String> response = await(callback ->
                ApiRequests.uploadFile(AppState.getInstance().getServerUrl(), task.remotePath, uri, task.localFile, callback));
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
    }

    private List<Entry> listDirectory(String path) throws IOException, InterruptedException {
        Response<GetFileListResponse> response = await(callback ->
                ApiRequests.getFileList(AppState.getInstance().getServerUrl(), path, callback));
        GetFileListResponse body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("HTTP " + response.code());
        }
        // A successful HTTP reply can still carry a meta result of "0" with a message. That counts
        // as a failed listing.
        if (body.getMeta() != null && "0".equals(body.getMeta().getResult())) {
            throw new IOException(body.getMeta().getMessage());
        }
        // A listing without entries counts as an empty directory.
        return body.getEntries() == null ? new ArrayList<>() : body.getEntries();
    }

    /**
     * Gives every ApiRequests call one shape for await: start the call with the callback, and
     * return the call or null when it could not start.
     */
    private interface Request<T> {
        Call<T> start(Callback<T> callback);
    }

    /**
     * Starts a request of ApiRequests and waits on this background thread for its answer.
     */
    @SuppressWarnings("unchecked")
    private static <T> Response<T> await(Request<T> request) throws IOException, InterruptedException {
        // Retrofit on Android delivers callbacks on the main thread, so this wait must run off it,
        // as doInBackground does. On the main thread the latch would never open.
        final CountDownLatch latch = new CountDownLatch(1);
        // One slot holds either the Response or the Throwable, told apart by instanceof below.
        final Object[] result = new Object[1];
        Call<T> call = request.start(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                result[0] = response;
                latch.countDown();
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                result[0] = t;
                latch.countDown();
            }
        });
        // A null call means no request started and no callback will come, so the wait is skipped.
        if (call == null) {
            throw new IOException("Invalid server address " + AppState.getInstance().getServerUrl());
        }
        latch.await();
        // Network failures become an IOException that keeps the cause, so callers handle them like
        // HTTP errors.
        if (result[0] instanceof Throwable) {
            throw new IOException(((Throwable) result[0]).getMessage(), (Throwable) result[0]);
        }
        return (Response<T>) result[0];
    }

    private static void onUiThread(Context context, Runnable action) {
        // Only an Activity context can post to the main thread here. For any other context the
        // status update is dropped.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                // Checked when the action runs on the main thread, since the snackbar may have
                // gone between posting and running.
                if (AppState.getInstance().syncSnackbar != null) {
                    action.run();
                }
            });
        }
    }

    private static void showOperation(Context context, String text) {
        onUiThread(context, () -> AppState.getInstance().syncSnackbar.setCurrentOperation(text));
    }

    private static void showProgress(Context context, String text, String size) {
        onUiThread(context, () -> AppState.getInstance().syncSnackbar.updateProgress(text, size));
    }

    private static void addIssue(Context context, String issue) {
        onUiThread(context, () -> AppState.getInstance().syncSnackbar.addIssue(issue));
    }
}
