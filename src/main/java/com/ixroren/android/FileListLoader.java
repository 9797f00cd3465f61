/*
 * Fetches the entry list for a folder path from the server, parses it into a FileMapList and
 * reports the outcome through FileListCallback. getFileList builds and starts an HttpRequest and
 * remembers the path in lastPath. onNetworkCallComplete parses the reply, or starts one relogin
 * through LoginManager when the reply carries an authentication-failure marker. onLoginResult then
 * calls getFileList(lastPath) again. While offline browsing is on, OfflineFileListTask handles the
 * path instead.
 */
package com.ixroren.android;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.fileops.LoginManager;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.task.OfflineFileListTask;
import com.ixroren.android.util.FileCloudUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import timber.log.Timber;

public class FileListLoader implements HttpRequest.NetworkCallback, LoginManager.LoginListener {
    private Context context;
    /**
     * Set on the first auth failure and never cleared, so each loader makes at most one relogin
     * attempt in its lifetime.
     */
    private boolean retried;
    private String lastPath;
    /**
     * Must be set before getFileList: it is handed to the offline task, and on relogin failure it
     * is cast to a Fragment.
     */
    public FileListCallback callback;
    public FileMapList fileList;
    private PageType viewType;
    private int depth;
    private HttpRequest listRequest;
    private LoginManager reloginManager;

    public FileListLoader(Context context, FileMapList fileList) {
        this.context = context;
        this.fileList = fileList;
    }

    /**
     * Builds a fresh LoginManager with this loader as listener and the saved loginParams; the
     * outcome arrives in onLoginResult.
     */
    private void startRelogin() {
        reloginManager = new LoginManager(context);
        reloginManager.listener = this;
        reloginManager.login(AppState.getInstance().loginParams);
    }

    /**
     * Returns false only if building or starting the request threw. While isBrowsingOffline is set, the path
     * goes to OfflineFileListTask instead, and lastPath is not updated.
     */
    public boolean getFileList(String path) {
        if (AppState.getInstance().isBrowsingOffline) {
            new OfflineFileListTask(context, callback).execute(path);
            return true;
        }
        // getServerUrl picks localUrl or remoteUrl according to AppState.useLocalUrl.
        String remoteUrl = AppState.getInstance().getServerUrl();

        // Stored before the request is built so that a relogin retries the same path.
        lastPath = path;
        try {
            String url;
            // This fixed token asks the indexer for up to 100 audio songs, newest modification
            // date first, instead of a folder listing.
            if (path != null && path.equalsIgnoreCase("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED")) {
                url = remoteUrl + "/app/indexer/getindexeddata?group=audio&type=song&orderby=mdate&sort=desc&start=1&count=100";
                Timber.d(remoteUrl);
                listRequest = new HttpRequest(url, RequestMethod.GET, this);

            } else if (FileCloudUtils.isFileListView(viewType, depth)) {
                url = remoteUrl + FileCloudUtils.getFileListCommand(viewType, depth);
                listRequest = new HttpRequest(url, RequestMethod.POST, this);
                listRequest.addParam("path", Uri.encode(path));
                listRequest.addParam("sendcommentinfo", "1");
            } else {
                url = remoteUrl + FileCloudUtils.getFileListCommand(viewType, depth) + path;
                Timber.d("getFileList: %s", url);
                listRequest = new HttpRequest(url, RequestMethod.GET, this);
            }
            listRequest.execute();
            return true;
        } catch (Exception e) {
            Timber.d("getFileList Exception %s", e.toString());
            return false;
        }
    }


    @Override
    public void onNetworkCallComplete(boolean result, HttpRequest request) {

        // Stays false unless parsing completes, so a network failure, a parse exception and a
        // repeated auth failure all report false.
        boolean success = false;
        if (result) {
            ResponseParser parser = new ResponseParser();
            try {
                // Both spellings of the failure type are matched in the raw reply body; a reply
                // containing filelistfail is handled the same way below.
                if (listRequest.responseBody.toString().contains("<type>AuthenticationFailed</type>")
                        || listRequest.responseBody.toString().contains("<type>Authentication Failed</type>")) {
                    if (!retried) {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        retried = true;
                        startRelogin();
                        // Returning here skips the final callback; the retried request reports the
                        // result later.
                        return;
                    } else {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (callback != null) {
                            callback.onFileListLoaded(false, this);
                        }
                    }

                } else if (listRequest.responseBody.toString().contains("filelistfail")) {
                    if (!retried) {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        retried = true;
                        startRelogin();
                        return;
                    } else {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (callback != null) {
                            callback.onFileListLoaded(false, this);
                        }
                    }
                } else {
                    // FileCloudUtils.getEntryType picks the parse type from viewType and depth,
                    // and the parsed items replace fileList.
                    parser.parse(new ByteArrayInputStream(listRequest.responseBody.toByteArray()), FileCloudUtils.getEntryType(viewType, depth));
                    fileList = parser.items;
                    success = true;
                }
            } catch (Exception e) {
                Timber.d("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString());
            }
        } else {
            Timber.d("FileList::onNetworkCallComplete Server connection failed");
        }
        if (callback != null) {
            callback.onFileListLoaded(success, this);
        }

    }

    @Override
    public void onLoginResult(boolean result, LoginManager loginManager, boolean credentialsCleared) {
        if (result) {
            // If the session used the local URL, it switches to remote and starts a separate local
            // login whose result is not awaited; getFileList then builds its URL from remoteUrl.
            if (AppState.getInstance().useLocalUrl) {
                AppState.getInstance().useLocalUrl = false;
                LoginManager localLogin = new LoginManager(context);
                localLogin.loginLocal(AppState.getInstance().loginParams);
            }
            getFileList(lastPath);
        } else {
            Timber.d("Relogin Failed");
            // Requires callback to be a Fragment attached to an activity; a ServerActivity
            // supplies its own content view, and other activities look it up through their window.
            Snackbar snackBar = Snackbar.make(((Fragment) callback).getActivity() instanceof ServerActivity ? (((Fragment) callback).getActivity()).findViewById(android.R.id.content) :
                            (((Fragment) callback).getActivity().getWindow()).findViewById(android.R.id.content),
                    ((Fragment) callback).getActivity().getString(R.string.login_failure), Snackbar.LENGTH_LONG);
            // The empty listener gives the snackbar an OK button that only dismisses it.
            snackBar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            snackBar.setActionTextColor(Color.RED);
            snackBar.show();
        }
    }
    public interface FileListCallback {
        void onFileListLoaded(boolean success, FileListLoader sender);
    }
}
