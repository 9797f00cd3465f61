/*
 * Runs with one path argument. doInBackground reads that directory off the main thread and builds
 * a PropertyMap row per entry. onPostExecute wraps the list in a FileListLoader for the callback.
 * Rows carry absolute local paths in path and dirpath, which can be passed back in to list the
 * next level.
 */
package com.ixroren.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.FileListLoader;
import com.ixroren.android.FileMapList;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.sync.OfflineSyncTask;
import com.ixroren.android.util.FileCloudUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists a folder of the offline copy on the device, for browsing without a server. An empty path
 * means the top of the offline copy; any other path is a local folder path as listed before. The
 * rows carry the same keys as a server listing, folders first, each group by name, and reach the
 * callback in the loader's fileList.
 */
public class OfflineFileListTask extends AsyncTask<String, Void, FileMapList> {

    private final WeakReference<Context> contextRef;
    private final FileListLoader.FileListCallback callback;

    /**
     * Keeps the context weakly so a pending listing does not hold a closed screen.
     */
    public OfflineFileListTask(Context context, FileListLoader.FileListCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected FileMapList doInBackground(String... paths) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // Calling with no argument behaves like the empty path.
        String path = paths.length > 0 ? paths[0] : null;
        File folder = path == null || path.isEmpty() ? OfflineSyncTask.getLocalRoot(context) : new File(path);
        File[] files = folder.listFiles();
        FileMapList fileList = new FileMapList();
        // A missing or unreadable folder yields an empty list, which is still reported as a
        // success.
        if (files == null) {
            return fileList;
        }
        // Folders sort before files, and names within each group compare without case, so "b.txt"
        // follows "A.pdf".
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (File file : files) {
            PropertyMap row = new PropertyMap();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            row.put("name", name);
            row.put("path", file.getAbsolutePath());
            row.put("dirpath", folder.getAbsolutePath());
            row.put("type", file.isDirectory() ? "dir" : "file");
            // ext is the lower-cased text after the last dot. "Scan.PDF" gives "pdf", ".hidden"
            // gives "hidden", and a name without a dot gives "".
            row.put("ext", file.isDirectory() || dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
            // Folders get size 0 instead of the value File.length reports for a directory.
            long size = file.isDirectory() ? 0 : file.length();
            row.put("fullsize", String.valueOf(size));
            row.put("size", FileCloudUtils.formatFileSize(size));
            row.put("modified", dateFormat.format(new Date(file.lastModified())));
            // Seconds like a server listing: a lastModified of 1500000 ms gives "1500".
            row.put("modifiedepoch", String.valueOf(file.lastModified() / 1000));
            fileList.add(row);
        }
        return fileList;
    }

    @Override
    protected void onPostExecute(FileMapList fileList) {
        Context context = contextRef.get();
        // Nothing is delivered without a callback or once the context is gone.
        if (callback == null || context == null) {
            return;
        }
        // doInBackground returns null only when the context was already gone, and a cleared
        // reference stays cleared, so calls that reach this line always pass true.
        callback.onFileListLoaded(fileList != null, new FileListLoader(context, fileList));
    }
}
