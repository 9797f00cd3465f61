/*
 * doInBackground builds the upload URL from the payload's folder, streams the file as a single
 * multipart part and returns whether the status was 2xx. onPostExecute then runs on the main
 * thread, shows a generic error on failure and reports the result. When deleteAfterUpload is set,
 * the file is removed after the attempt, whether it succeeded or not.
 */
package com.ixroren.android.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixroren.android.AppState;
import com.ixroren.android.R;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Uploads a copy of the log file to the server through the /upload endpoint, in one part, like the
 * other uploads of the app. The target folder is the "path" of the JSON payload that came with the
 * send-logs command; without one it is the account's own root folder. The session cookie comes from
 * the process-wide CookieHandler.
 */
public class LogUploadTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onLogUploaded(boolean success);
    }

    /**
     * The same string goes in the Content-Type header, opens the part and closes the body; all
     * three must match.
     */
    private static final String BOUNDARY = "----LogUploadBoundary5f2c";

    private final Context context;
    private final String logFilePath;
    private final String payload;
    private final String serverUrl;
    private final boolean deleteAfterUpload;
    private final Callback callback;

    public LogUploadTask(Context context, String logFilePath, String payload, String serverUrl,
                         boolean deleteAfterUpload, Callback callback) {
        this.context = context;
        this.logFilePath = logFilePath;
        this.payload = payload;
        this.serverUrl = serverUrl;
        this.deleteAfterUpload = deleteAfterUpload;
        this.callback = callback;
    }

    /**
     * A payload like {"path":"/shared"} gives "/shared". An empty path, a missing key or a payload
     * that fails to parse gives "/" plus the account name.
     */
    private String getTargetFolder() {
        try {
            String path = new JSONObject(payload).optString("path", "");
            if (!path.isEmpty()) {
                return path;
            }
        } catch (Exception e) {
            Timber.d("Send logs payload is not usable: %s", e.getMessage());
        }
        return "/" + AppState.getInstance().accountName;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // This return comes before the try, so the finally block that deletes the file is not
        // reached.
        if (logFilePath == null || serverUrl == null) {
            Timber.d("No log file to upload");
            return false;
        }
        File file = new File(logFilePath);
        // Uri.encode escapes the slashes too: "/a b" is sent as "%2Fa%20b".
        String postUrl = serverUrl + "/upload?appname=explorer&path=" + Uri.encode(getTargetFolder())
                + "&expandzip=0&offset=0&complete=1";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(postUrl).openConnection();
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(120000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.writeBytes("--" + BOUNDARY + "\r\n");
            writer.writeBytes("Content-Disposition: form-data; name=\"androidupload\"; filename=\"");
            // writeBytes keeps only the low byte of each char, so the file name is written as
            // UTF-8 bytes instead.
            writer.write(file.getName().getBytes(StandardCharsets.UTF_8));
            // The blank line ends the part headers; the part carries no Content-Type of its own.
            writer.writeBytes("\"\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The closing boundary ends with "--" and follows the file bytes on a new line.
            writer.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            writer.flush();
            writer.close();

            // Reading the status waits for the server's reply.
            int responseCode = connection.getResponseCode();
            Timber.d("Log upload response code = %d", responseCode);
            return responseCode >= 200 && responseCode <= 299;
        } catch (Exception e) {
            Timber.d("Log upload failed: %s", e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (deleteAfterUpload) {
                file.delete();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a context the toast is skipped, but the callback still gets the result.
        if (!success && context != null) {
            Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            callback.onLogUploaded(success);
        }
    }
}
