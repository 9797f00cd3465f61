/*
 * Drives offline folder sync through the shared AppState singleton. startOfflineSync applies the
 * Wi-Fi-only rule, resets the shared lists and flags, and launches OfflineSyncTask. onSyncItemDone
 * drops a finished item, refreshes the status bar, and ends the run once the pending and transfer
 * lists are both empty. showSyncStatus shows a SyncStatusSnackbar only while a run is active and
 * not hidden by the user. Other helpers match paths against the configured offline folders, remove
 * folder entries, copy files and read the auto-sync preference.
 */
package com.ixroren.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ViewGroup;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.components.SyncStatusSnackbar;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.task.DeleteAllOfflineFoldersTask;
import com.ixroren.android.sync.OfflineSyncTask;
import com.ixroren.android.transfer.TransferItem;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import timber.log.Timber;

public class OfflineSyncUtils
{


    /**
     * Copies in 1 KB chunks, and try-with-resources closes both streams. An IOException is logged
     * and not rethrown, so the method returns normally and dest keeps whatever was written.
     */
    public static void copyFile(java.io.File source, java.io.File dest)
    {
        try (InputStream is = new FileInputStream(source);
             OutputStream os = new FileOutputStream(dest))
        {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }
        }
        catch (IOException e)
        {
            Timber.d("Failed to copy file %s : %s", source.getPath(), e.getMessage());
        }

    }

    /**
     * Runs DeleteAllOfflineFoldersTask, holding context only through a weak reference so the task
     * does not keep it alive.
     */
    public static void startOfflineTask(Context context)
    {

        DeleteAllOfflineFoldersTask deleteAllOfflineFoldersTask = new DeleteAllOfflineFoldersTask(new WeakReference<>(context));
        deleteAllOfflineFoldersTask.execute();

    }


    /**
     * context is cast to Activity. When sync is set to Wi-Fi only and Wi-Fi is off, it shows a
     * long red notice, marks no sync as running and returns before any other sync state is reset.
     */
    public static void startOfflineSync(Context context)
    {

        if (FileCloudUtils.isMediaSyncWifiOnly(context) && !FileCloudUtils.isOnWifi(context))
        {
            Timber.d("Sync should be performed on Wi-Fi only, aborting...");
            // Clearing the flag keeps showSyncStatus from showing a status bar for this aborted
            // start.
            AppState.getInstance().isOfflineSyncRunning = false;
            if (AppState.getInstance().syncSnackbar != null)
            {
                AppState.getInstance().syncSnackbar.dismiss();
            }
            Snackbar snack = Snackbar.make(((Activity)context).getWindow().findViewById(android.R.id.content), context.getString(R.string.offline_files_wifi_fail), Snackbar.LENGTH_LONG);
            // The empty action only adds an OK button, since tapping a Snackbar action dismisses
            // the notice.
            snack.setAction("OK", v -> {});
            snack.setActionTextColor(Color.RED);
            snack.show();
            return;
        }

        // Reset happens only after the Wi-Fi check passes, so leftovers of an earlier run are
        // cleared just before the new task starts.
        resetSyncState();

        AnalyticsLogger.logEvent("do_offline_sync");
        OfflineSyncTask offlineSyncTask = new OfflineSyncTask(new WeakReference<>(context));
        offlineSyncTask.execute();

    }

    /**
     * Because && binds tighter than ||, a folder matches in either of two cases. The first is the
     * remote test: isRemote, path plus "/" contains its friendly path, that path is longer than
     * the best so far, and path contains the host without scheme and "(username)". The second,
     * whatever isRemote is: path contains the folder's server path and that path is longer than
     * the best's. Returns null when nothing matches.
     */
    public static OfflineFolder findMatchingSyncFolder(String path, OfflineFolder[] syncFolders, boolean isRemote)
    {
        OfflineFolder bestMatch = null;
        for (OfflineFolder folder : syncFolders)
        {
            if ((isRemote && (path + "/").contains(folder.getUserFriendlyPath())) &&
                    (bestMatch == null || bestMatch.getUserFriendlyPath().length() < folder.getUserFriendlyPath().length()) &&
                    path.contains(folder.getServerName().replace("http://", "").replace("https://", "")) &&
                    path.contains("(" + folder.getUsername() + ")") ||
                    path.contains(folder.getPath()) &&
                    (bestMatch == null || bestMatch.getPath().length() < folder.getPath().length()))
            {
                bestMatch = folder;
            }
        }
        return bestMatch;
    }

    /**
     * Only the stored string "1" counts as enabled, and a missing value defaults to "0".
     */
    public static boolean isAutoSyncEnabled(Context context)
    {

        SharedPreferences prefs = context.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        return prefs.getString("OFFLINE_SYNC_AUTO", "0").equals("1");

    }


    /**
     * Exact string match against each configured folder's server path. A null path gives false.
     */
    public static boolean isSyncedPath(String path)
    {
        if (path == null) return false;

        for (OfflineFolder offlineFolder : AppState.getInstance().offlineFolders)
        {
            if (offlineFolder.getPath().equals(path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks both segment lists from the end. For example, friendly path "Docs/Work" and full path
     * "/u/Docs/Work" compare "Work", then "Docs", and return true.
     */
    public static boolean endsWithSyncPath(OfflineFolder syncFolder, String fullPath)
    {
        String[] parts = fullPath.split("/");
        String[] syncPathParts = syncFolder.getUserFriendlyPath().split("/");

        for (int i = 0; i < syncPathParts.length; i++)
        {
            String syncPathPart = syncPathParts[syncPathParts.length - 1 - i];
            String pathPart = parts[parts.length - 1 - i];

            if (!syncPathPart.equals(pathPart))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Removal goes through the iterator, because removing from the list while iterating would
     * throw ConcurrentModificationException. break stops after the first folder whose path, server
     * name and user name all match.
     */
    public static void removeSyncEntry(String path, String serverName, String userName)
    {
        Iterator<OfflineFolder> iter = AppState.getInstance().offlineFolders.iterator();
        while (iter.hasNext())
        {
            OfflineFolder item = iter.next();
            if (item.getPath().equals(path) && item.getServerName().equals(serverName) && item.getUsername().equals(userName))
            {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Drops the finished item and transfer and refreshes the remaining count. Once both lists are
     * empty it reports the end and clears isOfflineSyncRunning, which marks the run as over.
     */
    public static void onSyncItemDone(Context activity, String item, TransferItem transfer)
    {
        // An empty item or a null transfer is skipped, so a call with neither only refreshes the
        // count and checks for the end.
        if (!FileUtils.isNullOrEmpty(item))
        {
            AppState.getInstance().pendingSyncItems.remove(item);
        }
        if (transfer != null)
        {
            AppState.getInstance().transferItems.remove(transfer);

        }

        if (activity != null)
        {
            // Counted after removal, so the text shows what remains, for example 2 after finishing
            // the first of three items.
            String currentOp = activity.getResources().getQuantityString(R.plurals.offline_files_status_sync, AppState.getInstance().pendingSyncItems.size(), AppState.getInstance().pendingSyncItems.size());
            if (AppState.getInstance().syncSnackbar != null)
            {
                ((Activity) activity).runOnUiThread(() -> AppState.getInstance().syncSnackbar.setCurrentOperation(currentOp));
            }
        }

        // Both lists must be empty. Finishing the last pending item while transfers remain does
        // not end the run.
        if (AppState.getInstance().pendingSyncItems.size() == 0 && AppState.getInstance().transferItems.size() == 0)
        {
            if (activity != null && AppState.getInstance().syncSnackbar != null)
            {
                ((Activity) activity).runOnUiThread(() -> AppState.getInstance().syncSnackbar.onSyncFinished());
            }
            // Cleared even when no activity or bar was there to report the end.
            AppState.getInstance().isOfflineSyncRunning = false;
        }
    }

    /**
     * isOfflineSyncRunning true marks a sync as running. isSyncStatusHidden false clears the hide flag
     * that onHideClicked sets.
     */
    private static void resetSyncState()
    {
        AppState.getInstance().isOfflineSyncRunning = true;
        AppState.getInstance().isSyncStatusHidden = false;
        AppState.getInstance().pendingSyncItems.clear();
        AppState.getInstance().transferItems.clear();
        AppState.getInstance().pendingTasks.clear();
        AppState.getInstance().retryCount = 0;
    }


    /**
     * Each call builds a new bar and stores it in AppState.syncSnackbar, which the bar's timer and
     * onSyncItemDone then use.
     */
    public static void showSyncStatus(ViewGroup parent)
    {
        if (AppState.getInstance().isOfflineSyncRunning && !AppState.getInstance().isSyncStatusHidden)
        {
            AppState.getInstance().syncSnackbar = SyncStatusSnackbar.create(parent);
            AppState.getInstance().syncSnackbar.show();
        }
    }

    public enum SyncMode {
        ONE_WAY, TWO_WAY
    }
}
