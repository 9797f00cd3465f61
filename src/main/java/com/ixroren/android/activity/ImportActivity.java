/*
 * Lets the user pick a folder on the signed-in server and upload files that were shared to the app
 * through a send intent. onCreate collects the shared URIs and loads the stored main account. It
 * then logs in either with SSO cookies or with a guest login request, and both paths end in
 * onLoginResult, which pushes the root folder and lists it. pathStack holds the folder path from
 * the root to the current folder. Every navigation (breadcrumb, back, home, folder tap) changes
 * the stack and then rebuilds breadcrumbs, updates buttons, resets the adapter and reloads the
 * list, in that order. Import uploads cached copies of the shared URIs into the folder on top of
 * the stack.
 */
package com.ixroren.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ixroren.android.AccountInfo;
import com.ixroren.android.ActionMode;
import com.ixroren.android.AppState;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.adapter.FileSearchAdapter;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.listener.EntryListener;
import com.ixroren.android.listener.FileClickListener;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.TransferManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Call;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import timber.log.Timber;
import retrofit2.Callback;

/**
 * Serves as the adapter's click listener and as the HttpRequest callback. Only the navigation,
 * folder-creation and login callbacks do work; the other callbacks return without effect, and
 * createNote returns false.
 */
public class ImportActivity extends AppCompatActivity implements HttpRequest.NetworkCallback, FileClickListener, EntryListener {

    /**
     * Empty until login succeeds. After that it holds the root "" at the bottom and the current
     * folder on top, and a size below 2 means the root is showing.
     */
    private Stack<String> pathStack = new Stack<String>();
    /**
     * Account fields read here are server, account, accounttype, password, devicecodetoken and
     * ssocookies. Set in onCreate before any network call, and null only when no account is
     * stored.
     */
    private PropertyMap account = null;
    /**
     * Holds the pending guest login request; its tag is what onNetworkCallComplete matches.
     */
    private HttpRequest loginRequest = null;
    /**
     * Created in onCreate before the intent is read, because both read methods add to it.
     */
    private ArrayList<Uri> uploadUris = null;
    /**
     * Starts with empty parallel lists of view types and files; resetAdapter and showEntries keep
     * the two lists in step.
     */
    private FileSearchAdapter adapter = new FileSearchAdapter(new ArrayList<Integer>(), new ArrayList<Entry>(), this);

    @BindView(R.id.import_bar_breadcrumbs_home)
    LinearLayout breadcrumbsDashboard;
    @BindView(R.id.import_bar_breadcrumbs)
    HorizontalScrollView breadcrumbsScrollView;
    @BindView(R.id.import_bar_breadcrumbs_container)
    LinearLayout breadcrumbsContainer;
    @BindView(R.id.import_recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.import_toolbar_back)
    ImageView toolbarBack;
    @BindView(R.id.import_toolbar_new_folder)
    ImageView toolbarNewFolder;
    @BindView(R.id.import_toolbar_title)
    TextView toolbarTitle;

    @BindView(R.id.import_button)
    Button importButton;

    /**
     * Shown at the start of onCreate and dismissed only in onLoginResult.
     */
    private MaterialDialog progressDialog;

    /**
     * Must run after ButterKnife.bind, because it uses the bound RecyclerView, home crumb and
     * import button. It also writes PASTE into the shared AppState action mode, not into a field
     * of this activity.
     */
    private void setupListeners() {
        AppState.getInstance().actionMode = ActionMode.PASTE;
        recyclerView.setAdapter(adapter);
        breadcrumbsDashboard.setOnClickListener(view -> onHomeClick(view));
        importButton.setOnClickListener(view -> onImportClick(view));
    }

    /**
     * Leaves no files and a single row of view type 2, which stays on screen between a navigation
     * and the arrival of the next listing.
     */
    private void resetAdapter() {
        adapter.getFiles().clear();
        adapter.getViewTypes().clear();
        adapter.getViewTypes().add(2);
        adapter.notifyDataSetChanged();
    }

    private void rebuildBreadcrumbs() {
        // Truncates the display density to a whole multiplier. For example, a density of 2.75
        // becomes 2, so the 8 * px paddings below are 16 pixels on that screen.
        int px = (int) (getResources().getDisplayMetrics().density);

        // clear old breadcrumbs
        breadcrumbsContainer.removeViews(1, breadcrumbsContainer.getChildCount() - 1);

        // Child 0 of the container is the home crumb and is kept. The loop skips stack index 0
        // (the root) and adds one crumb for each deeper folder.
        for (int i = 1; i < pathStack.size(); i++) {
            final TextView breadcrumbView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            breadcrumbView.setLayoutParams(params);
            breadcrumbView.setClickable(true);
            breadcrumbView.setTextColor(getResources().getColor(R.color.fc_blue));
            breadcrumbView.setMaxLines(1);
            breadcrumbView.setGravity(Gravity.CENTER);
            // The tag equals the crumb's stack index: with only the home crumb present, the first
            // new crumb gets 1, matching pathStack.get(1). onBreadcrumbClick relies on this.
            breadcrumbView.setTag(breadcrumbsContainer.getChildCount());
            breadcrumbView.setText(FileUtils.getDisplayName(pathStack.get(i)));
            breadcrumbView.setPadding(8 * px, 0, 0, 0);
            breadcrumbView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            breadcrumbView.setCompoundDrawablePadding(8 * px);
            breadcrumbView.setTypeface(ResourcesCompat.getFont(this, R.font.inter_medium));
            breadcrumbView.setOnClickListener(v -> onBreadcrumbClick(breadcrumbView, v));
            breadcrumbsContainer.addView(breadcrumbView);
        }
        // Posted so the scroll runs after layout has measured the new crumbs, which keeps the
        // deepest folder in view.
        breadcrumbsScrollView.post(this::scrollBreadcrumbsToEnd);
    }

    private void updateButtons() {
        // Below two entries means the root, or an empty stack before login; upload and folder
        // creation are then unavailable.
        boolean isRoot = pathStack.size() < 2;
        importButton.setEnabled(!isRoot);
        if (isRoot) {
            toolbarNewFolder.setVisibility(View.GONE);
        } else {
            toolbarNewFolder.setVisibility(View.VISIBLE);
        }
    }

    private HttpRequest addClientInfo(HttpRequest httpRequest) {
        // Builds a stable client id: the ANDROID_ID string's hashCode fills the high 64 bits of a
        // UUID and the low 64 bits are zero, so the same device yields the same id on every run.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String clientID = new UUID(androidId.hashCode(), 0L).toString();

        httpRequest.addParam("remote_client_id", clientID);
        httpRequest.addParam("remote_client_api_level", "4");
        String displayName = "Android-" + Build.BRAND + "-" + Build.MODEL;
        Timber.d("RMC DISPLAYNAME = %s", displayName);
        httpRequest.addParam("remote_client_disp_name", displayName);
        httpRequest.addParam("remote_client_os_type", "Android");

        // If the app version cannot be read, the exception is only logged and the parameter is
        // left out; the request still goes ahead.
        try {
            httpRequest.addParam("remote_client_app_version", AppState.getInstance().appVersion);
        } catch (Exception ex) {
            Timber.d("Exception %s", ex.toString());
        }

        httpRequest.addParam("remote_client_os_version", "" + Build.VERSION.RELEASE);
        return httpRequest;
    }

    /**
     * ssocookies is split on ';' then at the first '='. Entries without a value are skipped, and
     * "a=b=c" keeps name a and value b=c. Each cookie is stored under the server URI in the shared
     * cookie store.
     */
    private void ssoLogin(final PropertyMap accountInfo) {
        // A missing ssocookies value throws here and is caught in loginGuest, which then reports a
        // failed login. The cookies go into the CookieHolder store that onCreate installed as the
        // default CookieHandler.
        String[] cookies = accountInfo.get("ssocookies").split(";");
        for (String cookie: cookies) {
            // The split-count check also drops "a=", because String.split discards trailing empty
            // strings and leaves only one part.
            if (!FileUtils.isNullOrEmpty(cookie) && (cookie.split("=").length >= 2)) {
                String cookieName = cookie.split("=", 2)[0];
                String cookieVal = cookie.split("=", 2)[1];
                HttpCookie httpCookie = new HttpCookie(cookieName, cookieVal);
                // Version 0 marks the cookie as the original Netscape format rather than RFC 2965.
                httpCookie.setVersion(0);

                try {
                    CookieHolder.getInstance().cookieManager.getCookieStore().add(new URI(accountInfo.get("server")), httpCookie);
                } catch (URISyntaxException ex) {
                    Timber.d(ex.getMessage());
                }
            }
        }

        // Login success depends on the RMC registration reply, not on the cookies. A non-2xx
        // reply, a network failure, or a command type of either AuthenticationFailed spelling
        // reports a failed login.
        ApiRequests.registerClientForRmc(accountInfo.get("server"), accountInfo.get("ssocookies"), accountInfo.get("account"), new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (!response.isSuccessful()) {
                    Timber.d("SSO login failed : %s", response.errorBody() == null ? "" : response.errorBody().toString());
                    onLoginResult(false);
                } else {
                    if (response.body().getCommand().getType().equals("AuthenticationFailed") ||
                        response.body().getCommand().getType().equals("Authentication Failed")) {
                        onLoginResult(false);
                    } else {
                        onLoginResult(true);
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.d("SSO login failed : %s", t.getMessage());
                onLoginResult(false);
            }
        });
    }

    private PropertyMap loadAccount() {
        // Reads the main account string from the private preferences file named here. Returns null
        // when none is saved, which makes onCreate stop with a login error.
        PreferenceStore prefs = new PreferenceStore(this, getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE));
        String accRaw = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        if (accRaw == null) {
            return null;
        }

        return (new AccountInfo(accRaw)).toMap();
    }

    private void goBack() {
        // At the root, or before login when the stack is empty, back leaves with RESULT_CANCELED.
        // Deeper down, it pops one folder and lists the parent.
        if (pathStack.size() < 2) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            pathStack.pop();
            rebuildBreadcrumbs();
            updateButtons();
            resetAdapter();
            loadFileList();
        }
    }

    private void showLoadingDialog() {
        // Stored in the field so that onLoginResult can dismiss it.
        progressDialog = DialogHelper.Companion.showProcessingDialog(this);
        progressDialog.show();
    }

    private void onToolbarBack(View view) {
        goBack();
    }

    private void onNewFolderClick(View view) {
        // This activity is passed in, and onFolderNameEntered is where an entered folder name is
        // handled.
        DialogHelper.Companion.showCreateFolderDialog(this, this).show();
    }

    private void onHomeClick(View view) {
        // Resets the stack to just the root entry, the same state as right after login.
        pathStack.clear();
        pathStack.push("");

        rebuildBreadcrumbs();
        updateButtons();
        resetAdapter();
        loadFileList();
    }

    private void onImportClick(View view) {
        // Uploads into the folder on top of the stack; updateButtons disables this button at the
        // root. The shared URIs are first copied into the app cache, and the copies are what
        // TransferManager receives.
        TransferManager.uploadFiles(this, account.get("server"), pathStack.peek(), FileCloudUtils.copyUrisToCache(uploadUris, this));
    }

    private void onBreadcrumbClick(TextView breadcrumb, View view) {
        // Example: with the stack ["", "/a", "/a/b", "/a/b/c"], tapping the "/a" crumb (tag 1)
        // calls onPageChanged(2), which leaves ["", "/a"].
        onPageChanged((int)breadcrumb.getTag() + 1);
    }

    private void scrollBreadcrumbsToEnd() {
        breadcrumbsScrollView.fullScroll(View.FOCUS_RIGHT);
    }

    //region Load file list
    private void loadFileList() {
        // Lists the folder on top of the stack. Any failure, including a server-side rejection,
        // shows a toast and closes the whole activity with RESULT_CANCELED.
        ApiRequests.getFileList(account.get("server"), pathStack.peek(), new Callback<GetFileListResponse>() {
            @Override
            public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
                // A meta result of "0" is treated as a failure and passed to onFailure with the server's
                // message.
                if (!response.isSuccessful() || "0".equals(response.body().getMeta().getResult())) {
                    onFailure(call, new Throwable(response.isSuccessful() ? response.body().getMeta().getMessage() : null));
                } else {
                    showEntries(response.body().getEntries());
                }
            }

            @Override
            public void onFailure(Call<GetFileListResponse> call, Throwable t) {
                Timber.d("GetFileList FAILED %s", t.getMessage());
                String message;
                // A null or empty message, such as the one passed for a non-2xx reply, falls back
                // to the generic error text.
                if (FileUtils.isNullOrEmpty(t.getMessage())) {
                    message = getString(R.string.generic_error);
                } else {
                    message = t.getMessage();
                }

                Toast.makeText(ImportActivity.this, message, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }


    /**
     * Rebuilds both adapter lists together. A null or empty listing gives a single row of view
     * type 5; otherwise each entry gets one view type 6, so index i of both lists describes the
     * same file. The adapter's filter() is called last, once both lists are filled.
     */
    private void showEntries(List<Entry> entries) {
        adapter.getFiles().clear();
        adapter.getViewTypes().clear();
        if (entries == null || entries.isEmpty()) {
            adapter.getViewTypes().add(5);
        } else {
            for (int i = 0; i < entries.size(); i++) {
                adapter.getViewTypes().add(6);
            }

            adapter.getFiles().addAll(entries);
        }

        adapter.filter();
    }
    //endregion

    private boolean readSingleStream(Intent intent) {
        // Used for ACTION_SEND. Returns false when the intent carries no EXTRA_STREAM URI, which
        // onCreate treats as an import error.
        Uri uploadData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uploadData != null) {
            uploadUris.add(uploadData);
            Timber.d("File to upload = %s", uploadData);
            return true;
        }

        return false;
    }

    private boolean readMultipleStreams(Intent intent) {
        // Used for ACTION_SEND_MULTIPLE. A list that is present but empty still returns true,
        // leaving nothing to upload.
        ArrayList<Uri> uploadData = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uploadData != null) {
            uploadUris.addAll(uploadData);
            return true;
        }

        return false;
    }

    private void setupToolbar() {
        toolbarBack.setOnClickListener(view -> onToolbarBack(view));
        // Needs uploadUris filled first, because the plural title uses its size both to choose the
        // wording and as the shown count. For example, 3 files choose the plural form and display
        // 3.
        toolbarTitle.setText(getResources().getQuantityString(R.plurals.import_title, uploadUris.size(), uploadUris.size()));
        toolbarNewFolder.setOnClickListener(view -> onNewFolderClick(view));
    }


    /**
     * Chooses the login path from the account. SSO accounts go to ssoLogin. Otherwise a POST to
     * server + /core/loginguest carries either the device code token as dsc or the URI-encoded
     * password, and its reply arrives in onNetworkCallComplete.
     */
    public void loginGuest() {

        try {
            String accountType = account.get("accounttype");
            if (!FileUtils.isNullOrEmpty(accountType) && accountType.equals("SSO")) {
                AnalyticsLogger.logLogin("sso");
                ssoLogin(account);
                return;
            }

            String server = account.get("server");
            String serverUrl = server + "/core/loginguest";
            loginRequest = new HttpRequest(serverUrl, RequestMethod.POST, this);
            loginRequest.tag = "LOGIN_COMMAND_TAG";
            loginRequest.addParam("userid", account.get("account"));
            if (!FileUtils.isNullOrEmpty(account.get("devicecodetoken"))) {
                AnalyticsLogger.logLogin("dca");
                loginRequest.addParam("dsc", account.get("devicecodetoken"));
            } else {
                AnalyticsLogger.logLogin("password");
                String encodedPassword = Uri.encode(account.get("password"));
                loginRequest.addParam("password", encodedPassword);
            }

            loginRequest.addParam("safemode", "0");
            loginRequest.addParam("autologin", "0");
            // addClientInfo appends the client identity fields just before the request is sent.
            addClientInfo(loginRequest).execute();
        } catch (Exception e) {
            // Any exception while building or sending the request is reported as a failed login.
            Timber.d("Failed login : %s", e.getMessage());
            onLoginResult(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the folder stack instead of leaving at once; see goBack.
        goBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_import_picker);
        // Views must be bound before setupListeners and setupToolbar use them.
        ButterKnife.bind(this);

        // The dialog stays up through login and is dismissed in onLoginResult.
        showLoadingDialog();
        setupListeners();

        uploadUris = new ArrayList<Uri>();

        // Installs the shared cookie manager as the process-wide CookieHandler; ssoLogin adds its
        // cookies to this same manager's store.
        CookieHandler.setDefault(CookieHolder.getInstance().cookieManager);
        AppState.getInstance().analytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only a send or send-multiple intent that has a MIME type is accepted; anything else
        // closes with an import error.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Timber.d("FILE TYPE = %s", type);
            if (!readSingleStream(intent)) {
                Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            Timber.d("FILE TYPE = %s", type);
            if (!readMultipleStreams(intent)) {
                Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Runs after the URIs are read, because the title shows how many there are.
        setupToolbar();
        account = loadAccount();
        if (account == null) {
            Toast.makeText(this, getString(R.string.import_login_error), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            AppState.getInstance().loginParams = account;
        }

        loginGuest();
    }


    //region Network callbacks
    public void onLoginResult(boolean success) {
        // Dismisses the dialog shown in onCreate. On success it pushes the root "" onto the empty
        // stack, so a size of 1 shows the root with import disabled.
        progressDialog.dismiss();
        if (success) {
            Timber.d("Login Complete - Getting files");
            pathStack.push("");
            updateButtons();
            resetAdapter();
            loadFileList();
        } else {
            Toast.makeText(this, getString(R.string.import_login_error), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onNetworkCallComplete(boolean success, HttpRequest request) {
        // Only the guest login request is handled; replies with any other tag are ignored.
        if (request.tag.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
            ResponseParser cmdParser = new ResponseParser();
            try {
                // Parses the reply's command elements; the first item's result must be "1" for the
                // login to succeed.
                cmdParser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "command");
                String result = cmdParser.items.get(0).get("result");
                if (result.equalsIgnoreCase("1")) {
                    onLoginResult(true);
                } else {
                    Timber.d("Login failed: %s", request.responseBody.toString());
                    onLoginResult(false);
                }
            } catch (Exception e) {
                // A parse error, no command item, or a missing result all end here. Each closes
                // the activity with a connectivity message rather than a login error.
                Timber.d(" Unknown Response for Tag: " + request.tag + " Exception " + e.toString());
                Toast.makeText(this, getString(R.string.import_activity_dialog_no_connectivity_message), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
    //endregion

    //region Breadcrumbs
    @Override
    public void onPageChanged(int page) {
        // Keeps the first page entries, so page 1 leaves only the root. A page at or above the
        // current size pops nothing and just reloads the current folder.
        while (pathStack.size() > page) {
            pathStack.pop();
        }

        rebuildBreadcrumbs();

        updateButtons();
        resetAdapter();
        loadFileList();
    }

    @Override
    public void onSyncModeChosen(String folderName, boolean isPressed) {
        // Not implemented
    }
    //endregion

    //region FileClickListener
    @Override
    public void onEntryChosen(Entry entry) {
        // Not implemented
    }

    @Override
    public void onEntryMenuClicked(Entry entry) {
        // Not implemented
    }

    @Override
    public void onEntryInfoClicked(Entry entry) {
        // Not implemented
    }

    @Override
    public void onShowAllClicked(int tabPosition) {
        // Not implemented
    }

    @Override
    public void onSelectionChanged() {
        // Not implemented
    }

    @Override
    public void onEditModeRequested(boolean isChecked) {
        // Not implemented
    }

    @Override
    public void onRenameEntered(String path) {
        // Not implemented
    }

    @Override
    public void onSortTypeClicked() {
        // Not implemented
    }

    @Override
    public void onSortOrderClicked() {
        // Not implemented
    }

    @Override
    public void onUploadPhotos() {
        // Not implemented
    }

    @Override
    public void onRetry() {
        // Not implemented
    }

    @Override
    public boolean createNote(String type) {
        return false;
    }

    @Override
    public void onViewTypeClicked() {
        // Not implemented
    }
    //endregion

    //region EntryListener
    @Override
    public void onItemAction(PropertyMap values, int itemType, View sender) {
        // Opens the tapped folder by pushing the path found under "path" in the values map as the
        // new top.
        pathStack.push(values.get("path"));

        rebuildBreadcrumbs();
        updateButtons();
        resetAdapter();
        loadFileList();
    }

    @Override
    public void onDeleteConfirmed() {
        // Not implemented
    }

    @Override
    public void onUploadVideos() {
        // Not implemented
    }

    @Override
    public void onSyncHelp() {
        // Not implemented
    }

    @Override
    public void onFolderNameEntered(String text) {
        // Creates the folder inside the current one and, on success, reloads the list so the new
        // folder appears. Failures only show a snackbar and, unlike loadFileList failures, keep
        // the activity open.
        ApiRequests.createFolder(account.get("server"), pathStack.peek(), text, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                // A command result of 0 counts as a failure, and the server's message is shown.
                if (!response.isSuccessful() || response.body().getCommand().getResult() == 0) {
                    onFailure(call, new Throwable(response.isSuccessful() ? response.body().getCommand().getMessage() : null));
                } else {
                    resetAdapter();
                    loadFileList();
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.d("GetFileList FAILED %s", t.getMessage());
                String message;
                if (FileUtils.isNullOrEmpty(t.getMessage())) {
                    message = getString(R.string.generic_error);
                } else {
                    message = t.getMessage();
                }

                SnackbarHelper.make((ViewGroup) findViewById(android.R.id.content), 3, message)
                    .show();
            }
        });
    }
    //endregion
}
