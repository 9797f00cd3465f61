/*
 * Finds which saved servers have media sync set up, lists them, and stores the one the user picks
 * as the media sync target. onCreateDialog inflates the list and progress bar, then
 * onActivityCreated queues the main account from preferences and starts checking. Each queued
 * account is logged in through LoginManager, and on success its /core/getsystemstatus reply is
 * read. The head of pendingServers is the server being checked, and each outcome removes it,
 * advances the progress bar and moves on to the next. Picking a row saves that account, tells
 * SettingsActivity and starts media sync.
 */
package com.ixroren.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ixroren.android.AccountInfo;
import com.ixroren.android.AppState;
import com.ixroren.android.FileMapList;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.activity.ServerActivity;
import com.ixroren.android.activity.SettingsActivity;
import com.ixroren.android.adapter.AccountAdapter;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.fileops.LoginManager;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;

import java.io.ByteArrayInputStream;

import timber.log.Timber;

public class MediaSyncTargetDialog extends DialogFragment implements HttpRequest.NetworkCallback, LoginManager.LoginListener, AdapterView.OnItemClickListener {

    /**
     * Servers that passed the check. onItemClick indexes it by the tapped row, and targetAdapter
     * is notified after each add.
     */
    public FileMapList syncTargets;
    /**
     * Accounts still to check; entry 0 is the one in flight.
     */
    private FileMapList pendingServers;

    private ListView targetList;
    private ProgressBar progressBar;
    private HttpRequest statusTask;
    private LoginManager serverChecker;
    private AccountAdapter targetAdapter;

    @Override
    public void onLoginResult(boolean success, LoginManager src, boolean isWebLogin) {
        Timber.d("Login status  %s", success);
        // On success the head entry stays queued until the status request completes. On failure it
        // is dropped here and counted as done.
        if (success) {
            requestSystemStatus();
        } else {
            pendingServers.remove(0);
            progressBar.setProgress(progressBar.getProgress() + 1);
            checkNextServer();
        }
    }

    /**
     * Runs after every finished check. It starts the next check, or tells the user once the queue
     * is empty and no target was found.
     */
    void checkNextServer() {
        if (pendingServers.size() > 0) {
            checkServer();
        } else if (syncTargets.size() == 0) {
            if (getActivity() != null) {
                SnackbarHelper.make((ViewGroup) getActivity().getWindow()
                                .findViewById(android.R.id.content),
                        1, getString(R.string.mediasync_no_server_available)).show();
            } else if (targetList.getContext() != null) {
                // Used when the fragment has no activity by the time the last check returns; the
                // list view's context can still show the message.
                Toast.makeText(targetList.getContext(), targetList.getContext().getString(R.string.mediasync_no_server_available), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void checkServer() {
        PropertyMap account = pendingServers.get(0);
        Timber.d("Checking server %s", account.get("server"));
        serverChecker = new LoginManager(AppState.getInstance().mainActivity);
        serverChecker.listener = this;
        serverChecker.login(account);
    }

    private void requestSystemStatus() {
        String serverString = pendingServers.get(0).get("server");
        // The path is appended directly to the stored server string. The tag set below is what
        // onNetworkCallComplete checks before parsing.
        String systemStatusURL = serverString + "/core/getsystemstatus";
        Timber.d(systemStatusURL);
        statusTask = new HttpRequest(systemStatusURL, RequestMethod.GET, this);
        statusTask.tag = "GET_SYSTEM_STATUS_TAG";
        statusTask.execute();
    }

    @Override
    public void onNetworkCallComplete(boolean success, HttpRequest task) {
        // The head is removed whatever the outcome, so a failed request still advances the queue
        // and the progress bar.
        PropertyMap account = pendingServers.remove(0);
        progressBar.setProgress(progressBar.getProgress() + 1);
        if (success) {
            String requestTag = task.tag;
            if (requestTag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
                PropertyMap systemStatusMap;
                ResponseParser responseParser = new ResponseParser();
                try {
                    Timber.d(task.responseBody.toString());
                    responseParser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), "status");
                    systemStatusMap = responseParser.items.get(0);
                    String mediaSync = systemStatusMap.get("mediasync");
                    // A server becomes a target only when mediasync parses to a number above 0 and
                    // mediasyncstorepath is non-empty. For example, mediasync 1 with a path is
                    // added, while 0 is skipped.
                    if (mediaSync != null && Integer.parseInt(mediaSync) > 0) {
                        String mediaPath = systemStatusMap.get("mediasyncstorepath");
                        if (mediaPath.length() > 0) {
                            syncTargets.add(account);
                            targetAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // A parse failure, a non-numeric mediasync or a missing path ends up here. The
                    // account is logged and skipped, and checking continues below.
                    Timber.d("AccountValidator: onNetworkCallComplete: Tag= " + requestTag + ": Exception " + e.toString());

                }
            }
        }
        checkNextServer();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        targetAdapter = new AccountAdapter(this);
        targetList.setAdapter(targetAdapter);
        pendingServers = new FileMapList();
        // Only the main account stored under MAIN_ACCOUNT_PREF_KEY is queued, so at most one
        // server is checked.
        PreferenceStore prefs = new PreferenceStore(getActivity(), getActivity().getSharedPreferences("Wexfgearq", Activity.MODE_PRIVATE));
        String mainAccountString = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        if (mainAccountString != null) {
            pendingServers.add(new AccountInfo(mainAccountString).toMap());
        }
        progressBar.setProgress(0);
        // The maximum equals the queue length and each finished check adds one, so the bar is full
        // when the queue empties.
        progressBar.setMax(pendingServers.size());
        if (pendingServers.size() == 0) {
            View v = (getActivity() instanceof ServerActivity) ?
                    getActivity().findViewById(android.R.id.content) :
                    getActivity().getWindow().findViewById(android.R.id.content);
            SnackbarHelper.make((ViewGroup) v, 1, getString(R.string.mediasync_noserver_long))
                    .show();
        } else {
            checkNextServer();
        }
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_media_sync_target, null);
        targetList = v.findViewById(R.id.media_sync_target_list);
        targetList.setOnItemClickListener(this);
        progressBar = v.findViewById(R.id.synctargetprogressbar);
        syncTargets = new FileMapList();

        return DialogHelper.Companion.showCustomViewDialog(getActivity(), v);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AccountInfo mediaSyncTarget = new AccountInfo(syncTargets.get(position));
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("Wexfgearq", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The row position picks the account. It is saved serialized under MEDIA_SYNC_TARGET with
        // apply(), which writes asynchronously, before SettingsActivity is told and media sync
        // starts.
        editor.putString("MEDIA_SYNC_TARGET", mediaSyncTarget.serialize());
        editor.apply();
        dismiss();
        ((SettingsActivity) getActivity()).onMediaSyncTargetSelected();
        FileCloudUtils.startMediaSync();
    }
}
