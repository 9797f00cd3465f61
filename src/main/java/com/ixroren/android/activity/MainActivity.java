/*
 * The entry screen decides between the start screen and a login to the saved account, and applies
 * the device's managed (restrictions) configuration. Each resume clears cookies, copies the
 * restrictions into AppState flags and may save a managed account, then checks the passcode lock
 * before adding a fragment. startAccountSession either asks for missing credentials in a dialog or
 * starts a LoginManager login. The login's result comes back in onLoginResult, which saves the
 * account, registers a connectivity receiver and opens ServerActivity. The AppState flags isPaused
 * and isInitialized, updated in onPause, decide whether the next resume asks for the PIN.
 */
package com.ixroren.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import com.ixroren.android.AppState;
import com.ixroren.android.AccountInfo;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.LayoutType;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.components.helper.ComponentsHelper;
import com.ixroren.android.fragment.AccountEntryDialog;
import com.ixroren.android.fragment.AccountInputFragment;
import com.ixroren.android.fragment.RequestDeviceAccessDialog;
import com.ixroren.android.fragment.SSOFragment;
import com.ixroren.android.fragment.StartFragment;
import com.ixroren.android.fileops.LoginManager;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.listener.DeviceAccessListener;
import com.ixroren.android.network.ConnectivityReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.CookieHandler;
import java.util.HashMap;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements LoginManager.LoginListener, DeviceAccessListener {

    /**
     * Request code that onRequestPermissionsResult matches to pick out the storage permission
     * reply.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    private boolean permissionPending;
    /**
     * Registered only after a successful login; it is replaced on each later success and
     * unregistered in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Account map of the login in progress, set by startAccountSession and read by onLoginResult
     * when the result arrives.
     */
    private PropertyMap accountParams;
    /**
     * Stays null until the first login starts; startAccountSession checks whether it is showing,
     * so a second login is not started while one is under way.
     */
    public Dialog progressDialog;
    private boolean fragmentShown;
    /**
     * Set on every applyManagedConfig call, even for an empty bundle, so after the first resume
     * startAccountSession no longer resets AppState itself.
     */
    private boolean configApplied;
    /**
     * Exists only between onStart and onStop, where it is registered and then unregistered and
     * nulled.
     */
    private BroadcastReceiver restrictionsReceiver;

    /**
     * Asks only when the permission is not yet granted; the answer arrives in
     * onRequestPermissionsResult under request code 2.
     */
    private void requestStoragePermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showStoragePermissionHint(String message) {
    }

    /**
     * Returns null when no account has been saved; otherwise the stored serialized account is
     * parsed through AccountInfo into a map.
     */
    private PropertyMap getSavedAccount() {
        PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("Wexfgearq", MODE_PRIVATE));
        String accountDetail = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        if (accountDetail == null) {
            return null;
        }
        return new AccountInfo(accountDetail).toMap();
    }

    private void applyManagedConfig(Bundle appRestrictions) {

        Timber.d("Applying %d managed configurations", appRestrictions.size());
        // AppState is reset first so that flags from an earlier configuration do not linger.
        // Missing keys default to "" or false, so an empty restrictions bundle clears every flag.
        AppState.getInstance().reset();
        configApplied = true;
        String account = appRestrictions.getString("account", "");
        String server = appRestrictions.getString("server", "");
        String password = appRestrictions.getString("password", "");
        String enforceAuthentication = appRestrictions.getString("enforce_authentication", "");

        // Passed to saveAccountIfChanged as isSso: when true, the managed account is stored with
        // account type "SSO" and no password.
        boolean disableSso = appRestrictions.getBoolean("sso", false);

        boolean disableFavs = appRestrictions.getBoolean("disable_favs", false);
        boolean disableShare = appRestrictions.getBoolean("disable_share", false);
        boolean disableDownload = appRestrictions.getBoolean("disable_download", false);
        boolean disableEdit = appRestrictions.getBoolean("disable_edit", false);
        boolean disableOpenWith = appRestrictions.getBoolean("disable_openwith", false);
        boolean enforceLock = appRestrictions.getBoolean("enforce_lock", false);

        AppState.getInstance().isFavoritesDisabled = disableFavs;
        AppState.getInstance().isShareDisabled = disableShare;
        AppState.getInstance().isDownloadDisabled = disableDownload;
        AppState.getInstance().isEditDisabled = disableEdit;
        AppState.getInstance().isOpenWithDisabled = disableOpenWith;
        AppState.getInstance().isLockEnforced = enforceLock;
        AppState.getInstance().enforceAuthentication = enforceAuthentication;

        // Any login started here sees the flags above.
        saveAccountIfChanged(account, password, server, disableSso);
    }

    /**
     * Returns the stored IS_LOCKED value. When no passcode is set, it shows a snackbar asking for
     * one, and the caller stops on the false result.
     */
    private boolean checkPasscodeLock() {
        PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        boolean locked = prefs.getBoolean("IS_LOCKED", false);
        if (!locked) {
            View parentView = findViewById(android.R.id.content);
            SnackbarHelper.make((ViewGroup) parentView, 0, getString(R.string.rmc_require_passcode)).show();
        }
        return locked;
    }

    /**
     * The PIN is asked for only when AppState.isInitialized is true, which onPause leaves set
     * unless the pause was marked in-app through isPaused.
     */
    private void checkLockThenStart() {
        if (AppState.getInstance().isInitialized) {
            PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
            AppState.getInstance().isLocked = prefs.getBoolean("IS_LOCKED", false);
            if (AppState.getInstance().isLocked) {
                // Marks the pause caused by opening the PIN screen as in-app, so returning from it
                // does not ask again.
                AppState.getInstance().isPaused = true;
                Intent intent = EnterPinActivity.createIntent(this, false);
                startActivityForResult(intent, 0);
            } else {
                showMainFragment();
            }
        } else {
            showMainFragment();
        }
    }

    private void loadDeviceInfo() {
        // The returned array is read by position: 0 is the width, 1 the height and 2 the density.
        String screenInfo[] = FileCloudUtils.getScreenInfo(this);
        AppState.getInstance().screenWidth = screenInfo[0];
        AppState.getInstance().screenHeight = screenInfo[1];
        AppState.getInstance().screenDensity = screenInfo[2];
    }

    /**
     * Saves and logs in to the managed account only when both account and server are set and
     * differ from the saved account. The new account gets admin flag "0" and the OS tag, then
     * saveAccountAndLoad stores it and starts a login.
     */
    private void saveAccountIfChanged(String account, String password, String server, boolean isSso) {
        HashMap<String, String> savedAccount = getSavedAccount();
        if (FileUtils.isNullOrEmpty(account) || FileUtils.isNullOrEmpty(server)) {
            //nothing to configure
            return;
        }
        // Only the account and server are compared, so a changed password or SSO setting alone
        // does not replace the saved account.
        if (savedAccount != null && savedAccount.get("account").equals(account) && savedAccount.get("server").equals(server)) {
            //no change already updated
            return;
        }
        PropertyMap managedAccount = new PropertyMap();
        managedAccount.put("account", account);
        managedAccount.put("server", server);
        if (isSso) {
            managedAccount.put("accounttype", "SSO");
        } else {
            managedAccount.put("password", password);
        }
        AccountInfo accountInfo = new AccountInfo(managedAccount);
        accountInfo.setIsAdmin("0");
        accountInfo.setOs("TONIDO_CLOUD");
        saveAccountAndLoad(accountInfo);
    }

    /**
     * Only the start-screen branch sets fragmentShown. The account branch adds the form and starts
     * a login on every call unless one is under way.
     */
    private void showMainFragment() {
        if (fragmentShown) {
            return;
        }

        PropertyMap userAcc = getSavedAccount();
        //if account exists, show account Boot screen if no account exist show Landing screen
        boolean accountExist = userAcc != null;
        if (accountExist) {
            HashMap<String, String> savedAccount = getSavedAccount();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The account form is prefilled from the saved account and is not put on the back
            // stack.
            fragmentTransaction.add(R.id.fragment_container, AccountInputFragment.newInstance(savedAccount.get("server"), savedAccount.get("account"), savedAccount.get("password")));
            fragmentTransaction.commitAllowingStateLoss();
            startAccountSession(userAcc);

        } else {
            //show start screen
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, StartFragment.newInstance());
            // Being on the back stack lets onBackPressed pop the start screen rather than add
            // another one.
            fragmentTransaction.addToBackStack(StartFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
            fragmentShown = true;
        }
    }

    /**
     * Installs or updates the security provider. A repairable error shows the Play Services dialog
     * (request code 9001) when the user can resolve it, and a snackbar with the error text
     * otherwise. An absent Play Services is only logged.
     */
    private void checkPlayServices() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            final int resultCode = availability.isGooglePlayServicesAvailable(this);
            if (availability.isUserResolvableError(resultCode)) {
                availability.showErrorDialogFragment(this, resultCode, 9001);
            } else {
                View parentView = findViewById(android.R.id.content);
                SnackbarHelper.make((ViewGroup) parentView, 3, availability.getErrorString(resultCode)).show();
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Timber.d("Google Play Services not available : %s", e.getMessage());
        }
    }

    @Override
    public void onLoginResult(boolean success, LoginManager task, boolean alreadyAuthenticated) {

        progressDialog.dismiss();
        if (success) {

            Timber.d("Login succeeded");
            // Marks the pause caused by opening ServerActivity as in-app, so coming back does not
            // ask for the PIN.
            AppState.getInstance().isPaused = true;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The previous receiver is unregistered before a new one replaces it, so only one is
            // registered after repeated successful logins.
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
            // Saves the credentials that just worked as the one stored account.
            saveAccountPref(new AccountInfo(accountParams));
            AppState.getInstance().remoteUrl = accountParams.get("server");
            // loginParams is the same map object as accountParams, so the displayname and email
            // added below also appear in accountParams.
            AppState.getInstance().loginParams = accountParams;
            AppState.getInstance().loginParams.put("displayname", task.profile.get("displayname"));
            AppState.getInstance().loginParams.put("email", task.profile.get("email"));

            AppState.getInstance().useLocalUrl = false;
            connectivityReceiver = new ConnectivityReceiver(this, accountParams);
            registerReceiver(connectivityReceiver, filter);
            startActivity(new Intent(this, ServerActivity.class));
        } else {
            Timber.d("Login failed.");
            // An expired SSO session opens the SSO fragment at the redirect URL the login
            // returned.
            if (task.redirectRequired) {
                //show sso screen
                View parentView = findViewById(android.R.id.content);
                SnackbarHelper.make((ViewGroup) parentView, 3, getString(R.string.sso_login_expired)).show();
                showSsoFragment(task.redirectUrl);
            } else {
                // When the login reports it was already authenticated, a failure shows nothing.
                if(!alreadyAuthenticated) {
                    String errorMessage = getString(R.string.inv_account_msg);
                    // The server's own error text, when present and non-empty, replaces the
                    // generic invalid-account message.
                    if (task.errorMessage != null && !task.errorMessage.isEmpty()) {
                        errorMessage = task.errorMessage;
                    }
                    View parentView = findViewById(android.R.id.content);
                    SnackbarHelper.make((ViewGroup) parentView, 3, errorMessage).show();
                    //show the account fragment with the saved account prepopulated
                    HashMap<String, String> savedAccount = getSavedAccount();
                    // Adds the account form again, prefilled, so the user can correct the details.
                    if(savedAccount != null) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.fragment_container, AccountInputFragment.newInstance(savedAccount.get("server"), savedAccount.get("account"), savedAccount.get("password")));
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }
        }
    }

    /**
     * Saves the account, then signals a change on the roots URI of the "<package>.documents"
     * provider so that its root list is reloaded, then starts the login.
     */
    public void saveAccountAndLoad(AccountInfo accountInfo) {
        saveAccountPref(accountInfo);
        this.getContentResolver().notifyChange(DocumentsContract.buildRootsUri(this.getPackageName() + ".documents"), null);
        startAccountSession(accountInfo.toMap());
    }

    /**
     * Marks offline browsing and opens ServerActivity without logging in; startAccountSession
     * clears the flag again.
     */
    public void openLocalBrowse() {
        AnalyticsLogger.logEvent("browse_local");
        AppState.getInstance().isBrowsingOffline = true;
        Intent intent = new Intent(this, ServerActivity.class);
        startActivity(intent);
    }

    public void startAccountSession(PropertyMap accountParams) {
        this.accountParams = accountParams;
        if(!configApplied) {
            //reset all mdm configuration settings
            AppState.getInstance().reset();
        }
        // When a lock is enforced but no passcode is set, the session does not start;
        // checkPasscodeLock has already shown the reason.
        if (AppState.getInstance().isLockEnforced && !checkPasscodeLock()) {
            return;
        }
        AppState.getInstance().isBrowsingOffline = false;
        AppState.getInstance().accountName = this.accountParams.get("account");

        String password = this.accountParams.get("password");
        String dcaCode = this.accountParams.get("devicecodetoken");
        String adminApproval = this.accountParams.get("adminapproval");
        String accType = this.accountParams.get("accounttype");
        // With no password, device code token or account type, there is nothing to log in with, so
        // the details are asked for in a dialog. For example, a managed SSO account has account
        // type "SSO" and so goes to the login branch.
        if (FileUtils.isNullOrEmpty(password) && FileUtils.isNullOrEmpty(dcaCode) && FileUtils.isNullOrEmpty(accType)) {
            // The dialog offers admin approval only when the account has a non-empty
            // "adminapproval" value.
            boolean allowAdminApproval = adminApproval != null && !adminApproval.isEmpty();
            String server = this.accountParams.get("server");
            String acc = this.accountParams.get("account");
            AccountEntryDialog accEntryDialog = new AccountEntryDialog(allowAdminApproval, acc, server);
            accEntryDialog.show(getSupportFragmentManager(), "AddAccountDCACodeFragment");
        } else if (progressDialog == null || !progressDialog.isShowing()) {
            // A login already under way (the managed configuration's, started in the same resume)
            // is not started again.
            progressDialog = DialogHelper.Companion.showLoggingInDialog(this);
            LoginManager task = new LoginManager(this);
            task.listener = this;
            task.login(this.accountParams);
        }
    }

    @Override
    public void onRequestFailed(int resId, String value) {
        // When a value is given, it fills the placeholder of the string resource; otherwise the
        // resource is used as it is.
        String errorMsg = value == null ? getString(resId) : getString(resId, value);
        View parentView = findViewById(android.R.id.content);
        SnackbarHelper.make((ViewGroup) parentView, 3, errorMsg).show();
    }

    /**
     * Overwrites the single stored account under MAIN_ACCOUNT_PREF_KEY; apply() writes in the
     * background.
     */
    public void saveAccountPref(AccountInfo accountInfo) {
        String accountDetail = accountInfo.serialize();
        PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("Wexfgearq", MODE_PRIVATE));
        prefs.edit().putString("MAIN_ACCOUNT_PREF_KEY", accountDetail).apply();
    }

    @Override
    public void onRequestAccepted(String serverUrl, String account, boolean adminApproval) {
        AccountEntryDialog accEntryDialog = new AccountEntryDialog(adminApproval, account, serverUrl);
        accEntryDialog.show(getSupportFragmentManager(), "AddAccountDCACodeFragment");
    }

    public void showAddAccountInput(String title) {
        RequestDeviceAccessDialog accEntryInputDialog = new RequestDeviceAccessDialog(title, this);
        accEntryInputDialog.show(getSupportFragmentManager(), "AddAccountDCAInputFragment");
    }

    /**
     * Put on the back stack, so back removes the SSO screen and shows whatever lies beneath.
     */
    public void showSsoFragment(String url) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, SSOFragment.newInstance(url));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does not close this activity. It pops a fragment if one
        // is stacked, and otherwise adds a fresh start screen.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, StartFragment.newInstance());
            fragmentTransaction.addToBackStack(StartFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_view);
        ButterKnife.bind(this);
        checkPlayServices();
        AppState.getInstance().packageName = getApplicationContext().getPackageName();
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        AppState.getInstance().layoutType = isTablet ? LayoutType.TABLET_LAYOUT : LayoutType.PHONE_LAYOUT;
        AppState.getInstance().analytics = FirebaseAnalytics.getInstance(this);
        Timber.d("Starting... %s", AppState.getInstance().packageName);
        // Set so that the first resume runs the lock check.
        AppState.getInstance().isInitialized = true;
        //to get the upload and download path
        loadDeviceInfo();

        fragmentShown = false;
        // Makes the shared cookie manager the process-wide default, so connections made through
        // java.net use its cookie store.
        CookieHandler.setDefault(CookieHolder.getInstance().cookieManager);
        ComponentsHelper.instance.init(this);
        requestStoragePermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onPause() {
        // A pause marked in-app clears isInitialized and consumes the mark, so the next resume
        // skips the PIN. Any other pause, such as leaving the app, sets isInitialized so the next
        // resume asks for it.
        if (AppState.getInstance().isPaused) {
            AppState.getInstance().isInitialized = false;
            AppState.getInstance().isPaused = false;
        } else {
            AppState.getInstance().isInitialized = true;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, as when the request is cancelled, is handled the same as a
            // denial.
            if ((grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                showStoragePermissionHint(getString(R.string.main_activity_dialog_request_storage_permission_settings_message));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookies are cleared before any login on this resume, so each session starts without
        // earlier cookies.
        CookieHolder.getInstance().cookieManager.getCookieStore().removeAll();
        RestrictionsManager rm = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = rm.getApplicationRestrictions();
        // The restrictions are applied before checkLockThenStart, so the lock check and any login
        // see the current flags.
        applyManagedConfig(appRestrictions);
        // Turns off HTTP keep-alive for later connections made with HttpURLConnection.
        System.setProperty("http.keepAlive", "false");
        AppState.getInstance().mainActivity = this;
        checkLockThenStart();
        FileCloudUtils.startMediaSync();
        if (permissionPending) {
            permissionPending = false;
            requestStoragePermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the activity is started, a change to the managed configuration is applied at once
        // rather than at the next resume.
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                RestrictionsManager rm = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
                Bundle appRestrictions = rm.getApplicationRestrictions();
                applyManagedConfig(appRestrictions);
            }
        };
        registerReceiver(restrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    @Override
    public void onStop() {
        super.onStop();
        if(restrictionsReceiver != null) {
            unregisterReceiver(restrictionsReceiver);
            restrictionsReceiver = null;
        }
    }
}
