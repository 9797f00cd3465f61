/*
 * Hosts the file browser for one remote server session, or for offline folders on the device, by
 * swapping a dashboard, list, grid or overlay fragment in and out of a single container.
 * Navigation lives in path stacks whose bottom element is a root marker. getCurrentStack chooses
 * among fileStack, recentStack, favoritesStack and uploadStack by currentView and the shared
 * action mode, and parentEntryStack holds the properties of each folder opened along the way.
 * Menus, dialogs and fragments call back into the listener methods, which start requests tagged by
 * purpose; onNetworkCallComplete and the Retrofit callbacks act on the results, mostly through
 * selectedEntry. The AppState singleton carries state across screens: selection, action mode,
 * upload paths, offline flags and the isPaused/isInitialized pair that onPause and checkPinLock
 * use to decide whether a PIN is asked on resume. The stacks survive a restart as "#"-joined
 * strings written in onSaveInstanceState and parsed back in onCreate.
 */
package com.ixroren.android.activity;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ixroren.android.AccountInfo;
import com.ixroren.android.AppState;
import com.ixroren.android.ActionMode;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.FileMapList;
import com.ixroren.android.LayoutType;
import com.ixroren.android.PageType;
import com.ixroren.android.PreferenceStore;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.SortKey;
import com.ixroren.android.SortOrder;
import com.ixroren.android.fileops.FileOperationQueue;
import com.ixroren.android.fileops.RemoteCommandHandler;
import com.ixroren.android.fragment.FileInfoFragment;
import com.ixroren.android.fragment.DashboardFragment;
import com.ixroren.android.fragment.FolderListFragment;
import com.ixroren.android.fragment.FolderGridFragment;
import com.ixroren.android.fragment.PreviewFragment;
import com.ixroren.android.fragment.SearchFragment;
import com.ixroren.android.fragment.ShareFragment;
import com.ixroren.android.fragment.WebPreviewFragment;
import com.ixroren.android.fragment.WriteNoteFragment;
import com.ixroren.android.listener.EntryActionListener;
import com.ixroren.android.listener.EntryListener;
import com.ixroren.android.listener.FileClickListener;
import com.ixroren.android.listener.FileOperationsListener;
import com.ixroren.android.listener.DownloadListener;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.offline.task.DeleteOfflineFolderTask;
import com.ixroren.android.offline.task.LoadAllOfflineFoldersTask;
import com.ixroren.android.offline.task.QueryOfflineFoldersTask;
import com.ixroren.android.offline.task.SyncOfflineFolderTask;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.retrofit.model.Share;
import com.ixroren.android.retrofit.response.DiskUsageResponse;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.retrofit.response.GetColorTagsResponse;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.retrofit.response.ShareListResponse;
import com.ixroren.android.scanner.camera.ScanActivity;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.ClipImporter;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;
import com.ixroren.android.util.OfflineSyncUtils;
import com.ixroren.android.util.ScanFileDialog;
import com.ixroren.android.util.TransferManager;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.transfer.TransferItem;
import com.ixroren.android.network.Http2Request;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.settings.SettingsMenuItemType;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.thegrizzlylabs.geniusscan.sdk.core.GeniusScanLibrary;
import com.thegrizzlylabs.geniusscan.sdk.core.InitializationException;

import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import timber.log.Timber;
import com.afollestad.materialdialogs.MaterialDialog;
import retrofit2.Call;
import kotlin.Unit;
import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * Passing this activity to dialogs, requests and helpers works because it implements all of their
 * callback interfaces. The Retrofit String callback, onResponse and onFailure, serves the
 * ApiRequests.getAuthUrl call that openFile makes for video and audio files.
 */
public class ServerActivity extends AppCompatActivity implements FileClickListener,
        Http2Request.NetworkCallback,
        RemoteCommandHandler.Callback,
        DialogInterface.OnCancelListener, Callback<String>, AppBarLayout.OnOffsetChangedListener, DownloadListener, EntryActionListener, EntryListener {

    /**
     * onActivityResult tells the scanner result apart from the camera result by this request code,
     * and by the one below.
     */
    private static final int REQUEST_SCAN_DOCUMENT = 789;
    private static final int REQUEST_TAKE_PICTURE = 790;
    /**
     * copyEntry, moveEntry and the toolbar copy and move buttons set isCopy; the paste button
     * calls startCopyOrMove and the delete confirmation calls startDelete.
     */
    private FileOperationQueue actionHandler = new FileOperationQueue(this);
    /**
     * Decides which stack getCurrentStack returns, which fragment createFragment builds, how back
     * is handled and whether the FAB shows. onSaveInstanceState stores it by ordinal, so the order
     * of PageType constants must not change between a save and a restore.
     */
    public PageType currentView;
    /**
     * Shared by openFile, sendFile and fetchFileInfo. The network callbacks dismiss it when a
     * download finishes or fails, and onDestroy dismisses it if one is still set.
     */
    MaterialDialog progressDialog;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.collapsing_toolbar_layout)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    @BindView(R.id.drawer_files)
    TextView drawerFiles;
    @BindView(R.id.drawer_name)
    TextView drawerName;
    @BindView(R.id.drawer_picture)
    ImageView drawerPicture;
    @BindView(R.id.folder_actions_fab)
    FloatingActionButton folderActionsFAB;
    @BindView(R.id.right_fragment_container)
    FrameLayout fragmentContainer;
    @BindView(R.id.right_layout_shares)
    TextView drawerShares;
    @BindView(R.id.toolbar_breadcrumbs_container)
    LinearLayout toolbarBreadcrumbsContainer;
    @BindView(R.id.toolbar_breadcrumbs_dashboard)
    LinearLayout toolbarBreadcrumbsDashboard;
    @BindView(R.id.toolbar_breadcrumbs_scroll_view)
    HorizontalScrollView toolbarBreadcrumbsScrollView;
    @BindView(R.id.toolbar_copy)
    ImageView toolbarEditCopy;
    @BindView(R.id.toolbar_delete)
    ImageView toolbarEditDelete;
    @BindView(R.id.toolbar_edit_title)
    TextView toolbarEditTitle;
    @BindView(R.id.toolbar_folder_actions)
    ImageView toolbarFolderActions;
    @BindView(R.id.toolbar_icon)
    ImageView toolbarIcon;
    @BindView(R.id.toolbar_menu)
    ImageView toolbarMenu;
    @BindView(R.id.toolbar_motion_container)
    MotionLayout toolbarMotionContainer;
    @BindView(R.id.toolbar_search)
    ImageView toolbarSearch;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    private FileOperationsListener filesFragment;
    /**
     * Element 0 is the root marker "" and each element above it is a folder path, so size 1 means
     * the top level. Most "size() < 2" checks in this class read as "at the root".
     */
    private Stack<String> fileStack;
    /**
     * Holds one folder map for each folder opened below the root, pushed and popped together with
     * the path stack, so it normally has one element fewer. It is not saved, and it starts empty
     * after a restore.
     */
    private Stack<PropertyMap> parentEntryStack;
    /**
     * getCurrentStack returns this one instead of the files or favorites stack while actionMode is
     * UPLOAD.
     */
    private Stack<String> uploadStack;
    /**
     * Set by takePicture to the empty file the camera writes into. onActivityResult reads it to
     * queue the photo, and deleteCachedPicture removes it.
     */
    private String cameraImagePath;
    /**
     * Lets showMainFragment add the first fragment only once per activity instance, although it is
     * called on every unlocked resume.
     */
    private boolean initialized;
    /**
     * The entry that most actions target. The network callbacks read it when the request
     * completes, not when the request starts, and onResume uses its path as the upload
     * destination.
     */
    private PropertyMap selectedEntry;
    /**
     * Set from preferences at the end of onCreate and changed by toggleViewMode; createFragment
     * and getCurrentFragment choose the grid or the list fragment by it.
     */
    private ViewMode viewMode;
    /**
     * Left null unless the server reports write permission and at least one tag, so a non-null
     * value means tags can be offered.
     */
    private GetColorTagsResponse colorTags;
    /**
     * Holds the latest Http2Request started by this activity; each new rename, folder, download or
     * favorite request replaces it.
     */
    private Http2Request networkCall;
    /**
     * Its root marker is "recent" and not "", so the recent fragment is created with "recent" as
     * its folder at the top level.
     */
    private Stack<String> recentStack;
    @BindView(R.id.drawer_logout)
    LinearLayout drawerLogout;
    @BindView(R.id.drawer_dashboard)
    LinearLayout drawerDashboard;
    @BindView(R.id.drawer_settings)
    LinearLayout drawerSettings;
    @BindView(R.id.drawer_shared)
    LinearLayout drawerShared;
    @BindView(R.id.drawer_offline)
    LinearLayout drawerOffline;
    @BindView(R.id.drawer_recent)
    LinearLayout drawerRecent;
    @BindView(R.id.drawer_starred)
    LinearLayout drawerStarred;
    /**
     * createFragment stores each fragment it builds in the field that matches its page and view
     * mode, and getCurrentFragment returns that field, so reloads and mode changes reach the
     * fragment being shown.
     */
    private FileOperationsListener recentListFragment;
    private FileOperationsListener recentGridFragment;

    /**
     * Its root marker is "default"; the folders opened from the starred list go above it.
     */
    private Stack<String> favoritesStack;
    private FileOperationsListener favoritesGridFragment;
    private FileOperationsListener favoritesListFragment;
    @BindView(R.id.toolbar_edit_close)
    ImageView toolbarEditClose;
    @BindView(R.id.toolbar_edit_layout)
    ConstraintLayout toolbarEditLayout;
    @BindView(R.id.drawer_offline_sync)
    Button drawerOfflineSync;
    @BindView(R.id.server_edit_button)
    Button serverEditButton;
    @BindView(R.id.toolbar_edit_move)
    ImageView toolbarEditMove;
    private FileOperationsListener filesGridFragment;
    private FileOperationsListener filesListFragment;
    /**
     * Stays 0 until showMainFragment sets it; every fragment add and replace in this class targets
     * this container.
     */
    private int fragmentContainerId;
    /**
     * Created by startRmcTimer and cleared by stopRmcTimer; onRmcTimerTick checks for null because
     * a queued tick can arrive after the stop.
     */
    private RemoteCommandHandler rmcClient = null;
    /**
     * Replaced with a new Timer on each start, because a cancelled Timer cannot schedule again.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Posted to the main thread by onRmcTick, so fetchCommands runs on the UI thread, not on the
     * timer thread.
     */
    private Runnable refreshRunnable = this::onRmcTimerTick;

    private void onLogoutClick(View v) {
        logout();
    }

    /**
     * Restarting with isBrowsingOffline cleared makes onCreate build the server drawer and session data
     * again.
     */
    private void onDashboardClick(View v) {
        drawer.closeDrawer(GravityCompat.START);

        AppState.getInstance().isBrowsingOffline = false;
        finish();
        startActivity(new Intent(getApplicationContext(), ServerActivity.class));
    }

    private void onSettingsClick(View v) {
        drawer.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void onLogoutMenuClick(View v) {
        logout();
    }

    /**
     * Writes the stack as "#"-separated paths and skips index 0, the root marker, because
     * pushStackFromString puts its own "" back at the bottom. Example: ["", "/a", "/a/b"] becomes
     * "#/a#/a/b#". For recentStack and favoritesStack, onCreate puts their "recent" and "default"
     * roots back over that "".
     */
    private String serializeStack(Stack<String> fileStack) {
        String serializedStack = "#";
        for (int i = 1; i < fileStack.size(); i++) {
            serializedStack += fileStack.elementAt(i) + "#";
        }
        return serializedStack;
    }

    /**
     * Closes the drawer and resets the files page to the root, which shows the dashboard.
     */
    private void onHomeClick(View v) {
        drawer.closeDrawer(GravityCompat.START);
        showFiles();
    }

    /**
     * Targets the open folder, so upload and note actions that read selectedEntry act on it.
     * Without a cached entry (after a restore) the open folder is taken by its path.
     */
    private void onFolderActionsFabClick(View v) {
        if (parentEntryStack != null && !parentEntryStack.isEmpty()) {
            selectedEntry = parentEntryStack.peek();
        } else {
            selectedEntry = new PropertyMap();
            selectedEntry.put("path", getCurrentStack().peek());
        }
        // The bottom sheet gets this activity as context and as listener, so its choices return
        // through uploadFiles, writeNote, takePhoto and startScan, which act on the selectedEntry
        // set above.
        DialogHelper.Companion.showAddContentBottomSheet(this, this).show();
    }

    private void setupFolderActionsFab() {
        folderActionsFAB.setOnClickListener(this::onFolderActionsFabClick);
    }

    /**
     * The offline drawer shows no account and no server links. Its dashboard entry uses
     * onDashboardClick, which restarts the activity in server mode, and its logout entry still
     * clears the saved account.
     */
    private void setupOfflineDrawer() {
        drawerPicture.setImageResource(R.drawable.ic_offline);
        drawerName.setText(getString(R.string.offline_files));
        drawerRecent.setVisibility(View.GONE);
        drawerStarred.setVisibility(View.GONE);
        drawerShared.setVisibility(View.GONE);
        drawerOffline.setVisibility(View.GONE);
        drawerLogout.setOnClickListener(this::onLogoutClick);
        drawerDashboard.setOnClickListener(this::onDashboardClick);
        drawerSettings.setOnClickListener(this::onSettingsClick);
    }

    private void onRecentClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        showRecent();
    }

    /**
     * Fills the server drawer. The profile image and the two count texts load asynchronously, and
     * the drawer stays usable while they are missing. The last block wires every drawer entry.
     */
    private void setupDrawer() {
        String account = AppState.getInstance().loginParams.get("account");
        // The profile image URL is the remote URL plus the account name as the username query
        // value.
        String pictureUrl = AppState.getInstance().remoteUrl + "/core/getprofileimage?username=" + account;

        Glide.with(this).load(pictureUrl).placeholder(R.drawable.ic_default_profile).circleCrop()
                .into(drawerPicture);

        drawerName.setText(account);

        ApiRequests.getDiskUsage(new Callback<DiskUsageResponse>() {
            @Override
            public void onResponse(Call<DiskUsageResponse> call, Response<DiskUsageResponse> response) {
                // A failed status goes through onFailure, which only logs, so the file counts keep
                // their layout text.
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable("fail"));
                    return;
                }
                // Any exception while reading the usage values or formatting the text is caught,
                // and the drawer text is left unchanged.
                try {
                    drawerFiles.setText(getString(R.string.drawer_counts_files,
                            response.body().getUsage().getTotalFiles(),
                            response.body().getUsage().getTotalFolders(),
                            response.body().getUsage().getUsage(),
                            response.body().getUsage().getLimit()));
                } catch (Exception ex) {
                    Timber.d("Failed to populate drawer stats for usage : %s", response.body().getUsage().toString());
                }
            }

            @Override
            public void onFailure(Call<DiskUsageResponse> call, Throwable t) {
                Timber.d("GetDiskUsage FAILED : %s", t.getMessage());
            }
        });

        ApiRequests.getShares(new Callback<ShareListResponse>() {
            @Override
            public void onResponse(Call<ShareListResponse> call, Response<ShareListResponse> response) {
                // A null body counts as a failure, so the loop below always has a body to read.
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new Throwable("fail"));
                    return;
                }
                // validShares counts the shares whose isValid() returns 0; the text shows the
                // total number of shares next to that count.
                int validShares = 0;
                for (Share share : response.body().getShares()) {
                    if (share.isValid() == 0) {
                        validShares += 1;
                    }
                }
                Timber.d("Shares : " + response.body().getShares().size());
                drawerShares.setText(getString(R.string.drawer_counts_shares, response.body().getShares().size(), validShares));
            }

            @Override
            public void onFailure(Call<ShareListResponse> call, Throwable t) {
                Timber.d("GetShares FAILED : %s", t.getMessage());
            }
        });

        drawerLogout.setOnClickListener(this::onLogoutMenuClick);
        drawerDashboard.setOnClickListener(this::onHomeClick);
        drawerRecent.setOnClickListener(this::onRecentClick);
        drawerStarred.setOnClickListener(this::onFavoritesClick);
        drawerSettings.setOnClickListener(this::onSettingsMenuClick);
        drawerOffline.setOnClickListener(this::onOfflineClick);
        drawerOfflineSync.setOnClickListener(this::onOfflineSyncClick);
    }

    /**
     * Sets each stack to its root marker only. The size checks elsewhere count these markers: a
     * stack holding just its marker is at the top level.
     */
    private void initStacks() {
        fileStack = new Stack<>();
        fileStack.push("");

        recentStack = new Stack<>();
        recentStack.push("recent");

        favoritesStack = new Stack<>();
        favoritesStack.push("default");

        uploadStack = new Stack<>();
        uploadStack.push("");

        parentEntryStack = new Stack<>();
    }

    private void onFavoritesClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        showFavorites();
    }

    /**
     * The toolbar icon is loaded from the server's custom image endpoint; every toolbar button is
     * wired here, once per onCreate.
     */
    private void setupToolbar() {
        toolbarMenu.setOnClickListener(this::onMenuClick);

        Glide.with(this).load(AppState.getInstance().getServerUrl() + "/core/getcustomimage?type=main").into(toolbarIcon);

        toolbarBreadcrumbsDashboard.setOnClickListener(this::onBreadcrumbDashboardClick);
        toolbarFolderActions.setOnClickListener(this::onFolderActionsClick);
        toolbarEditClose.setOnClickListener(this::onEditCloseClick);
        toolbarEditCopy.setOnClickListener(this::onEditCopyClick);
        toolbarEditMove.setOnClickListener(this::onEditMoveClick);
        toolbarEditDelete.setOnClickListener(this::onEditDeleteClick);
        serverEditButton.setOnClickListener(this::onEditPasteClick);
        toolbarSearch.setOnClickListener(this::onSearchClick);
    }

    private void onSettingsMenuClick(View v) {
        drawer.closeDrawer(GravityCompat.START);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * currentView has to be set before getCurrentStack is called, because it decides which stack
     * gets cleared. Clearing parentEntryStack keeps it in step with the path stack, now at size 1,
     * so createFragment picks the dashboard.
     */
    private void showFiles() {
        currentView = PageType.FILES;
        getCurrentStack().clear();
        getCurrentStack().push("");
        parentEntryStack.clear();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commit();
    }

    /**
     * Restarting with isBrowsingOffline set makes the new instance use the offline drawer and load every
     * offline folder.
     */
    private void onOfflineClick(View view) {
        // Closes the drawer before the restart so it is not left open during the switch.
        drawer.closeDrawer(GravityCompat.START);
        AnalyticsLogger.logEvent("browse_local");
        AppState.getInstance().isBrowsingOffline = true;
        finish();
        startActivity(new Intent(getApplicationContext(), ServerActivity.class));
    }

    /**
     * Edit mode fixes the app bar in its collapsed form: the offset listener is detached so the
     * motion layout stops following the scroll, the bar gets a fixed height, and the scroll flags
     * are cleared so it cannot expand. Leaving edit mode undoes each step.
     */
    private void setEditMode(boolean active) {
        if (active) {
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout.setExpanded(false, true);
            appBarLayout.setActivated(false);
            // Converts 56 dp to pixels with the screen density; at density 2.0 this gives 112 px,
            // and the cast to int drops any fraction.
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lp = appBarLayout.getLayoutParams();
            lp.height = (int) height;

            AppBarLayout.LayoutParams colLp = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            colLp.setScrollFlags(0);

            toolbarEditCopy.setVisibility(View.VISIBLE);
            toolbarEditMove.setVisibility(View.VISIBLE);
            toolbarEditDelete.setVisibility(View.VISIBLE);
            toolbarEditLayout.setVisibility(View.VISIBLE);
            toolbarMotionContainer.setVisibility(View.GONE);
            toolbarMenu.setVisibility(View.GONE);
            // Sets the edit title from the current selection count, so a list that already has
            // selected entries shows the right number at once.
            onSelectionChanged();
        } else {
            // Inside a folder the bar expands again and follows the scroll once more; at the root
            // neither is done here.
            if (getCurrentStack() != null && getCurrentStack().size() > 1) {
                setAppBarExpanded(true);
                appBarLayout.addOnOffsetChangedListener(this);
            }
            ViewGroup.LayoutParams lp = appBarLayout.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            AppBarLayout.LayoutParams colLp = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            colLp.setScrollFlags(3);

            serverEditButton.setVisibility(View.GONE);
            toolbarEditLayout.setVisibility(View.GONE);
            toolbarMotionContainer.setVisibility(View.VISIBLE);
            toolbarMenu.setVisibility(View.VISIBLE);
            // Resets the motion transition to its start, matching an expanded app bar.
            toolbarMotionContainer.setProgress(0);
        }
    }

    private void onOfflineSyncClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        // The running flag is set before the sync starts, so a second tap during a sync only shows
        // the status.
        if (!AppState.getInstance().isOfflineSyncRunning) {
            AppState.getInstance().isOfflineSyncRunning = true;
            OfflineSyncUtils.showSyncStatus((ViewGroup) findViewById(android.R.id.content));
            OfflineSyncUtils.startOfflineSync(this);
        } else {
            OfflineSyncUtils.showSyncStatus((ViewGroup) findViewById(android.R.id.content));
        }
    }

    /**
     * checkPinLock calls this on every unlocked resume, so the remote-command timer restarts each
     * time; onPause stops it. The first fragment is added only once, and not when the page
     * restored from the saved state is COMMENT or PREVIEW.
     */
    private void showMainFragment() {
        startRmcTimer();

        if (initialized) {
            return;
        }

        fragmentContainerId = R.id.right_fragment_container;

        // The container exists only when this layout includes it; without it no fragment is added,
        // yet initialized is still set.
        if (findViewById(R.id.right_fragment_container) != null) {
            if (currentView != PageType.COMMENT && currentView != PageType.PREVIEW) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(fragmentContainerId, (Fragment) createFragment());
                ft.commit();

            }

        }

        initialized = true;
    }

    private void onSearchClick(View view) {
        toggleSearch(true);
    }

    /**
     * Same reset as showFiles, but on the recent stack with its "recent" marker; the event is
     * logged first.
     */
    private void showRecent() {
        AnalyticsLogger.logEvent("show_recent");
        currentView = PageType.RECENT;
        getCurrentStack().clear();
        getCurrentStack().push("recent");
        parentEntryStack.clear();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commit();
    }

    /**
     * The search fragment is added on top of the list and put on the back stack. Closing it pops
     * that back stack and rebuilds the FILES list.
     */
    private void toggleSearch(boolean active) {
        if (active) {
            currentView = PageType.SEARCH;
            updateFolderActionsFab(false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(fragmentContainerId, SearchFragment.newInstance(getCurrentStack() == null ? "" : getCurrentStack().peek()));
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } else {
            // popBackStackImmediate removes the search fragment synchronously, before the list is
            // replaced, so the replace does not race the pop.
            getSupportFragmentManager().popBackStackImmediate();
            currentView = PageType.FILES;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainerId, (Fragment) createFragment());
            ft.commit();
            invalidateOptionsMenu();
            setToolbarTitle(null);
        }
    }

    private void onMenuClick(View view) {
        openDrawer();
    }

    /**
     * Same reset as showFiles, but on the favorites stack with its "default" marker.
     */
    private void showFavorites() {
        AnalyticsLogger.logEvent("show_favorites");
        currentView = PageType.FAVORITES;
        getCurrentStack().clear();
        getCurrentStack().push("default");
        parentEntryStack.clear();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commit();
    }

    /**
     * Like showFiles, but it also hides the FAB at once and commits even after the state has been
     * saved, because a toolbar tap can arrive at that point.
     */
    private void onBreadcrumbDashboardClick(View view) {
        currentView = PageType.FILES;
        getCurrentStack().clear();
        getCurrentStack().push("");
        parentEntryStack.clear();

        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commitAllowingStateLoss();
    }

    /**
     * Runs only when the server supports remote commands. The first tick comes after 30 s, then
     * one every 30 s. The TimerTask runs on the timer thread, which is why onRmcTick posts the
     * work to the UI thread.
     */
    private void startRmcTimer() {
        if (AppState.getInstance().isRmcEnabled) {
            Timber.d("Starting RMC Timer");
            rmcClient = new RemoteCommandHandler(this, AppState.getInstance().loginParams, this);
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onRmcTick();
                }
            }, 30000L, 30000L);
        } else {
            Timber.d("No RMC support available in this server. No Timer started");
        }
    }

    /**
     * At the root, or after a restore has left parentEntryStack empty, the open folder is
     * described by its path alone, typed "dir" and named by getDisplayName. Otherwise the cached
     * folder map gives the full entry, favorite and tag data included.
     */
    private void onFolderActionsClick(View view) {
        Entry entry;
        if (parentEntryStack.isEmpty()) {
            entry = new Entry();
            entry.setType("dir");
            entry.setName(FileUtils.getDisplayName(getCurrentStack().peek()));
            entry.setPath(getCurrentStack().peek());
        } else {
            PropertyMap map = parentEntryStack.peek();
            entry = FileCloudUtils.propertiesToEntry(map);
        }
        selectedEntry = FileCloudUtils.entryToProperties(entry);

        // isDefaultRoot is true outside FILES or at the top level; the bottom sheet gets it as a
        // flag. isColorTagsEmpty repeats the test loadColorTags makes before it sets colorTags.
        boolean isDefaultRoot = currentView != PageType.FILES || getCurrentStack() == null || getCurrentStack().size() < 2;
        boolean isColorTagsEmpty = colorTags == null || colorTags.getMeta().getCanWrite() != 1 || colorTags.getColorTags().isEmpty();
        DialogHelper.Companion.showFolderMenuBottomSheet(this, this, entry, isDefaultRoot, isColorTagsEmpty).show();
    }

    /**
     * Only does something when isRmcEnabled is set, matching startRmcTimer. Nulling both
     * fields makes ticks that are still queued do nothing.
     */
    private void stopRmcTimer() {
        if (AppState.getInstance().isRmcEnabled) {
            Timber.d("Stopping RMC Timer");
            if (refreshTimer != null)
                refreshTimer.cancel();

            refreshTimer = null;

            rmcClient = null;
        }
    }

    private void onEditCloseClick(View v) {
        exitEditMode(false);
    }

    /**
     * Returns Unit because chooseColorTag passes it as the Kotlin function the tag dialog calls.
     */
    private Unit applyColorTag(Entry entry, String tag) {
        AnalyticsLogger.logEvent("apply_tag");
        // Choosing the tag the entry already has removes the tag; any other choice sets it.
        // colorTags must be loaded. Its only caller here, the dialog in chooseColorTag, is offered
        // only when colorTags is non-null.
        if (entry.getColorTag() != null && entry.getColorTag().equals(tag)) {
            // Removes the tag by detaching the tag metadata set, found by its set id, from the
            // path; on success the current fragment reloads to show the change.
            ApiRequests.removeSetFromObject(entry.getPath(), colorTags.getMeta().getSetId(), new Callback<GenericCommandResponse>() {
                @Override
                public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        onFailure(call, new Throwable("Remove Color Tag FAILED"));
                        return;
                    }
                    getCurrentFragment().onReload();
                }

                @Override
                public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                    if (t != null) {
                        Timber.d("Remove Color Tag FAILED : %s", t.getMessage());
                    }
                    showSnackbar(getString(R.string.generic_error), 3);
                }
            });
        } else {
            // Setting a tag writes one attribute value, the chosen tag, under the tag attribute id
            // of that same set.
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("attribute0_attributeid", colorTags.getMeta().getAttributeId());
            postParams.put("attribute0_value", tag);
            ApiRequests.saveMetadataValues(entry.getPath(), colorTags.getMeta().getSetId(), 1, postParams, new Callback<GenericCommandResponse>() {
                @Override
                public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        onFailure(call, new Throwable("Add Color Tag FAILED"));
                        return;
                    }
                    getCurrentFragment().onReload();
                }

                @Override
                public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                    if (t != null) {
                        Timber.d("Apply Tag FAILED : %s", t.getMessage());
                    }
                    showSnackbar(getString(R.string.generic_error), 3);
                }
            });
        }
        return Unit.INSTANCE;
    }

    /**
     * Switching to PASTE keeps the selection in AppState while the user moves to the target
     * folder. The edit icons hide, and the paste button, labelled for copy, is what starts the
     * operation.
     */
    private void onEditCopyClick(View v) {
        if (AppState.getInstance().fileEntries.isEmpty()) {
            Toast.makeText(this, getString(R.string.server_edit_none), Toast.LENGTH_SHORT).show();
        } else {
            AppState.getInstance().actionMode = ActionMode.PASTE;

            toolbarEditCopy.setVisibility(View.GONE);
            toolbarEditMove.setVisibility(View.GONE);
            toolbarEditDelete.setVisibility(View.GONE);
            // The plural is chosen by the count and the count is also the format argument; with 3
            // entries both are 3.
            toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.copy_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));
            serverEditButton.setVisibility(View.VISIBLE);
            serverEditButton.setText(getString(R.string.server_edit_copy));

            actionHandler.isCopy = true;
            getCurrentFragment().onActionModeChanged();
        }
    }

    /**
     * Keeps child 0, the dashboard crumb, and rebuilds one crumb for each level from 1 to size -
     * 2. The root marker and the open folder, which the title shows, get none. Example: stack ["",
     * "/a", "/a/b", "/a/b/c"] gives crumbs "a" and "b".
     */
    private void updateBreadcrumbs() {
        float scale = getResources().getDisplayMetrics().density;
        // Density truncated to an int, so 2.75 becomes 2 and the 8-unit margin becomes 16 px.
        int dpMargin = (int) scale;

        toolbarBreadcrumbsContainer.removeViews(1, toolbarBreadcrumbsContainer.getChildCount() - 1);

        for (int i = 1; i < getCurrentStack().size() - 1; i++) {
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

            tv.setLayoutParams(lp);
            String displayName = FileUtils.getDisplayName(getCurrentStack().get(i));

            // In favorites the first crumb above the marker shows the starred label instead of a
            // folder name.
            if (currentView == PageType.FAVORITES && getCurrentStack().size() > 2 && i == 1) {
                displayName = getString(R.string.starred_label);
            }

            tv.setClickable(true);
            tv.setTextColor(getResources().getColor(R.color.fc_blue));

            tv.setMaxLines(1);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // The tag is the child count before the add, so the first crumb gets 1 and the next 2;
            // onBreadcrumbClick turns that into a stack level.
            tv.setTag(toolbarBreadcrumbsContainer.getChildCount());

            tv.setText(displayName);

            int margin = 8 * dpMargin;
            tv.setPadding(margin, 0, 0, 0);

            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            tv.setCompoundDrawablePadding(margin);
            tv.setTypeface(ResourcesCompat.getFont(this, R.font.inter_medium));
            tv.setOnClickListener(view -> onBreadcrumbClick(tv, view));

            toolbarBreadcrumbsContainer.addView(tv);
        }

        // Posted so the scroll runs after the new crumbs are laid out; before that the scroll
        // width does not include them.
        toolbarBreadcrumbsScrollView.post(this::scrollBreadcrumbsToEnd);
    }

    /**
     * Resets the title first, so every branch starts from the stack-derived title. The branch is
     * chosen by currentView, then viewMode, and each new fragment is kept in its field for
     * getCurrentFragment. PREVIEW is handled like FILES, and any other page gets the dashboard.
     */
    private FileOperationsListener createFragment() {
        setToolbarTitle(null);

        if (currentView == PageType.FILES || currentView == PageType.PREVIEW) {

            // At the root the dashboard fragment is used, except in PASTE mode or when isBrowsingOffline is
            // set; those need a real folder listing even at the top level.
            if ((getCurrentStack() == null || getCurrentStack().size() < 2)
                    && AppState.getInstance().actionMode != ActionMode.PASTE && !AppState.getInstance().isBrowsingOffline) {
                filesFragment = DashboardFragment.newInstance();
                return filesFragment;
            }
            if (viewMode == ViewMode.GRID_VIEW) {
                // The false flag marks a plain folder listing; the recent and favorites listings
                // below pass true.
                filesGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), false);
                return filesGridFragment;
            }
            filesListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), false);
            return filesListFragment;

        } else if (currentView == PageType.RECENT) {
            setToolbarTitle(getString(R.string.recent));

            if (viewMode == ViewMode.GRID_VIEW) {
                recentGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), true);
                return recentGridFragment;
            }
            recentListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), true);
            return recentListFragment;

        } else if (currentView == PageType.FAVORITES) {

            // Only the top two levels of favorites get the starred title; deeper folders keep the
            // folder name that the first call set.
            if (getCurrentStack().size() < 3) {
                setToolbarTitle(getString(R.string.starred_label));
            }

            if (viewMode == ViewMode.GRID_VIEW) {
                favoritesGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), true);
                return favoritesGridFragment;

            }
            favoritesListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), true);
            return favoritesListFragment;
        }

        filesFragment = DashboardFragment.newInstance();
        return filesFragment;
    }

    /**
     * Same as onEditCopyClick, but isCopy is false and the title and button use the move texts.
     */
    private void onEditMoveClick(View view) {
        if (AppState.getInstance().fileEntries.isEmpty()) {
            Toast.makeText(this, getString(R.string.server_edit_none), Toast.LENGTH_SHORT).show();
        } else {
            AppState.getInstance().actionMode = ActionMode.PASTE;

            toolbarEditCopy.setVisibility(View.GONE);
            toolbarEditMove.setVisibility(View.GONE);
            toolbarEditDelete.setVisibility(View.GONE);
            toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.move_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));
            serverEditButton.setVisibility(View.VISIBLE);
            serverEditButton.setText(getString(R.string.server_edit_move));

            actionHandler.isCopy = false;
            getCurrentFragment().onActionModeChanged();
        }
    }

    /**
     * Reverses serializeStack. StringTokenizer skips empty tokens, so "#/a#/a/b#" yields "/a" and
     * "/a/b" and the stack becomes ["", "/a", "/a/b"]; the string "#" yields no tokens and leaves
     * just [""].
     */
    private void pushStackFromString(Stack<String> stack, String path) {
        StringTokenizer tokens = new StringTokenizer(path, "#");
        int pathDepth = tokens.countTokens();

        stack.push("");
        for (int i = 0; i < pathDepth; i++) {
            stack.push(tokens.nextToken());
        }
    }

    private void onEditDeleteClick(View v) {
        DialogHelper.Companion.showDeleteConfirmDialog(this, this).show();
    }

    private void showMoreActions() {
        DialogHelper.Companion.showMediaTypeDialog(this, this);
    }

    /**
     * A folder is opened by pushing it on the current stack, whichever page that is, and
     * rebuilding the fragment. Any other entry logs its extension, in lower case or "unknown" when
     * it has none.
     */
    private void onElementSelected(PropertyMap element, int position, @Nullable View view) {
        Timber.d("ServerActivity::ElementSelected : %s", element);

        if (element.get("type") != null && element.get("type").equalsIgnoreCase("dir")) {
            Timber.d("elementSelected = %s", element.get("name"));
            getCurrentStack().push(element.get("path"));
            parentEntryStack.push(element);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainerId, (Fragment) createFragment());
            ft.commitAllowingStateLoss();

            supportInvalidateOptionsMenu();

        } else {
            String ext = element.get("ext");
            AnalyticsLogger.logFileView(FileUtils.isNullOrEmpty(ext) ? "unknown" : ext.toLowerCase());

            if (FileCloudUtils.isImageExtension(ext)) {
                // Images open in the viewer with the whole folder listing; position indexes that
                // listing, and openPhotoViewer maps it to the image-only list.
                openPhotoViewer(getCurrentFragment().getFolder(), position, view);
            } else {
                openFile(element, false);
            }
        }
    }

    /**
     * The paste target is the open folder, stored in AppState for the operation queue, which then
     * copies or moves by isCopy.
     */
    private void onEditPasteClick(View v) {
        AnalyticsLogger.logEvent("paste");
        AppState.getInstance().pasteTargetPath = getCurrentStack().peek();
        actionHandler.startCopyOrMove();
    }

    private void addOfflineFolder(String path, OfflineSyncUtils.SyncMode syncMode) {
        AnalyticsLogger.logEvent("add_offline_folder");
        // The new OfflineFolder takes id 0, the path, its display path and this server and
        // account; the sync task gets only a weak reference to this activity.
        OfflineFolder syncFolder = new OfflineFolder(0L, path, FileUtils.getDisplayPath(path, true, AppState.getInstance().loginParams), AppState.getInstance().remoteUrl, AppState.getInstance().loginParams.get("account"), syncMode, null, 1);
        new SyncOfflineFolderTask(new WeakReference<>(this)).execute(syncFolder);
        // Added to the session's offline folders at once so the FAB check and the folder menu see
        // the folder before the sync task finishes.
        AppState.getInstance().offlineFolders.add(syncFolder);
        // Refreshes the current fragment, so entries show their new offline state.
        getCurrentFragment().onActionModeChanged();
    }

    /**
     * Crumb tag t maps to level t + 1. The crumb with tag 1 gives level 2, and onPageChanged trims
     * the stack to ["", firstFolder].
     */
    private void onBreadcrumbClick(TextView breadcrumb, View view) {
        int level = (int) breadcrumb.getTag() + 1;
        onPageChanged(level);
    }

    /**
     * Returns the fragment stored for the current page and view mode. When none has been stored
     * yet it creates one but does not add it to the container, so calls on it reach a fragment
     * that is not shown.
     */
    private FileOperationsListener getCurrentFragment() {
        if (currentView == PageType.RECENT) {
            if (viewMode == ViewMode.GRID_VIEW) {
                if (recentGridFragment == null) {
                    recentGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), true);
                }
                return recentGridFragment;
            } else {
                if (recentListFragment == null) {
                    recentListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), true);
                }
                return recentListFragment;
            }
        } else if (currentView == PageType.FAVORITES) {
            if (viewMode == ViewMode.GRID_VIEW) {
                if (favoritesGridFragment == null) {
                    favoritesGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), true);
                }
                return favoritesGridFragment;
            } else {
                if (favoritesListFragment == null) {
                    favoritesListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), true);
                }
                return favoritesListFragment;
            }
        }

        // && binds tighter than ||, so a null stack alone selects the root fragment, while a short
        // stack needs isBrowsingOffline to be clear as well. Unlike createFragment, PASTE mode is not part of
        // this test.
        if (getCurrentStack() == null || getCurrentStack().size() < 2 && !AppState.getInstance().isBrowsingOffline) {
            if (filesFragment == null) {
                filesFragment = DashboardFragment.newInstance();
            }
            return filesFragment;
        }

        if (viewMode == ViewMode.GRID_VIEW) {
            if (filesGridFragment == null) {
                filesGridFragment = FolderGridFragment.newInstance(getCurrentStack().peek(), false);
            }
            return filesGridFragment;
        } else {
            if (filesListFragment == null) {
                filesListFragment = FolderListFragment.newInstance(getCurrentStack().peek(), false);
            }
            return filesListFragment;
        }

    }

    private void scrollBreadcrumbsToEnd() {
        toolbarBreadcrumbsScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    /**
     * Canonical paths resolve "." and ".." parts, so a name such as "../x" resolves outside the
     * directory and returns false. The trailing separator stops a sibling such as "/cache2/x" from
     * matching the base "/cache". An IOException also returns false, and the callers then abort.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void handleBackNavigation() {
        FragmentTransaction ft;

        // Each case names the page being left.
        switch (currentView) {
            // The preview and comment pages are popped from the back stack they were added to, and
            // the list fragment is then rebuilt for the current stack.
            case PREVIEW:
            case COMMENT:
                getSupportFragmentManager().popBackStackImmediate();
                currentView = PageType.FILES;

                ft = getSupportFragmentManager().beginTransaction();
                ft.replace(fragmentContainerId, (Fragment) createFragment());
                ft.commit();
                break;

            // These overlays sit on the back stack above the list. Popping them shows the list
            // again without rebuilding it; only the FAB and the title are refreshed.
            case INFO:
            case SHARE:
            case WRITE_NOTE:
                getSupportFragmentManager().popBackStackImmediate();
                currentView = PageType.FILES;

                updateFolderActionsFab(false);
                setToolbarTitle(null);

                break;

            case SEARCH:
                toggleSearch(false);
                break;

            default:
                if (getCurrentStack() != null && getCurrentStack().size() > 1) {
                    // Leaving the first folder level for the root also ends edit mode and clears
                    // the selection, because edit mode is only offered inside a folder.
                    if (getCurrentStack().size() == 2 && AppState.getInstance().actionMode == ActionMode.EDIT) {
                        AppState.getInstance().fileEntries.clear();
                        AppState.getInstance().actionMode = ActionMode.NORMAL;
                    }

                    popDirectory();
                } else {
                    showFiles();
                }
                break;
        }
    }

    /**
     * Removes only the saved account key from preferences and finishes; AppState's login
     * parameters are not touched here.
     */
    private void logout() {
        PreferenceStore prefStore = new PreferenceStore(this, getSharedPreferences("Wexfgearq", MODE_PRIVATE));
        prefStore.edit().remove("MAIN_ACCOUNT_PREF_KEY").apply();
        finish();
    }

    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    /**
     * On success colorTags is set only when the server allows writing and returns at least one
     * tag; otherwise it stays as it was.
     */
    private void loadColorTags() {
        ApiRequests.getColorTags(new Callback<GetColorTagsResponse>() {
            @Override
            public void onResponse(Call<GetColorTagsResponse> call, Response<GetColorTagsResponse> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable("fail"));
                    return;
                }
                if (response.body().getMeta().getCanWrite() == 1 && !response.body().getColorTags().isEmpty()) {
                    colorTags = response.body();
                }
            }

            @Override
            public void onFailure(Call<GetColorTagsResponse> call, Throwable t) {
                Timber.d("GetColorTags FAILED : %s", t.getMessage());
            }
        });
    }

    /**
     * In server mode it queries the offline folders saved for this server and account; in offline
     * mode it loads all of them. The tasks hold only a weak reference, so they do not keep the
     * activity reachable.
     */
    private void loadSessionData() {
        if (!AppState.getInstance().isBrowsingOffline) {
            TransferItem folder = new TransferItem(AppState.getInstance().remoteUrl, AppState.getInstance().loginParams.get("account"));
            new QueryOfflineFoldersTask(new WeakReference<>(this)).execute(folder);
        } else {
            new LoadAllOfflineFoldersTask(new WeakReference<>(this)).execute();
        }
    }

    /**
     * Reached from openFile for documents the user may not download. An existing dialog is reused
     * and shown again; DocConvertCallback gets this activity and the file.
     */
    private void fetchFileInfo(PropertyMap file) {
        if (progressDialog == null) {
            progressDialog = DialogHelper.Companion.showFileLoadingDialog(this, file.get("name"));
        }
        progressDialog.show();
        ApiRequests.docConvert(file.get("path"), new DocConvertCallback(this, file));
    }

    /**
     * The drawer and color tags differ by mode; the toolbar and FAB setup are shared.
     */
    private void initContent() {
        // Init view and nav drawer content

        if (AppState.getInstance().isBrowsingOffline) {
            setupOfflineDrawer();
        } else {
            setupDrawer();
            loadColorTags();
        }

        setupToolbar();
        setupFolderActionsFab();
        // forceHide makes updateFolderActionsFab return before its switch, which matters because
        // onCreate has not set currentView yet at this point.
        updateFolderActionsFab(true);
    }

    /**
     * Called on the Timer's thread, so it only hands the work to the UI thread.
     */
    public void onRmcTick() {
        runOnUiThread(refreshRunnable);
    }

    private void onRmcTimerTick() {
        if (rmcClient != null) {
            rmcClient.fetchCommands();
        }
    }

    /**
     * Pops the path stack and parentEntryStack together so they stay aligned; each pop is guarded,
     * because after a restore parentEntryStack can be empty while the path stack is not.
     */
    private void popDirectory() {
        if (!getCurrentStack().isEmpty()) {
            getCurrentStack().pop();
        }
        if (!parentEntryStack.isEmpty()) {
            parentEntryStack.pop();
        }

        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commit();

        supportInvalidateOptionsMenu();
    }

    /**
     * Reached from network callbacks, so it returns when the activity is finishing or destroyed.
     * fileType can be a MIME type or an extension, which is why each test accepts both forms.
     */
    final void openPreview(PropertyMap file, String fileType) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (fileType.equals("application/pdf") || fileType.equals("pdf")) {
            // The PDF viewer has printing and sharing disabled, and its settings menu lists only
            // scroll direction, page layout and page transition.
            PdfActivityConfiguration config = new PdfActivityConfiguration.Builder(this)
                    .disablePrinting()
                    .setEnabledShareFeatures(ShareFeatures.none())
                    .setSettingsMenuItems(EnumSet.of(SettingsMenuItemType.SCROLL_DIRECTION,
                            SettingsMenuItemType.PAGE_LAYOUT,
                            SettingsMenuItemType.PAGE_TRANSITION))
                    .build();

            // Opens the downloaded local file by URI; the local path and the entry's folder path
            // go along as extras for the PDF activity.
            Intent intent = PdfActivityIntentBuilder.fromUri(this, Uri.fromFile(new File(file.get("path")))).configuration(config).activityClass(FCPdfActivity.class).build();
            intent.putExtra("LOCAL_PDF_FILEPATH", file.get("path"));
            intent.putExtra("REMOTE_PDF_FILEPATH", file.get("dirpath"));
            startActivity(intent);

            return;
        }

        if (fileType.equals("text/plain") || fileType.equals("txt")) {
            currentView = PageType.WRITE_NOTE;
            updateFolderActionsFab(false);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Existing text files open in the note editor with false, meaning the file is not new,
            // and with selectedEntry's folder as the place to save to.
            ft.add(fragmentContainerId, WriteNoteFragment.newInstance(selectedEntry.get("dirpath"), file.get("path"), false));
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            return;
        }

        currentView = PageType.PREVIEW;
        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentContainerId, PreviewFragment.newInstance(file, fileType, true, null));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * isInitialized is true only when the last onPause ran without isPaused set, meaning the user
     * left through something other than this app's own screens. Only then, and only with the lock
     * preference on, is a PIN asked. While locked, showMainFragment is not called here, so no
     * fragment is added and no timer starts.
     */
    private void checkPinLock() {
        if (AppState.getInstance().isInitialized) {
            PreferenceStore prefStore = new PreferenceStore(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
            boolean isLocked = prefStore.getBoolean("IS_LOCKED", false);
            if (isLocked) {
                AppState.getInstance().isPaused = true;
                startActivityForResult(EnterPinActivity.createIntent(this, false), 0);
            } else {
                showMainFragment();
            }
        } else {
            showMainFragment();
        }
    }

    /**
     * Strips every ".txt" and appends one: "plan.txt" becomes "plan.txt" and "a.txt b" becomes "a
     * b.txt". A name already in the current listing is refused with a snackbar.
     */
    @Override
    public boolean createNote(String input) {
        input = input.replace(".txt", "") + ".txt";
        if (FileCloudUtils.containsFileName(getCurrentFragment().getFolder(), input)) {
            showSnackbar(getString(R.string.write_note_duplicate, input), 1);
            return false;
        }

        // The empty note is made in the cache directory; createNewFile returns false if a file
        // with that name is already there, which is reported as a failure.
        String path = getCacheDir() + "/" + input;
        File fileObj = new File(path);
        try {
            if (fileObj.createNewFile()) {
                AnalyticsLogger.logEvent("write_note");
                currentView = PageType.WRITE_NOTE;
                updateFolderActionsFab(false);
                supportInvalidateOptionsMenu();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The editor gets the open folder as destination and true, marking a new note.
                ft.add(fragmentContainerId, WriteNoteFragment.newInstance(getCurrentStack().peek(), path, true));
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();

                return true;
            } else {
                showSnackbar(getString(R.string.write_note_create_fail), 3);
                return false;
            }
        } catch (IOException e) {
            Timber.d("Failed to create note : %s", e.getMessage());
            showSnackbar(getString(R.string.write_note_create_fail), 3);
            return false;
        }
    }

    /**
     * The new path is the entry's parent folder plus the new name, so only the name changes.
     * Offline, the file is renamed on disk; online, a rename request goes out and
     * onNetworkCallComplete handles RENAME_FILE_TAG.
     */
    @Override
    public void onRenameEntered(String folderName) {
        if (selectedEntry == null) {
            return;
        }
        String currentPath = selectedEntry.get("path");

        String newPath = selectedEntry.get("dirpath") + File.separator + folderName;
        if (AppState.getInstance().isBrowsingOffline) {
            File oldFile = new File(currentPath);
            if (oldFile.exists()) {
                oldFile.renameTo(new File(newPath));
                getCurrentFragment().onReload();
            }
        } else {
            String path = AppState.getInstance().getServerUrl() + "/app/explorer/renameormove";
            networkCall = new Http2Request(path, RequestMethod.POST, this);
            networkCall.addParam("fromname", Uri.encode(currentPath));
            networkCall.addParam("toname", Uri.encode(newPath));
            networkCall.tag = "RENAME_FILE_TAG";
            networkCall.execute();
        }
    }

    /**
     * The confirmation dialog gets this activity as listener; onEntryChosen then lists the folder
     * and downloads its entries.
     */
    public void downloadFolderFiles(Entry entry) {
        AnalyticsLogger.logEvent("download_folder_files");
        DialogHelper.Companion.showDownloadFolderConfirmDialog(this, entry, this);
    }

    /**
     * Only in NORMAL mode: it reloads the listing and deletes the camera's cache file. A
     * SecurityException from the delete is logged and ignored.
     */
    public void deleteCachedPicture() {
        if (AppState.getInstance().actionMode == ActionMode.NORMAL) {

            if (getCurrentFragment() != null) {
                getCurrentFragment().onReload();
            }

            if (!FileUtils.isNullOrEmpty(cameraImagePath)) {
                try {
                    File file = new File(cameraImagePath);
                    file.delete();
                } catch (SecurityException ex) {
                    Timber.d("Cached picture deletion failed : %s", ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onSyncHelp() {
        DialogHelper.Companion.showSyncTypeHelpDialog(this).show();
    }

    /**
     * Adds the entry to AppState.fileEntries, the same list that edit mode fills, before the
     * confirmation; onDeleteConfirmed then starts the delete.
     */
    @Override
    public void deleteEntry(Entry entry) {
        AppState.getInstance().fileEntries.add(FileCloudUtils.entryToProperties(entry));

        DialogHelper.Companion.showDeleteConfirmDialog(this, this).show();
    }

    @Override
    public void sendEntry(Entry entry) {
        sendFile(FileCloudUtils.entryToProperties(entry));
    }

    public void showRenameDialog(PropertyMap file) {
        AnalyticsLogger.logEvent("rename");
        DialogHelper.Companion.showRenameDialog(this, this, file.get("name")).show();
    }

    /**
     * Cycles alpha, size, date, alpha. The key is saved by name, and onCreate reads it back with
     * valueOf.
     */
    @Override
    public void onSortTypeClicked() {
        if (AppState.getInstance().sortKey == SortKey.SORT_ALPHA) {
            AppState.getInstance().sortKey = SortKey.SORT_SIZE;
        } else if (AppState.getInstance().sortKey == SortKey.SORT_SIZE) {
            AppState.getInstance().sortKey = SortKey.SORT_DATE;
        } else {
            AppState.getInstance().sortKey = SortKey.SORT_ALPHA;
        }
        getSharedPreferences("Wexfgearq", MODE_PRIVATE).edit().putString("DEFAULT_SORT_TYPE_KEY", AppState.getInstance().sortKey.name()).apply();
        getCurrentFragment().onSortChanged();
    }

    /**
     * The scanner starts only after the library initialises; on failure a snackbar is shown.
     * scanPages is cleared so onActivityResult's page count sees only this scan.
     */
    public void scanDocument() {
        AnalyticsLogger.logEvent("scan_document");
        try {
            GeniusScanLibrary.init(this, "YOUR_GENIUS_SCAN_LICENSE_KEY");
        } catch (InitializationException e) {
            Timber.d("GeniusScanLibrary init FAILED : %s", e.getMessage());
            showSnackbar(getString(R.string.scan_init_fail), 3);
            return;
        }

        AppState.getInstance().scanPages.clear();
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, REQUEST_SCAN_DOCUMENT);
    }

    @Override
    public void newFolder() {
        DialogHelper.Companion.showCreateFolderDialog(this, this).show();
    }

    public void handleEntryClick(Entry entry) {
        // The back step runs first so an overlay such as search, info or preview is closed before
        // navigating. On a plain folder page it instead pops one level, and the clicked entry is
        // then pushed on top of the parent, on both the path stack and parentEntryStack.
        handleBackNavigation();
        // Type "dir" is compared exactly, while onElementSelected ignores case.
        if (entry.getType().equals("dir")) {
            getCurrentStack().push(entry.getPath());
            parentEntryStack.push(FileCloudUtils.entryToProperties(entry));

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainerId, (Fragment) createFragment());
            ft.commitAllowingStateLoss();

        } else {
            PropertyMap file = FileCloudUtils.entryToProperties(entry);
            if (FileCloudUtils.isImageExtension(entry.getExt())) {
                // A one-item list starting at index 0 shows just the clicked image.
                FileMapList fileList = new FileMapList();
                fileList.add(file);

                openPhotoViewer(fileList, 0, null);
            } else {
                openFile(file, false);
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void chooseFilesToUpload() {
        uploadFiles();
    }

    /**
     * true maps to TWO_WAY and false to ONE_WAY; offline, updateFolderActionsFab shows the FAB
     * only for TWO_WAY folders.
     */
    @Override
    public void onSyncModeChosen(String path, boolean sync) {
        OfflineSyncUtils.SyncMode mode = sync ? OfflineSyncUtils.SyncMode.TWO_WAY : OfflineSyncUtils.SyncMode.ONE_WAY;
        addOfflineFolder(path, mode);
    }

    /**
     * selectedEntry is set first because the DOWNLOAD_AND_EMAIL_TAG callback shares a copy of it.
     * Offline, the local file is shared at once.
     */
    public void sendFile(PropertyMap file) {
        AnalyticsLogger.logEvent("send_file");
        selectedEntry = file;

        if (!AppState.getInstance().isBrowsingOffline) {
            // fullsize is parsed as bytes; the limit is 15 * 1024 * 1024 = 15,728,640, so larger
            // files are refused.
            if (Long.parseLong(selectedEntry.get("fullsize")) > 15 * 1024 * 1024) { //15mb
                showSnackbar(getString(R.string.large_file_msg), 1);
                return;
            }

            progressDialog = DialogHelper.Companion.showFileLoadingDialog(this, file.get("name"));

            String downloadFilePath = "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path")) + "&filename=" + Uri.encode(selectedEntry.get("name"));
            String path = AppState.getInstance().getServerUrl() + downloadFilePath;

            networkCall = new Http2Request(path, RequestMethod.DOWNLOAD_FILE, this);
            // Downloads go to the external cache, or to the internal cache when there is none; the
            // directory is created if missing.
            File tempNoMediaDir = getApplicationContext().getExternalCacheDir();

            if (tempNoMediaDir == null) {
                tempNoMediaDir = getApplicationContext().getCacheDir();
            }

            if (!tempNoMediaDir.exists()) {
                tempNoMediaDir.mkdirs();
            }

            String fName = tempNoMediaDir.getAbsolutePath() + File.separator + selectedEntry.get("name");
            // A name that resolves outside the cache directory stops the send before any request
            // starts.
            if (!isInsideDirectory(tempNoMediaDir, new File(fName))) {
                progressDialog.dismiss();
                showSnackbar(getString(R.string.failed_open_with), 3);
                return;
            }
            networkCall.destinationPath = Uri.fromFile(new File(fName)).getPath();

            Timber.d("Saving " + selectedEntry.get("name") + "--->" + networkCall.destinationPath);

            networkCall.tag = "DOWNLOAD_AND_EMAIL_TAG";
            networkCall.execute();

        } else {
            FileCloudUtils.shareFile(file, this);
        }
    }

    /**
     * Answers the getAuthUrl request from openFile; selectedEntry is still the video or audio file
     * opened there. The body is appended as extra query text to the download URL, which a web
     * preview then opens.
     */
    @Override
    public void onResponse(Call call, Response response) {
        progressDialog.dismiss();
        if (!response.isSuccessful()) {
            showSnackbar(getString(R.string.failed_open_with), 3);
            return;
        }
        String credentials = "&" + response.body().toString();
        String downloadUrl = AppState.getInstance().getServerUrl() + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path")) + "&filename=" + Uri.encode(selectedEntry.get("name")) + credentials;

        // The web preview goes on the back stack as PREVIEW, so back pops it and rebuilds the
        // list.
        currentView = PageType.PREVIEW;
        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentContainerId, WebPreviewFragment.newInstance(downloadUrl, selectedEntry.get("name")));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        progressDialog.dismiss();
        showSnackbar(getString(R.string.failed_open_with), 3);
    }

    /**
     * Files and folders get different bottom sheets; the two flags are computed the same way as in
     * onFolderActionsClick.
     */
    @Override
    public void onEntryMenuClicked(Entry entry) {
        selectedEntry = FileCloudUtils.entryToProperties(entry);
        boolean isDefaultRoot = currentView != PageType.FILES || getCurrentStack() == null || getCurrentStack().size() < 2;
        boolean isColorTagsEmpty = colorTags == null || colorTags.getMeta().getCanWrite() != 1 || colorTags.getColorTags().isEmpty();
        if (entry.getType().equals("dir")) {
            DialogHelper.Companion.showFolderMenuBottomSheet(this, this, entry, isDefaultRoot, isColorTagsEmpty).show();
        } else {
            DialogHelper.Companion.showFileMenuBottomSheet(this, this, entry, isDefaultRoot, isColorTagsEmpty).show();
        }
    }

    @Override
    public void downloadFolder(Entry entry) {
        downloadFolderFiles(entry);
    }

    @Override
    public void writeNote() {
        DialogHelper.Companion.showWriteNoteDialog(this, this).show();
    }

    public void showOfflineBrowsingNotice() {
        showSnackbar(getString(R.string.offline_files_browsing), 0);
    }

    @Override
    public void editEntry(Entry entry) {
        openFile(FileCloudUtils.entryToProperties(entry), true);
    }

    @Override
    public void copyEntryLink(Entry entry) {
        copyShareLink(FileCloudUtils.entryToProperties(entry));
    }

    @Override
    public void shareEntry(Entry entry) {
        openShare(FileCloudUtils.entryToProperties(entry));
    }

    @Override
    public void onSelectionChanged() {
        int totalSelected = AppState.getInstance().fileEntries.size();
        // No selection shows the "none" text; otherwise the plural title has the count, for
        // example 2 selected.
        String selectedText = totalSelected == 0 ? getString(R.string.server_edit_none) : getResources().getQuantityString(R.plurals.server_edit_title, totalSelected, totalSelected);
        toolbarEditTitle.setText(selectedText);
    }

    public void showSnackbar(String text, int type) {
        SnackbarHelper.make((ViewGroup) findViewById(android.R.id.content), type, text).show();
    }

    /**
     * Offline, the folder is made on disk under the open path, and only when nothing exists there
     * yet. Online, the open path and the name are sent encoded, and CREATE_NEW_FOLDER_TAG handles
     * the reply.
     */
    @Override
    public void onFolderNameEntered(String text) {
        AnalyticsLogger.logEvent("new_folder");
        if (AppState.getInstance().isBrowsingOffline) {
            String newFilePath = getCurrentStack().peek() + File.separator + text;
            File newFile = new File(newFilePath);
            if (!newFile.exists()) {
                newFile.mkdir();
                getCurrentFragment().onReload();
            }
        } else {
            String path = AppState.getInstance().getServerUrl() + "/app/explorer/createfolder";

            networkCall = new Http2Request(path, RequestMethod.POST, this);
            networkCall.addParam("path", Uri.encode(getCurrentStack().peek()));
            networkCall.addParam("name", Uri.encode(text));
            networkCall.tag = "CREATE_NEW_FOLDER_TAG";
            networkCall.execute();
        }
    }

    @Override
    public void onDownloadFailed(String url) {
        Timber.d("Download file failed for file %s", url);
        // A cancelled transfer also reports failure, so the notification is skipped then.
        if (TransferManager.isDownloadCancelled()) {
            return;
        }
        TransferManager.showDownloadFailedNotification(this);
    }

    /**
     * Each finished download starts the next path from TransferManager's stack, so a queue runs
     * one download at a time until the stack is empty or cancelled.
     */
    @Override
    public void onDownloadFinished(String path) {
        if (TransferManager.isDownloadCancelled()) {
            return;
        }

        TransferManager.updateDownloadNotification(this);
        if (!TransferManager.downloadStack.isEmpty()) {
            TransferManager.startDownload(this, AppState.getInstance().getServerUrl(), TransferManager.downloadStack.pop(), this);
        }
    }

    public void showMoveDialog(String name) {
        DialogHelper.Companion.showSyncTypeDialog(this, name, this).show();
    }

    @Override
    public void onUploadPhotos() {
        uploadImages();
    }

    @Override
    public void onUploadVideos() {
        uploadVideos();
    }

    @Override
    public void renameEntry(Entry entry) {
        showRenameDialog(FileCloudUtils.entryToProperties(entry));
    }

    /**
     * viewMode must change before createFragment runs, because createFragment reads it. The choice
     * is stored by name and restored by valueOf in onCreate.
     */
    public void toggleViewMode() {
        SharedPreferences prefs = getSharedPreferences("Wexfgearq", MODE_PRIVATE);

        if (viewMode == ViewMode.GRID_VIEW) {
            AnalyticsLogger.logEvent("switch_to_list");
            viewMode = ViewMode.LIST_VIEW;

            prefs.edit().putString("VIEW_MODE_KEY", ViewMode.LIST_VIEW.name()).apply();
        } else {
            AnalyticsLogger.logEvent("switch_to_grid");
            viewMode = ViewMode.GRID_VIEW;
            prefs.edit().putString("VIEW_MODE_KEY", ViewMode.GRID_VIEW.name()).apply();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commit();
    }

    /**
     * Copies a single entry from its menu: the selection is replaced with that entry and the copy
     * paste state is entered directly. setEditMode(true) sets the generic selection title, so the
     * copy title has to be set after it.
     */
    @Override
    public void copyEntry(Entry entry) {
        AppState.getInstance().fileEntries.clear();
        AppState.getInstance().fileEntries.add(FileCloudUtils.entryToProperties(entry));
        AppState.getInstance().actionMode = ActionMode.PASTE;
        updateFolderActionsFab(false);
        setEditMode(true);

        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.copy_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));
        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_copy));

        actionHandler.isCopy = true;
        getCurrentFragment().onActionModeChanged();
    }

    /**
     * Same as copyEntry, with the move texts and isCopy false.
     */
    @Override
    public void moveEntry(Entry entry) {
        AppState.getInstance().fileEntries.clear();
        AppState.getInstance().fileEntries.add(FileCloudUtils.entryToProperties(entry));
        AppState.getInstance().actionMode = ActionMode.PASTE;
        updateFolderActionsFab(false);
        setEditMode(true);

        toolbarEditCopy.setVisibility(View.GONE);
        toolbarEditMove.setVisibility(View.GONE);
        toolbarEditDelete.setVisibility(View.GONE);
        toolbarEditTitle.setText(getResources().getQuantityString(R.plurals.move_title, AppState.getInstance().fileEntries.size(), AppState.getInstance().fileEntries.size()));
        serverEditButton.setVisibility(View.VISIBLE);
        serverEditButton.setText(getString(R.string.server_edit_move));

        actionHandler.isCopy = false;
        getCurrentFragment().onActionModeChanged();
    }

    /**
     * The offset is 0 when the bar is expanded and negative when collapsed; offset -60 over a
     * range of 120 gives progress 0.5.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        float progress = Math.abs((float) offset / appBarLayout.getTotalScrollRange());
        toolbarMotionContainer.setProgress(progress);
    }

    /**
     * Leaves edit and paste mode. At the root the fragment is rebuilt, because PASTE had made
     * createFragment show a folder listing and NORMAL brings back the dashboard. Inside a folder
     * the list reloads after a delete, or only refreshes its mode otherwise.
     */
    public void exitEditMode(boolean isDelete) {
        AppState.getInstance().actionMode = ActionMode.NORMAL;
        AppState.getInstance().fileEntries.clear();
        updateFolderActionsFab(false);
        setEditMode(false);

        if (getCurrentStack() == null || getCurrentStack().size() < 2) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainerId, (Fragment) createFragment());
            ft.commitAllowingStateLoss();
        } else {
            if (isDelete) {
                getCurrentFragment().onReload();
            } else {
                getCurrentFragment().onActionModeChanged();
            }
        }
    }

    /**
     * Saved by ordinal in the instance state and by name in preferences.
     */
    private enum ViewMode {
        LIST_VIEW, GRID_VIEW
    }

    /**
     * Without camera permission it asks with request code 791; onRequestPermissionsResult checks
     * that code and calls this method again once permission is granted.
     */
    public void takePicture() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 791);
        } else {
            AnalyticsLogger.logEvent("take_picture");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Verify that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;

                try {
                    // Create a name for the saved image
                    String fileName = "/Photo_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(new Date()) + ".jpg";
                    cameraImagePath = getCacheDir().getAbsolutePath() + fileName;

                    photoFile = new File(cameraImagePath);
                    if (!photoFile.createNewFile()) throw new IOException("createNewFile() failed");

                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Timber.d("Failed creating image file : %s", ex.getMessage());
                    showSnackbar(getString(R.string.take_picture_tmp_fail), 3);
                    return;
                }

                // Continue only if the File was successfully created
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
            }
        }
    }

    @Override
    public void onItemAction(PropertyMap file, int position, @Nullable View view) {
        onElementSelected(file, position, view);
    }

    @Override
    public void downloadEntry(Entry entry) {
        TransferManager.downloadEntry(this, AppState.getInstance().getServerUrl(), entry, this);
    }

    /**
     * The command result must be 1; its message, the link, goes to the clipboard under the label
     * "ShareLink".
     */
    public void copyShareLink(PropertyMap file) {
        ApiRequests.getSharedLink(file.get("path"), new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (!response.isSuccessful() || response.body().getCommand().getResult() != 1) {
                    onFailure(call, new Throwable("GetSharedLink FAILED for path " + file.get("path")));
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                clipboard.setPrimaryClip(ClipData.newPlainText("ShareLink", response.body().getCommand().getMessage()));
                showSnackbar(getString(R.string.share_link_copied), 2);
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e(t);
                showSnackbar(getString(R.string.direct_link_fail), 3);
            }
        });
    }

    @Override
    public void onEditModeRequested(boolean isChecked) {
        // Acts only on FILES, one or more folders deep, with isEditDisabled clear. Edit mode is not
        // entered in grid view: the view is switched to list instead.
        if (currentView == PageType.FILES && getCurrentStack() != null && getCurrentStack().size() > 1 && !AppState.getInstance().isEditDisabled) {
            if (AppState.getInstance().actionMode != ActionMode.EDIT) {
                AppState.getInstance().actionMode = ActionMode.EDIT;
                if (viewMode == ViewMode.GRID_VIEW) {
                    toggleViewMode();
                } else {
                    getCurrentFragment().onActionModeChanged();
                }
                setEditMode(true);
                updateFolderActionsFab(false);
            }
            // isChecked selects every entry in the list, then refreshes its mode so the checks
            // show.
            if (isChecked) {
                getCurrentFragment().onSelectAll();
                getCurrentFragment().onActionModeChanged();
            }
        }
    }

    /**
     * An empty title falls back to the display name of the stack top, and, when that is empty at
     * the files root, to a page name. Folder actions and search show only on online FILES. The
     * breadcrumbs are rebuilt every time.
     */
    public void setToolbarTitle(String title) {
        if (FileUtils.isNullOrEmpty(title)) {
            if (getCurrentStack() != null && !FileUtils.isNullOrEmpty(getCurrentStack().peek())) {
                title = FileUtils.getDisplayName(getCurrentStack().peek());
            } else {
                switch (currentView) {
                    case FILES:
                        title = getString(R.string.files);
                        break;
                    case RECENT:
                        title = getString(R.string.recent);
                        break;
                    case FAVORITES:
                        title = getString(R.string.starred_label);
                        break;
                    default:
                        title = "";
                        break;
                }
            }
        }
        toolbarTitle.setText(title);
        if (currentView == PageType.FILES && !AppState.getInstance().isBrowsingOffline) {
            toolbarFolderActions.setVisibility(View.VISIBLE);
            toolbarSearch.setVisibility(View.VISIBLE);
        } else {
            toolbarFolderActions.setVisibility(View.GONE);
            toolbarSearch.setVisibility(View.GONE);
        }
        updateBreadcrumbs();
    }

    @Override
    public void onShowAllClicked(int position) {
        // Position 3 opens Recent unless Recent is already shown; any other position, and 3 while
        // on Recent, opens Favorites.
        if (position == 3 && currentView != PageType.RECENT) {
            showRecent();
        } else {
            showFavorites();
        }
    }

    /**
     * On success isPaused is set so the next onPause does not arm the PIN check, and then the
     * default back behaviour runs.
     */
    @Override
    public void onFinished(boolean successful) {
        if (successful) {
            AppState.getInstance().isPaused = true;
            super.onBackPressed();
        }
    }

    public void removeFromFavorites(PropertyMap map) {
        String path = map.get("path");
        AnalyticsLogger.logEvent("remove_from_favorites");
        ApiRequests.removeFavorite(path, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                // The error text is the command message on a 2xx reply, the error body otherwise,
                // and "Unknown error" when there is neither.
                if (!response.isSuccessful() || response.body().getCommand().getResult() != 1) {

                    String errorMsg = "Unknown error";
                    if (response.isSuccessful()) {
                        errorMsg = response.body().getCommand().getMessage();
                    } else if (response.errorBody() != null) {
                        errorMsg = response.errorBody().toString();
                    }
                    onFailure(call, new Throwable(errorMsg));
                    return;
                }
                Timber.d("POST Request RemoveFav SUCCESS");
                getCurrentFragment().onReload();
                showSnackbar(getString(R.string.remove_fav_success), 2);
                // If the open folder was the one removed, its cached map loses its favorite id, so
                // the folder menu and toggleFavorite treat it as not starred.
                if (!parentEntryStack.isEmpty() && path.equals(parentEntryStack.peek().get("path"))) {
                    parentEntryStack.peek().put("favoritelistid", "");
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.d("POST Request RemoveFav FAILED : %s", t.getMessage());
                showSnackbar(getString(R.string.remove_fav_failed), 2);
            }
        });
    }

    /**
     * Filters the list to images. offset counts the non-images before the selection, so files
     * [doc, img, txt, img] with selection 3 give offset 2 and start index 1 in [img, img].
     */
    public void openPhotoViewer(FileMapList files, int selection, View view) {
        FileMapList photoFiles = new FileMapList();
        int offset = 0;
        for (int k = 0; k < files.size(); k++) {
            PropertyMap map = files.get(k);
            if (FileCloudUtils.isImageExtension(map.get("ext"))) {
                photoFiles.add(map);
            } else if (k < selection) {
                offset += 1;
            }
        }

        // The list reaches the viewer through AppState, not the intent; isPaused keeps the return
        // from asking for a PIN.
        AppState.getInstance().fileItems = photoFiles;
        AppState.getInstance().isPaused = true;

        Intent intent = new Intent(getApplicationContext(), PhotoViewerActivity.class);
        Bundle bundle = new Bundle();

        bundle.putInt("startindex", selection - offset);

        boolean fade = true;
        Drawable drawable = null;

        if (view != null) {
            // view is taken to be an ImageView; its drawable supplies the thumbnail for the
            // shared-element transition.
            drawable = ((ImageView) view).getDrawable();
        }

        if (view == null || (!(drawable instanceof GifDrawable)
                && !(drawable instanceof BitmapDrawable))) {
            fade = false;
        }

        if (fade) {
            // A GIF uses its first frame and a bitmap drawable its bitmap; the PNG bytes go in the
            // bundle so the viewer can show the image before it loads.
            Bitmap bitmap = (drawable instanceof GifDrawable)
                    ? ((GifDrawable) drawable).getFirstFrame() : ((BitmapDrawable) drawable).getBitmap();

            if (bitmap == null) {
                fade = false;
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bundle.putByteArray("photosbytes", bos.toByteArray());
            }
        }

        intent.putExtras(bundle);
        if (fade) {
            Bundle transitionBundle = ActivityOptions.makeSceneTransitionAnimation(this, view, view.getTransitionName()).toBundle();
            // A transition bundle of 1,000,000 bytes or more is dropped, and the viewer starts
            // without the animation.
            if (FileCloudUtils.getBundleSize(transitionBundle) >= 1000000) {
                startActivity(intent);
            } else {
                startActivity(intent, transitionBundle);
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * The share fragment is added as an overlay on the back stack, and back pops it through the
     * SHARE case.
     */
    public void openShare(PropertyMap file) {
        AnalyticsLogger.logEvent("share");
        currentView = PageType.SHARE;
        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentContainerId, ShareFragment.newInstance(file));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Dispatches on the request tag. A failure reaches only the download tags, which are the only
     * ones that showed a progress dialog.
     */
    @Override
    public void onNetworkCallComplete(boolean isSuccess, Http2Request request) {
        String tag = request.tag;
        if (isSuccess) {
            if (tag.equalsIgnoreCase("OPEN_WITH_AUTH_URL_TAG")) {
                // The auth parameters are appended as query text, so the external app can fetch
                // the file without the session.
                String urlToOpen = AppState.getInstance().getServerUrl() + "/download?filepath=" + Uri.encode(selectedEntry.get("path")) + "&filename=" + Uri.encode(selectedEntry.get("name")) + "&" + request.authParams.toString();

                String mimeType = null;
                try {
                    // guessContentTypeFromName can throw StringIndexOutOfBoundsException for some
                    // names; the exception is caught so the fallbacks below still run.
                    mimeType = URLConnection.guessContentTypeFromName(selectedEntry.get("name"));
                } catch (StringIndexOutOfBoundsException e) {
                    Timber.d("Unable to guess file type for file : %s", selectedEntry.get("name"));
                }

                if (mimeType == null) {
                    mimeType = FileCloudUtils.getEpubMimeType(selectedEntry.get("ext"));
                    if (mimeType == null) {
                        mimeType = "*/*";
                    }
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(urlToOpen), mimeType);
                AppState.getInstance().isPaused = true;
                startActivity(Intent.createChooser(intent, "Open..."));
            } else if (tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") || tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_WITH_TAG")) {
                progressDialog.dismiss();
                // The clone keeps selectedEntry's fields but points path at the downloaded local
                // copy.
                PropertyMap map = (PropertyMap) selectedEntry.clone();
                map.put("path", request.destinationPath);
                AppState.getInstance().isPaused = true;

                String mimeType = null;
                try {
                    mimeType = URLConnection.guessContentTypeFromName(map.get("name"));
                } catch (StringIndexOutOfBoundsException e) {
                    Timber.d("Unable to guess file type for file : %s", map.get("name"));
                }

                // Only the plain open tag with a known document type gets the in-app preview; an
                // edit open, or any other type, goes to an external app.
                if (mimeType == null || !tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") || !FileCloudUtils.isDocumentType(mimeType)) {
                    FileCloudUtils.openFile(map, this);
                } else {
                    openPreview(map, mimeType);
                }
            } else if (tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG")) {
                progressDialog.dismiss();
                PropertyMap map = (PropertyMap) selectedEntry.clone();
                map.put("path", request.destinationPath);
                AppState.getInstance().isPaused = true;
                FileCloudUtils.shareFile(map, this);
            } else if (tag.equalsIgnoreCase("SET_FAVORITE_TAG")) {
                if (FileCloudUtils.isResponseSuccess(request)) {
                    showSnackbar(getString(R.string.addto_fav_success), 2);
                    getCurrentFragment().onReload();

                    // If the starred folder is the open one, its cached map gets "default" as its
                    // favorite id, which toggleFavorite reads as starred.
                    if (!parentEntryStack.isEmpty() && selectedEntry.get("path").equals(parentEntryStack.peek().get("path"))) {
                        parentEntryStack.peek().put("favoritelistid", "default");
                    }
                } else {
                    showSnackbar(getString(R.string.addto_fav_notsuccess), 3);
                }
            } else if (tag.equalsIgnoreCase("CREATE_NEW_FOLDER_TAG")) {
                if (FileCloudUtils.isResponseSuccess(request)) {
                    getCurrentFragment().onReload();
                } else {
                    String text = FileCloudUtils.getResponseMessage(request);
                    // An empty server message is replaced with a local text, so the toast always
                    // shows something.
                    if (text.isEmpty()) {
                        text = getString(R.string.folder_create_failed_permissions);
                    }
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    Timber.d("ServerActivity::onNetworkCallComplete - Command [ " + tag + "] failed with Msg [" + FileCloudUtils.getResponseMessage(request) + "]");
                }
            } else if (tag.equalsIgnoreCase("RENAME_FILE_TAG")) {
                if (FileCloudUtils.isResponseSuccess(request)) {
                    getCurrentFragment().onReload();
                } else {
                    String text = FileCloudUtils.getResponseMessage(request);

                    if (text.isEmpty()) {
                        text = getString(R.string.rename_failed);
                    }
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    Timber.d("ServerActivity::onNetworkCallComplete - Command [ " + tag + "] failed with Msg [" + FileCloudUtils.getResponseMessage(request) + "]");
                }
            } else if (tag.equalsIgnoreCase("CREATE_FAVORITELIST_TAG")) {
                getCurrentFragment().onReload();
            } else {
                Timber.d("Error: Unknown tag received");
            }
        } else {
            if (tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG") || tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_WITH_TAG") || tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG")) {
                progressDialog.dismiss();
                showSnackbar(getString(R.string.failed_open_with), 3);
            }
        }
    }

    /**
     * The OfflineFolder here takes id 0 and no sync mode; the task deletes the folder record and
     * removeSyncEntry drops the sync entry for this server and account.
     */
    public void disableOfflineSync(String path) {
        OfflineFolder syncFolder = new OfflineFolder(0L, path, FileUtils.getDisplayPath(path, true, AppState.getInstance().loginParams), AppState.getInstance().remoteUrl, AppState.getInstance().loginParams.get("account"), null, null, 0);
        new DeleteOfflineFolderTask(new WeakReference<>(this)).execute(syncFolder);
        OfflineSyncUtils.removeSyncEntry(path, AppState.getInstance().remoteUrl, AppState.getInstance().loginParams.get("account"));
        showSnackbar(getString(R.string.offline_files_disable_sync, FileUtils.getFileName(path)), 0);
        getCurrentFragment().onReload();
    }

    @Override
    public void viewEntryDetails(Entry entry) {
        showFileInfo(FileCloudUtils.entryToProperties(entry));
    }

    @Override
    public void onEntryChosen(Entry entry) {
        openFolderFiles(FileCloudUtils.entryToProperties(entry));
    }

    @Override
    public void onRetry() {
        getCurrentFragment().onReload();
    }

    @Override
    public void openMoreActions() {
        showMoreActions();
    }

    @Override
    public void chooseColorTag(Entry entry) {
        // Shown only when tags are loaded and not empty; applyColorTag relies on colorTags being
        // set.
        if (colorTags != null && !colorTags.getColorTags().isEmpty()) {
            DialogHelper.Companion.showColorTagDialog(this, colorTags.getColorTags(), entry, (entry1, tag) -> applyColorTag(entry1, tag)).show();
        }
    }

    @Override
    public void toggleFavorite(Entry entry) {
        // A missing id, or "0", means not starred, so the tap adds the entry; any other id removes
        // it.
        if (FileUtils.isNullOrEmpty(entry.getFavoriteListId()) || entry.getFavoriteListId().equals("0")) {
            addToFavorites(FileCloudUtils.entryToProperties(entry));
        } else {
            removeFromFavorites(FileCloudUtils.entryToProperties(entry));
        }
    }

    public void addToFavorites(PropertyMap file) {
        AnalyticsLogger.logEvent("add_to_favorites");
        String encodedPath = Uri.encode(file.get("path"));
        // The path is URL-encoded into the GET query, and SET_FAVORITE_TAG handles the reply.
        String path = AppState.getInstance().getServerUrl() + "/core/setfavorite?name=" + encodedPath;
        Http2Request request = new Http2Request(path, RequestMethod.GET, this);
        networkCall = request;
        request.tag = "SET_FAVORITE_TAG";
        request.execute();
    }

    @Override
    public void setEntryOffline(Entry entry, boolean isStarred) {
        // false turns sync off for the path; true asks for the sync mode, and onSyncModeChosen
        // adds the folder.
        if (!isStarred) {
            disableOfflineSync(entry.getPath());
        } else {
            showMoveDialog(entry.getPath());
        }
    }

    @Override
    public void takePhoto() {
        takePicture();
    }

    public void openFolderFiles(PropertyMap folder) {
        ApiRequests.getFileList(AppState.getInstance().getServerUrl(), folder.get("path"), new Callback<GetFileListResponse>() {
            @Override
            public void onResponse(Call<GetFileListResponse> call, Response<GetFileListResponse> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().getMeta() == null) {
                    onFailure(call, new Throwable("Empty body and/or meta element"));
                    return;
                }
                // ServerActivity.this is needed because inside the anonymous callback this is the
                // callback, not the activity.
                TransferManager.downloadEntries(ServerActivity.this, AppState.getInstance().getServerUrl(), response.body().getEntries(), ServerActivity.this);
            }

            @Override
            public void onFailure(Call<GetFileListResponse> call, Throwable t) {
                if (t != null) {
                    Timber.d("GetFileList FAILED : %s", t.getMessage());
                }
                showSnackbar(getString(R.string.failed_contacting_server), 3);
            }
        });
    }

    @Override
    public void onViewTypeClicked() {
        toggleViewMode();
    }

    /**
     * The branch is chosen in order: offline local open, streaming for video and audio, conversion
     * for documents that may not be downloaded, otherwise a download into the cache.
     */
    public void openFile(PropertyMap file, boolean allowEdit) {
        String mimeType = null;
        try {
            mimeType = URLConnection.guessContentTypeFromName(file.get("name"));
        } catch (StringIndexOutOfBoundsException e) {
            Timber.d("Unable to guess file type for file : %s", file.get("name"));
        }

        // selectedEntry is what the network callbacks read once the download finishes, and what
        // the note editor takes its folder from, so it must be set before either starts.
        selectedEntry = file;

        // Local files open
        if (AppState.getInstance().isBrowsingOffline) {
            // Offline, editing, an unknown type or a non-document opens in an external app;
            // documents open in the in-app preview.
            if (mimeType == null || allowEdit || !FileCloudUtils.isDocumentType(mimeType)) {
                FileCloudUtils.openFile(file, this);
            } else {
                openPreview(file, mimeType);
            }
            return;
        }

        // The MIME prefix picks streaming: "video/mp4" splits to "video". The auth URL reply
        // arrives in onResponse.
        if (!FileUtils.isNullOrEmpty(mimeType) && (mimeType.split("/")[0].equals("video") || mimeType.split("/")[0].equals("audio"))) {
            progressDialog = DialogHelper.Companion.showFileLoadingDialog(this, file.get("name"));
            ApiRequests.getAuthUrl(this);
            return;
        }

        // Documents with candownload "0" are converted instead of downloaded, unless an edit was
        // asked for.
        if (FileCloudUtils.isDocumentType(mimeType)
                && !FileUtils.isNullOrEmpty(file.get("candownload"))
                && file.get("candownload").equals("0") && !allowEdit) {
            fetchFileInfo(file);
            return;
        }

        progressDialog = DialogHelper.Companion.showFileLoadingDialog(this, file.get("name"));

        String downloadFilePath = "/core/downloadfile?redirect=1&filepath=" + Uri.encode(selectedEntry.get("path"))
                + "&filename=" + Uri.encode(selectedEntry.get("name"));

        String path = AppState.getInstance().getServerUrl() + downloadFilePath;

        networkCall = new Http2Request(path, RequestMethod.DOWNLOAD_FILE, this);

        File tempNoMediaDir = getApplicationContext().getExternalCacheDir();

        if (tempNoMediaDir == null) {
            tempNoMediaDir = getApplicationContext().getCacheDir();
        }

        if (!tempNoMediaDir.exists()) {
            tempNoMediaDir.mkdirs();
        }

        String fName = tempNoMediaDir.getAbsolutePath() + File.separator + selectedEntry.get("name");
        // A name that resolves outside the cache directory stops the open before the request
        // starts.
        if (!isInsideDirectory(tempNoMediaDir, new File(fName))) {
            progressDialog.dismiss();
            showSnackbar(getString(R.string.failed_open_with), 3);
            return;
        }
        networkCall.destinationPath = fName;

        Timber.d("Saving " + selectedEntry.get("name") + "--->" + networkCall.destinationPath);

        // The tag decides the handling in onNetworkCallComplete: an edit always opens in an
        // external app, a plain open may use the in-app preview.
        if (allowEdit) {
            networkCall.tag = "DOWNLOAD_AND_OPEN_WITH_TAG";
        } else {
            networkCall.tag = "DOWNLOAD_AND_OPEN_TAG";
        }

        networkCall.execute();
    }

    @Override
    public void onEntryInfoClicked(Entry entry) {
        showFileInfo(FileCloudUtils.entryToProperties(entry));
    }

    /**
     * Any file type and several files at once are allowed. The result comes back in
     * onActivityResult under request code 854, and the files go to selectedEntry's folder in
     * onResume.
     */
    public void uploadFiles() {
        AnalyticsLogger.logEvent("upload_files");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");

        startActivityForResult(intent, 854);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // The scan dialog opens only when the scanner reported success and left pages; it targets
        // the current folder listing.
        if (requestCode == REQUEST_SCAN_DOCUMENT && resultCode == RESULT_OK && AppState.getInstance().scanPages.size() > 0) {
            ScanFileDialog.showScanDialog(this, getCurrentFragment().getFolder());
        } else if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK) {
            File imgFile = new File(cameraImagePath);
            // An empty or missing photo file means the camera saved nothing, so only a non-empty
            // file is queued.
            if (imgFile.exists() && imgFile.length() > 0) {
                if (AppState.getInstance().uploadPaths == null) {
                    AppState.getInstance().uploadPaths = new ArrayList<>();
                }
                AppState.getInstance().uploadPaths.add(imgFile.getAbsolutePath());
            } else {
                showSnackbar(getString(R.string.take_picture_tmp_fail), 3);
            }
        } else if (requestCode == 854 && resultCode == RESULT_OK && data != null) {
            // A single pick comes back in getData; wrapping it as ClipData lets one import call
            // handle both single and multiple picks.
            if (data.getClipData() == null && data.getData() != null) {
                data.setClipData(new ClipData(new ClipDescription("", new String[]{}), new ClipData.Item(data.getData())));
            }
            if (AppState.getInstance().uploadPaths == null) {
                AppState.getInstance().uploadPaths = new ArrayList<>();
            }

            // The imported paths are queued; onResume, which runs after this callback, uploads
            // them.
            AppState.getInstance().uploadPaths.addAll(ClipImporter.Companion.importClipData(this, data.getClipData()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // In EDIT or PASTE, back only leaves that mode.
        if (AppState.getInstance().actionMode != ActionMode.EDIT
                && AppState.getInstance().actionMode != ActionMode.PASTE) {
            // At the top level of any page but these overlays, back rebuilds the files root; this
            // method never calls super.
            if (currentView != PageType.PREVIEW && currentView != PageType.COMMENT
                    && currentView != PageType.INFO && currentView != PageType.WRITE_NOTE
                    && currentView != PageType.SEARCH && (getCurrentStack() == null || getCurrentStack().size() <= 1)) {
                showFiles();
                return;
            }
            handleBackNavigation();
            return;
        }
        exitEditMode(false);
    }

    /**
     * uploadPaths is cleared so the gallery screen fills it with only the new picks; isPaused
     * keeps the return from asking for a PIN.
     */
    public void uploadImages() {
        AnalyticsLogger.logEvent("upload_images");

        AppState.getInstance().isPaused = true;
        AppState.getInstance().uploadPaths = null;
        Intent i = new Intent(getApplicationContext(), CustomGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SELECT_MODE", 1);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Same as uploadImages except for the SELECT_MODE value and the logged event.
     */
    public void uploadVideos() {
        AnalyticsLogger.logEvent("upload_videos");

        AppState.getInstance().isPaused = true;
        AppState.getInstance().uploadPaths = null;
        Intent i = new Intent(getApplicationContext(), CustomGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SELECT_MODE", 2);
        i.putExtras(bundle);
        startActivity(i);
    }

    @Override
    public void uploadToFolder(Entry entry) {
        AnalyticsLogger.logEvent("upload_to_folder");
        // Sets the folder from the menu as the upload target before the picker opens.
        selectedEntry = FileCloudUtils.entryToProperties(entry);
        uploadFiles();
    }

    @Override
    public void startScan() {
        scanDocument();
    }

    /**
     * The info fragment is added as an overlay on the back stack, and back pops it through the
     * INFO case.
     */
    public void showFileInfo(PropertyMap entry) {
        AnalyticsLogger.logEvent("file_info");

        currentView = PageType.INFO;
        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentContainerId, FileInfoFragment.newInstance(entry));
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Hidden, the app bar also drops its scrolling behaviour, so the container is no longer laid
     * out below the bar or moved by its scroll.
     */
    public void setAppBarVisible(boolean visible) {
        if (visible) {
            appBarLayout.setVisibility(View.VISIBLE);
            ((CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior());
        } else {
            appBarLayout.setVisibility(View.GONE);
            ((CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams()).setBehavior(null);
        }
    }

    /**
     * The dashboard crumb leads back to the root, so the list pages show it and the dashboard
     * hides it. A page restored after a rotation attaches before the views are bound; the page
     * that showMainFragment adds then sets the crumb.
     */
    public void showBackButton(boolean visible) {
        if (toolbarBreadcrumbsDashboard == null) {
            return;
        }
        toolbarBreadcrumbsDashboard.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A folder whose listing failed takes no new content: the add-content button stays hidden
     * until a load succeeds.
     */
    public void setLoadFailed(boolean failed) {
        updateFolderActionsFab(failed);
    }

    @Override
    public void onDeleteConfirmed() {
        AnalyticsLogger.logEvent("delete");
        // The queue acts on the selection in AppState.fileEntries.
        actionHandler.startDelete();
    }

    public void setAppBarExpanded(boolean expanded) {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(expanded, true);
        }
    }

    @Override
    public void onSortOrderClicked() {
        // Toggles between the two orders and saves the choice by name for onCreate to read.
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING) {
            AppState.getInstance().sortOrder = SortOrder.ASCENDING;
        } else {
            AppState.getInstance().sortOrder = SortOrder.DESCENDING;
        }
        getSharedPreferences("Wexfgearq", MODE_PRIVATE).edit().putString("DEFAULT_SORT_ORDER_KEY", AppState.getInstance().sortOrder.name()).apply();
        getCurrentFragment().onSortChanged();
    }

    /**
     * Pops until the path stack has level elements, popping parentEntryStack on each step.
     * Example: ["", "/a", "/a/b"] with [A, B] at level 2 becomes ["", "/a"] with [A].
     */
    @Override
    public void onPageChanged(int level) {
        while (getCurrentStack().size() > level) {
            if (!getCurrentStack().isEmpty()) {
                getCurrentStack().pop();
            }
            if (!parentEntryStack.isEmpty()) {
                parentEntryStack.pop();
            }
        }

        updateFolderActionsFab(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainerId, (Fragment) createFragment());
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.server_view);
        // Views are bound before any setup, because the early exit below and initContent both use
        // them.
        ButterKnife.bind(this);

        // Without login parameters only the isBrowsingOffline mode may continue. Otherwise the app returns to
        // MainActivity, and finish plus return stop the rest of onCreate.
        if (AppState.getInstance().loginParams == null && !AppState.getInstance().isBrowsingOffline) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
            return;
        }

        // initContent runs before currentView is set; updateFolderActionsFab(true) is used there
        // so the switch on currentView is not reached.
        initContent();
        loadSessionData();

        // Sets the default cookie handler used by URLConnection-based requests, so they share the
        // session cookies.
        CookieHandler.setDefault(CookieHolder.getInstance().cookieManager);

        if (savedInstanceState != null) {
            // Restores the page, view mode and layout by ordinal, the inverse of
            // onSaveInstanceState.
            currentView = PageType.values()[savedInstanceState.getInt("CURRENT_VIEW")];
            viewMode = ViewMode.values()[savedInstanceState.getInt("CURRENT_VIEW_MODE")];
            AppState.getInstance().layoutType = LayoutType.values()[savedInstanceState.getInt("CURRENT_LAYOUT")];

            // Stacks are rebuilt from their saved strings. parentEntryStack always restarts empty,
            // so folder-level actions fall back to the synthesized entry in onFolderActionsClick
            // and onFolderActionsFabClick until a folder is opened again.
            fileStack = new Stack<>();
            pushStackFromString(fileStack, savedInstanceState.getString("SAVED_FILE_STACK"));

            recentStack = new Stack<>();
            pushStackFromString(recentStack, savedInstanceState.getString("SAVED_RECENT_STACK"));
            // Element 0 is set back to "recent" because pushStackFromString always puts "" at the
            // bottom.
            recentStack.set(0, "recent");

            favoritesStack = new Stack<>();
            pushStackFromString(favoritesStack, savedInstanceState.getString("SAVED_FAV_STACK"));
            favoritesStack.set(0, "default");

            uploadStack = new Stack<>();
            uploadStack.push("");
            parentEntryStack = new Stack<>();

            // The saved account is turned back into login parameters, in case AppState lost them
            // while the process was gone.
            if (savedInstanceState.getString("SAVED_ACCOUNT") != null) {
                AccountInfo accountInfo = new AccountInfo(savedInstanceState.getString("SAVED_ACCOUNT"));
                AppState.getInstance().loginParams = accountInfo.toMap();
            }
        } else {
            initStacks();
            currentView = PageType.FILES;
        }


        // Cleared so the first checkPinLock after a create never asks for a PIN.
        AppState.getInstance().isInitialized = false;

        // Any value other than null or "0" shows the update toast.
        if (AppState.getInstance().needsUpdate != null && !AppState.getInstance().needsUpdate.equalsIgnoreCase("0")) {
            Toast.makeText(this, getString(R.string.serverupdateavailable_msg), Toast.LENGTH_LONG).show();
        }

        if (AppState.getInstance().isBrowsingOffline && !AppState.getInstance().isOfflineSyncRunning) {
            showOfflineBrowsingNotice();
        }

        SharedPreferences prefs = getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        AppState.getInstance().sortKey = SortKey.valueOf(prefs.getString("DEFAULT_SORT_TYPE_KEY", SortKey.SORT_ALPHA.name()));
        AppState.getInstance().sortOrder = SortOrder.valueOf(prefs.getString("DEFAULT_SORT_ORDER_KEY", SortOrder.ASCENDING.name()));
        // Read after the restore, so the saved view mode is overwritten by the preference value.
        viewMode = ViewMode.valueOf(prefs.getString("VIEW_MODE_KEY", ViewMode.LIST_VIEW.name()));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog reloads the current listing.
        getCurrentFragment().onReload();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Own screens set isPaused before they start, so on return isInitialized is false and no PIN
     * is asked. Any other pause sets it true, which arms the PIN check in checkPinLock. isPaused
     * is cleared here, so it lasts one pause.
     */
    @Override
    public void onPause() {
        stopRmcTimer();
        if (AppState.getInstance().isPaused) {
            AppState.getInstance().isInitialized = false;
            AppState.getInstance().isPaused = false;
        } else {
            AppState.getInstance().isInitialized = true;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Any other request code, an empty result or a denial shows the permission snackbar.
        if (requestCode == 791 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            showSnackbar(getString(R.string.take_picture_permission), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first, so the PIN prompt or the first fragment comes before the upload and sync
        // work below.
        checkPinLock();

        // uploadPaths is filled by the picker, the camera or the gallery screen. The destination
        // is selectedEntry's path, so selectedEntry must already point at the target folder. Under
        // isBrowsingOffline the files are copied locally; otherwise they are uploaded.
        if (AppState.getInstance().uploadPaths != null && AppState.getInstance().uploadPaths.size() > 0) {
            String destinationFolder = selectedEntry.get("path");

            if (AppState.getInstance().isBrowsingOffline) {
                for (int i = 0; i < AppState.getInstance().uploadPaths.size(); i++) {
                    File src = new File(AppState.getInstance().uploadPaths.get(i));
                    File dest = new File(destinationFolder, FileUtils.getFileName(src.getPath()));
                    OfflineSyncUtils.copyFile(src, dest);
                }
            } else {
                TransferManager.uploadFiles(this, AppState.getInstance().getServerUrl(), destinationFolder, AppState.getInstance().uploadPaths);
            }
            // Cleared after handing off, so the next resume does not send the same files again.
            AppState.getInstance().uploadPaths.clear();

            if (AppState.getInstance().isBrowsingOffline) {
                deleteCachedPicture();
            }
        }

        // isOfflineSyncRunning is set before starting so a later resume or drawer tap only shows the
        // status and does not start another sync.
        if (OfflineSyncUtils.isAutoSyncEnabled(this) && !AppState.getInstance().isOfflineSyncRunning) {
            AppState.getInstance().isOfflineSyncRunning = true;
            OfflineSyncUtils.showSyncStatus((ViewGroup) findViewById(android.R.id.content));
            OfflineSyncUtils.startOfflineSync(this);
        } else {
            OfflineSyncUtils.showSyncStatus((ViewGroup) findViewById(android.R.id.content));
        }
    }

    /**
     * uploadStack and parentEntryStack are not saved; onCreate rebuilds them empty, with
     * uploadStack holding just its root marker.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_VIEW", currentView.ordinal());
        outState.putInt("CURRENT_VIEW_MODE", viewMode.ordinal());
        outState.putInt("CURRENT_LAYOUT", AppState.getInstance().layoutType.ordinal());
        outState.putString("SAVED_FILE_STACK", serializeStack(fileStack));
        outState.putString("SAVED_RECENT_STACK", serializeStack(recentStack));
        outState.putString("SAVED_FAV_STACK", serializeStack(favoritesStack));

        if (AppState.getInstance().loginParams != null) {
            AccountInfo account = new AccountInfo(AppState.getInstance().loginParams);
            outState.putString("SAVED_ACCOUNT", account.serialize());
        }
    }

    /**
     * SEARCH shares the file stack, and Recent never uses the upload stack. Pages with no stack of
     * their own, such as PREVIEW and INFO, fall back to fileStack.
     */
    public Stack<String> getCurrentStack() {
        if (currentView == PageType.FILES || currentView == PageType.SEARCH) {
            if (AppState.getInstance().actionMode == ActionMode.UPLOAD) {
                return uploadStack;
            }
            return fileStack;
        }

        if (currentView == PageType.RECENT) {
            return recentStack;
        }

        if (currentView == PageType.FAVORITES) {
            if (AppState.getInstance().actionMode == ActionMode.UPLOAD) {
                return uploadStack;
            }
            return favoritesStack;
        }

        return fileStack;
    }

    /**
     * Every path other than the two noted below calls hide(). show() is reached only on FILES one or
     * more folders deep, or, under isBrowsingOffline, in a folder whose offline folder entry is TWO_WAY.
     * forceHide, any mode other than NORMAL, or isEditDisabled all take the hide() branch before the page
     * is checked.
     */
    public void updateFolderActionsFab(boolean forceHide) {
        if (forceHide || AppState.getInstance().actionMode != ActionMode.NORMAL || AppState.getInstance().isEditDisabled) {
            folderActionsFAB.hide();
            return;
        }

        switch (currentView) {

            case FILES:
                if (AppState.getInstance().isBrowsingOffline) {
                    // offlineFolders is copied to an array because findMatchingSyncFolder takes an
                    // array. addOfflineFolder adds to that list, so a folder just added is seen
                    // here right away.
                    OfflineFolder[] offlineFolders = new OfflineFolder[AppState.getInstance().offlineFolders.size()];
                    offlineFolders = AppState.getInstance().offlineFolders.toArray(offlineFolders);

                    OfflineFolder match = OfflineSyncUtils.findMatchingSyncFolder(getCurrentStack().peek(), offlineFolders, true);
                    if (match != null && match.getSyncType() == OfflineSyncUtils.SyncMode.TWO_WAY) {
                        folderActionsFAB.show();
                    } else {
                        folderActionsFAB.hide();
                    }
                } else if (getCurrentStack() != null && getCurrentStack().size() >= 2) {
                    folderActionsFAB.show();
                } else {
                    folderActionsFAB.hide();
                }
                break;

            case RECENT:
            case FAVORITES:
            case SEARCH:
            case PREVIEW:
                folderActionsFAB.hide();
                break;
            case COMMENT:
            case ABOUT:
            case INFO:
            case SHARE:
            case WRITE_NOTE:
                folderActionsFAB.hide();
                break;
        }
    }

}
