/*
 * Keeps process-wide session and UI state in one lazily created singleton, whose public fields the
 * rest of the app reads and writes directly. getServerUrl chooses between the local and remote
 * base URLs by useLocalUrl. reset returns login, browsing, media-sync and sort state to defaults
 * and builds a fresh HTTP client. Fields that reset does not touch, such as layoutType,
 * transferItems and pendingTasks, keep their values across resets.
 */
package com.ixroren.android;

import android.content.ContentResolver;

import com.ixroren.android.activity.MainActivity;
import com.ixroren.android.components.SyncStatusSnackbar;
import com.ixroren.android.offline.model.OfflineFolder;
import com.ixroren.android.scan.model.ScanDocument;
import com.ixroren.android.transfer.TransferItem;
import com.ixroren.android.task.PendingTask;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AppState {

    public String remoteUrl;
    /**
     * The nested holder class is initialized on the first getInstance call, so the JVM's
     * class-initialization rules build the instance lazily and only once.
     */
    private static class InstanceHolder {
        private static final AppState instance = new AppState();
    }

    public static AppState getInstance() {
        return InstanceHolder.instance;
    }

    public String teamFolderAccount;
    public String teamFolderName;
    public String packageName;
    public String appVersion;
    public PropertyMap loginParams;
    public ActionMode actionMode;
    public boolean isPaused;
    public int mediaSyncQueuedCount;
    public FileMapList fileItems;
    public FileMapList remoteCommands;
    public String needsUpdate;
    public String accountName;
    public String serverAppVersion;
    public String networkFolderName;
    public boolean isRmcEnabled = false;

    public boolean isLocked;

    public ArrayList<PropertyMap> fileEntries;
    public String enforceAuthentication;
    public ArrayList<String> uploadPaths;
    public boolean isPhone;
    public String remoteClientId;
    public LayoutType layoutType;

    public boolean isShareDisabled;

    public String localUrl;

    public MainActivity mainActivity;
    public boolean useLocalUrl;
    public SortKey sortKey;
    public SortOrder sortOrder;
    public boolean isFavoritesDisabled;
    public boolean isEditDisabled;
    public boolean isLockEnforced;
    public boolean isSelectionMode;

    public boolean isInitialized = false;
    /**
     * Initialized here rather than in reset because reset calls clear() on it, which needs an
     * existing list.
     */
    public ArrayList<OfflineFolder> offlineFolders = new ArrayList<>();

    public String mediaSyncCurrentFile;
    public String mediaSyncStorePath;
    public MediaSyncService mediaSyncService;
    public long mediaSyncProgress;
    public boolean isSyncing,isOpenWithDisabled,isBrowsingOffline;
    public boolean isDownloadDisabled;
    public FirebaseAnalytics analytics;
    public ContentResolver contentResolver;
    public String filesDirPath;
    public String cacheDirPath;
    public String screenHeight ;
    public String screenWidth;
    public String pasteTargetPath;

    public boolean isOfflineSyncRunning = false;
    public ArrayList<String> pendingSyncItems = new ArrayList<>();
    public boolean isSyncStatusHidden = false;
    public String mediaSyncStatusShort;
    public String mediaSyncStatusLong;
    public String screenDensity;
    public ArrayList<TransferItem> transferItems = new ArrayList<>();
    public Queue<PendingTask> pendingTasks = new LinkedList<>();
    public int retryCount = 0;
    public ArrayList<ScanDocument> scanPages = new ArrayList<>();
    public SyncStatusSnackbar syncSnackbar;
    /**
     * Field initializers run before the constructor body, so reset replaces this default client at
     * once.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    private AppState() {
        // While the holder is still initializing, its field reads as null, so this only throws if
        // the constructor runs again later, for example through reflection.
        if (InstanceHolder.instance != null) {
            throw new IllegalStateException("Already instantiated");
        }
        // Set before reset and not touched by it, so a reset keeps the current layout.
        layoutType = LayoutType.TABLET_LAYOUT;
        reset();
    }

    public String getServerUrl() {
        // With useLocalUrl false this returns remoteUrl; both URLs are empty strings right after
        // reset.
        return this.useLocalUrl ? localUrl : remoteUrl;
    }
    public void reset() {
        useLocalUrl = false;
        localUrl = "";
        remoteUrl = "";
        loginParams = null;
        actionMode = ActionMode.NORMAL;
        isBrowsingOffline = false;
        // A new list replaces the old one, so code still holding the previous list keeps its
        // contents.
        fileEntries = new ArrayList<>();
        uploadPaths = null;
        isPaused = false;
        needsUpdate = null;
        remoteClientId = null;
        remoteCommands = null;
        isRmcEnabled = false;
        mediaSyncQueuedCount = 0;
        isSelectionMode = false;
        mediaSyncCurrentFile = null;
        mediaSyncStorePath = null;
        mediaSyncProgress = 0;
        mediaSyncStatusShort = null;
        mediaSyncStatusLong = null;

        offlineFolders.clear();
        fileItems = null;
        sortKey = SortKey.SORT_ALPHA;
        sortOrder = SortOrder.ASCENDING;

        // Rebuilt on every reset with one-minute read and connect timeouts and retry on connection
        // failure.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(1, TimeUnit.MINUTES)
                .connectTimeout(1, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build();


    }
}
