/*
 * Works through the entries in AppState.fileEntries one at a time, copying, moving or deleting
 * each one. When browsing offline it acts on local files; otherwise it sends a POST request to the
 * server. Each step removes the head entry, acts on it, and starts the next step only once that
 * item has succeeded. Offline copy and move call startCopyOrMove again at once, a server move or
 * delete continues from its callback, and a server copy first polls the copy status until the
 * server returns result 0. One progress dialog is shared by every step and is dismissed when the
 * list is empty or an item fails. The caller must fill fileEntries, set pasteTargetPath and isCopy
 * before starting a copy or move, and pass a ServerActivity as the context.
 */
package com.ixroren.android.fileops;

import android.content.Context;
import android.net.Uri;

import com.ixroren.android.AppState;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.task.UpdateOfflineFolderTask;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.OfflineSyncUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import timber.log.Timber;
import com.afollestad.materialdialogs.MaterialDialog;

public class FileOperationQueue {

    /**
     * Chooses copy or move in startCopyOrMove, and tells CopyMoveCallback whether to poll the copy
     * status; it is read on every step, so it must stay fixed while a queue runs.
     */
    public boolean isCopy = true;
    /**
     * Null means no queue dialog is open; startCopyOrMove builds a dialog only while this is null,
     * so one dialog lasts across all items.
     */
    private MaterialDialog progressDialog;
    /**
     * Cast to ServerActivity when a queue ends, so it must be that activity.
     */
    private Context context;

    public FileOperationQueue(Context context) {
        this.context = context;
    }

    private void processCopy() {
        // With no paste target, the method returns before any entry is taken, so nothing is copied
        // and no completion step runs.
        if (AppState.getInstance().pasteTargetPath == null) {
            return;
        }

        if (AppState.getInstance().fileEntries.size() > 0) {
            // Removing the head means every call handles the next entry, and the list shrinking to
            // zero is what ends the queue.
            PropertyMap map = AppState.getInstance().fileEntries.remove(0);
            String copyUrl = AppState.getInstance().getServerUrl() + "/app/explorer/copyfile";

            if (AppState.getInstance().isBrowsingOffline) {
                InputStream in;
                OutputStream out;
                // The entry must hold "dirpath" and "name"; the copy keeps the same name inside
                // pasteTargetPath, e.g. dirpath "/a", name "x.txt" and target "/b" give "/a/x.txt"
                // to "/b/x.txt".
                File sourceFile = new File(map.get("dirpath") + "/" + map.get("name"));
                File targetFile = new File(AppState.getInstance().pasteTargetPath + "/" + map.get("name"));
                try {
                    in = new FileInputStream(sourceFile);
                    // FileOutputStream replaces any existing file of that name in the target
                    // folder.
                    out = new FileOutputStream(targetFile);
                    int length;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of file, so a 2500-byte file is written as chunks of
                    // 1024, 1024 and 452 bytes.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    stopOnFailure();
                    return;
                }

                // Starts the next item directly; the dialog already exists, so only processCopy
                // runs again.
                startCopyOrMove();
            } else {
                HttpRequest copyFileRequest = new HttpRequest(copyUrl, RequestMethod.POST, new CopyMoveCallback());
                copyFileRequest.addParam("copyto", Uri.encode(AppState.getInstance().pasteTargetPath));
                copyFileRequest.addParam("name", Uri.encode(map.get("name")));
                copyFileRequest.addParam("path", Uri.encode(map.get("dirpath")));

                // The reply goes to CopyMoveCallback, which polls fetchCopyStatus before moving on
                // to the next entry.
                copyFileRequest.execute();
            }

        } else {
            // Reached once every entry is done; the dialog is non-null here because
            // startCopyOrMove created it.
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(context.getString(R.string.copy_complete),
                    2);
            ((ServerActivity) context).exitEditMode(true);
        }
    }

    private void processDelete() {
        if (AppState.getInstance().fileEntries.size() > 0) {
            // Offline deletion uses the entry's full "path", while server deletion uses "name" and
            // "dirpath".
            PropertyMap map = AppState.getInstance().fileEntries.remove(0);
            if (AppState.getInstance().isBrowsingOffline) {
                int len = AppState.getInstance().offlineFolders.size();
                OfflineFolder[] folders = new OfflineFolder[len];
                folders = AppState.getInstance().offlineFolders.toArray(folders);
                OfflineFolder offlineFolder = OfflineSyncUtils.findMatchingSyncFolder(map.get("path"), folders, true);
                // Only when OfflineSyncUtils matches the deleted path to a sync folder is that
                // folder's last-synced mark cleared and saved.
                if (offlineFolder != null && OfflineSyncUtils.endsWithSyncPath(offlineFolder, map.get("path"))) {
                    // clear last synced
                    offlineFolder.setLastSynced(null);
                    new UpdateOfflineFolderTask(new WeakReference<>(context)).execute(offlineFolder);
                }

                FileCloudUtils.deleteRecursively(new File(map.get("path")));
                // Offline deletes run synchronously, calling this method again for each next entry
                // until the empty-list branch ends the queue.
                processDelete();
            } else {
                String deleteUrl = AppState.getInstance().getServerUrl() + "/app/explorer/deletefile";
                HttpRequest deleteFileRequest = new HttpRequest(deleteUrl, RequestMethod.POST, new DeleteCallback());
                deleteFileRequest.addParam("name", Uri.encode(map.get("name")));
                deleteFileRequest.addParam("path", Uri.encode(map.get("dirpath")));

                // DeleteCallback calls processDelete again on success, or stopOnFailure otherwise.
                deleteFileRequest.execute();
            }
        } else {
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(context.getString(R.string.delete_complete),
                    2);
            ((ServerActivity) context).exitEditMode(true);
        }
    }

    /**
     * Asks the server whether the last copy has finished; CopyStatusCallback calls this again
     * until the result is "0".
     */
    private void fetchCopyStatus() {
        String url = AppState.getInstance().getServerUrl() + "/app/explorer/copyfilestatus";
        HttpRequest copyFileStatusRequest = new HttpRequest(url, RequestMethod.GET, new CopyStatusCallback());
        copyFileStatusRequest.execute();
    }

    private void processMove() {
        if (AppState.getInstance().pasteTargetPath == null) {
            return;
        }

        if (AppState.getInstance().fileEntries.size() > 0) {
            PropertyMap map = AppState.getInstance().fileEntries.remove(0);
            String moveUrl = AppState.getInstance().getServerUrl() + "/app/explorer/renameormove";
            String name = map.get("name");
            // The request is built in both modes but executed only in the server branch.
            HttpRequest moveRequest = new HttpRequest(moveUrl, RequestMethod.POST, new CopyMoveCallback());
            if (AppState.getInstance().isBrowsingOffline) {
                File source = new File(map.get("dirpath") + "/" + name);
                File target = new File(AppState.getInstance().pasteTargetPath + "/" + name);
                // renameTo reports failure by returning false rather than throwing, so the result
                // must be checked to stop the queue.
                if (!source.renameTo(target)) {
                    stopOnFailure();
                    return;
                }
                startCopyOrMove();
            } else {
                // Both names are full paths, e.g. "/a/x.txt" moved to "/b/x.txt", each encoded
                // with Uri.encode.
                moveRequest.addParam("toname", Uri.encode(AppState.getInstance().pasteTargetPath + "/" + name));
                moveRequest.addParam("fromname", Uri.encode(map.get("dirpath") + "/" + name));

                moveRequest.execute();
            }
        } else {
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(context.getString(R.string.move_complete),
                    2);
            ((ServerActivity) context).exitEditMode(true);
        }
    }

    /** Ends the queue at a failed item: the dialog closes, the error shows and the list is read again. */
    private void stopOnFailure() {
        progressDialog.dismiss();
        progressDialog = null;
        ((ServerActivity) context).showSnackbar(context.getString(R.string.generic_error), 2);
        ((ServerActivity) context).exitEditMode(true);
    }

    /**
     * Always opens a new dialog, then runs the delete loop; the count is read before any entry is
     * removed.
     */
    public void startDelete() {
        int numDeleteFiles = AppState.getInstance().fileEntries.size();
        String message = context.getResources().getQuantityString(R.plurals.start_delete, numDeleteFiles, numDeleteFiles);
        progressDialog = DialogHelper.Companion.showMessageDialog(context,
                context.getString(R.string.delete), message);
        progressDialog.show();

        processDelete();
    }

    /**
     * Serves both as the public entry point and as the per-item continuation after each successful
     * copy or move.
     */
    public void startCopyOrMove() {
        String operationTitle, operationMessage;
        int numCopyFiles = AppState.getInstance().fileEntries.size();
        if (isCopy) {
            operationTitle = context.getString(R.string.copy);
            operationMessage = context.getResources().getQuantityString(R.plurals.start_copy, numCopyFiles, numCopyFiles);
        } else {
            operationTitle = context.getString(R.string.move);
            operationMessage = context.getResources().getQuantityString(R.plurals.start_move, numCopyFiles, numCopyFiles);
        }
        // Creates the dialog only on the first call of a queue, so later calls leave the title and
        // count as first shown.
        if (progressDialog == null) {
            progressDialog = DialogHelper.Companion.showMessageDialog(context, operationTitle, operationMessage);
            progressDialog.show();
        }

        if (isCopy) {
            processCopy();
        } else {
            processMove();
        }
    }

    class CopyStatusCallback implements HttpRequest.NetworkCallback {

        @Override
        public void onNetworkCallComplete(boolean wasSuccessful, HttpRequest request) {
            if (wasSuccessful) {
                ResponseParser parser = new ResponseParser();

                try {
                    parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()),
                            "command");
                    // Result "0" moves on to the next entry; any other result polls again at once,
                    // with no delay.
                    if (parser.items.size() > 0) {
                        PropertyMap results = parser.items.get(0);
                        if (results.get("result").equalsIgnoreCase("0")) {
                            startCopyOrMove();
                        } else {
                            fetchCopyStatus();
                        }
                    }
                } catch (Exception e) {
                    // Start copy/move again.
                    startCopyOrMove();
                }
            } else {
                // start copy/move
                startCopyOrMove();
            }
        }
    }


    class DeleteCallback implements HttpRequest.NetworkCallback {

        @Override
        public void onNetworkCallComplete(boolean wasSuccessful, HttpRequest request) {
            // Both the transport and the server's reply must report success before the next entry
            // is deleted.
            if (wasSuccessful && FileCloudUtils.isResponseSuccess(request)) {
                try {
                    processDelete();
                } catch (Exception e) {
                    Timber.d("FileList::onNetworkCallComplete Unknown response. Exception %s",
                            e.toString());
                }
            } else {
                stopOnFailure();
            }
        }
    }

    class CopyMoveCallback implements HttpRequest.NetworkCallback {

        @Override
        public void onNetworkCallComplete(boolean wasSuccessful, HttpRequest request) {
            if (wasSuccessful && FileCloudUtils.isResponseSuccess(request)) {
                try {
                    // A server copy is confirmed through the status poll before the next entry
                    // starts; a move continues at once.
                    if (isCopy) {
                        fetchCopyStatus();
                    } else {
                        startCopyOrMove();
                    }
                } catch (Exception e) {
                    Timber.d("FileList::onNetworkCallComplete Unknown response. Exception %s",
                            e.toString());
                }
            } else {
                stopOnFailure();
            }
        }
    }

}
