/*
 * An AsyncTask run with one ResponseBody. doInBackground copies it to target and returns the path,
 * or null with the reason kept in error. onPostExecute, on the main thread, logs the outcome,
 * records a saved path and calls the listener.
 */
package com.ixroren.android.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ixroren.android.listener.DownloadListener;
import com.ixroren.android.util.TransferManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Saves a reply body (a converted document or a downloaded file) into the target file off the main
 * thread. The saved path is recorded in TransferManager's downloaded paths, then handed to the
 * listener's onDownloadFinished; a failure goes to onDownloadFailed with the error text and leaves no partial
 * file behind. Only a weak reference to the screen is kept.
 */
public class DocConvertTask extends AsyncTask<ResponseBody, Void, String> {

    private final WeakReference<Context> contextRef;
    private final File target;
    private final String remotePath;
    private final DownloadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask orders the two, so no locking
     * is needed.
     */
    private String error;

    public DocConvertTask(WeakReference<Context> contextRef, File target, String remotePath, DownloadListener listener) {
        this.contextRef = contextRef;
        this.target = target;
        this.remotePath = remotePath;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(ResponseBody... bodies) {
        // Only the first body passed to execute is used.
        ResponseBody body = bodies[0];
        if (body == null) {
            error = "Empty response for " + remotePath;
            return null;
        }
        // FileOutputStream replaces any existing target. On failure the partly written file is
        // deleted in the catch.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            error = e.toString();
            target.delete();
            return null;
        } finally {
            // The body is closed in every case, freeing its connection even when copying failed.
            body.close();
        }
        return target.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path) {
        if (path == null) {
            Timber.d("Saving %s failed: %s", remotePath, error);
        } else {
            Timber.d("Saved %s to %s", remotePath, path);
            // Recorded before the listener check, so a saved file is listed even when its screen
            // is closing.
            TransferManager.downloadedPaths.push(path);
        }
        // The listeners work on the screen that started the task; a screen that is closing gets
        // no call.
        Context context = contextRef.get();
        // A context that is gone or is not an Activity still gets the call. Only a finishing
        // Activity is skipped.
        if (listener == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        if (path == null) {
            listener.onDownloadFailed(error);
        } else {
            listener.onDownloadFinished(path);
        }
    }
}
