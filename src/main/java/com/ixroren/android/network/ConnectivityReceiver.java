/*
 * Each broadcast after the sticky one compares the current connection state with the last one
 * seen. Only a change from disconnected to connected starts a new LoginManager login with the
 * stored parameters. The login result comes back through onLoginResult, which only logs it.
 */
package com.ixroren.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixroren.android.PropertyMap;
import com.ixroren.android.fileops.LoginManager;

import timber.log.Timber;

/**
 * Registered for connectivity changes after a login. When the network comes back after a loss,
 * the session is renewed by logging in again with the same account parameters. The sticky
 * broadcast delivered at registration is ignored.
 */
public class ConnectivityReceiver extends BroadcastReceiver implements LoginManager.LoginListener {
    private final Context context;
    private final PropertyMap accountParams;
    /**
     * Starts true, so a first broadcast that reports a connection does not trigger a login.
     */
    private boolean connected = true;

    public ConnectivityReceiver(Context context, PropertyMap accountParams) {
        this.context = context;
        this.accountParams = accountParams;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or a missing active network counts as disconnected.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        boolean nowConnected = activeNetwork != null && activeNetwork.isConnected();
        // For the sequence lost, connected, connected, only the second broadcast logs in; the
        // third finds connected already true.
        if (nowConnected && !connected) {
            Timber.d("Network is back, renewing the session");
            // Uses the context given at construction, not the one the broadcast arrived with.
            LoginManager loginManager = new LoginManager(context);
            loginManager.listener = this;
            loginManager.login(accountParams);
        }
        connected = nowConnected;
    }

    @Override
    public void onLoginResult(boolean success, LoginManager loginManager, boolean credentialsCleared) {
        Timber.d("Session renewal after reconnect %s", success ? "succeeded" : "failed");
    }
}
