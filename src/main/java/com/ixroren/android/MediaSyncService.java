/*
 * Uploads photos and screenshots from the device to a server folder named for the device,
 * re-running on a timer. runSync guards and checks the user's settings, scans local folders, then
 * logs in. Each network answer arrives in onNetworkCallComplete, which picks the next request by
 * the request's tag: system status, store folder check or create, device folder check or create,
 * paged remote listing, then one upload at a time. Progress and status text live in the shared
 * AppState singleton, whose isSyncing flag keeps passes from overlapping. FileUploadTask sends
 * each file in chunks on a background thread and, when it finishes, calls uploadNextFile to take
 * the next queued file.
 */
package com.ixroren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;

import com.ixroren.android.fileops.LoginManager;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class MediaSyncService implements LoginManager.LoginListener, HttpRequest.NetworkCallback
{
    /**
     * Absolute path of the external storage's DCIM/Camera folder, built once when the class loads.
     */
    public static final String cameraDir = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * A Timer is created with the object, but nothing is scheduled on it until scheduleSyncTimer
     * replaces it; a cancelled Timer cannot take new tasks, so each schedule needs a fresh one.
     */
    Timer syncTimer = new Timer();

    private LoginManager loginClient;
    /**
     * Holds the latest request only; each step of the chain overwrites it, so one request is in
     * flight at a time.
     */
    private HttpRequest httpRequest;
    /**
     * Count of remote entries fetched so far in this pass, sent as the listing's start index;
     * runSync resets it to 0.
     */
    private int remoteOffset;
    /**
     * Queue of absolute local paths. After the remote listing is compared it holds only the files
     * to upload, and uploads take entries from its front.
     */
    private Vector<String> localFiles;
    /**
     * Remote entries collected across all listing pages; each entry's "name" is compared with
     * local file names.
     */
    private FileMapList remoteFiles;
    /**
     * One-shot stop flag; shouldContinueSync clears it when it acts on it.
     */
    private boolean syncStopRequested;
    /**
     * Base folder on the server, taken from the status field mediasyncstorepath.
     */
    private String remoteStorePath;
    /**
     * remoteStorePath joined with the device name; the listing and all uploads target this folder.
     */
    private String deviceStorePath;
    /**
     * Server OS string from the status response; checkRemoteDeviceFolder reads it, so the status
     * must arrive first.
     */
    private String serverOs;
    /**
     * Separator used to join the device folder onto remoteStorePath, chosen from serverOs.
     */
    private String pathSeparator;

    static
    {
        hashString(cameraDir);
    }

    /**
     * The constructor clears the shared isSyncing flag, so a new service never starts out blocked
     * by a flag left by an earlier one.
     */
    public MediaSyncService()
    {
        AppState.getInstance().isSyncing = false;
    }

    /**
     * Asks for up to 5000 entries of deviceStorePath starting at remoteOffset;
     * onNetworkCallComplete calls this again until the whole listing has arrived.
     */
    private void requestFileList()
    {
        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String fileListUrl = accountInfo.getServer() + "/core/getfilelist";
        Timber.d(fileListUrl);
        httpRequest = new HttpRequest(fileListUrl, RequestMethod.POST, this);
        httpRequest.addParam("path", deviceStorePath);
        httpRequest.addParam("start", Integer.toString(remoteOffset));
        httpRequest.addParam("limit", "5000");

        httpRequest.tag = "MEDIA_SYNC_GET_FILE_LIST_TAG";
        httpRequest.execute();
    }

    /**
     * Checks in order: a pending stop request, media sync switched off, no sync target account,
     * and wi-fi-only mode while off wi-fi. The first failing check decides, since each later check
     * also needs continueSync to be true. A stop request sets no status text; the other three each
     * set a short and long message. It is called before a pass, after the scan, before each file
     * and before each chunk, so a settings change takes effect at the next of those points.
     */
    private boolean shouldContinueSync()
    {
      boolean continueSync = true;

        if (syncStopRequested)
        {
            // The flag is cleared as soon as it is used, so one request stops one check; the next
            // pass runs normally.
            syncStopRequested = false;
            Timber.d("SYNC Stop REQUESTED" );
            continueSync = false;
        }

        if (continueSync && !FileCloudUtils.isMediaSyncEnabled(AppState.getInstance().mainActivity))
        {
            Timber.d("SYNC is DISABLED");
            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_short);
            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_long);

            continueSync = false;
        }

        if (continueSync && FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity) == null)
        {
            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_short);
            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_long);
            continueSync = false;
        }

       // Read even when an earlier check has already failed; it only matters when the sync is
       // still allowed.
       boolean wifiOnly = FileCloudUtils.isMediaSyncWifiOnly(AppState.getInstance().mainActivity);
       if (continueSync && wifiOnly && !FileCloudUtils.isOnWifi(AppState.getInstance().mainActivity))
       {
            Timber.d("SYNC - Not in WIFI" );
           AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_short);
           AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_long);
           continueSync = false;
       }


        // Every refusal reschedules the timer, so sync tries again 30 seconds later and then every
        // 10 minutes. mediaSyncQueuedCount, mediaSyncCurrentFile and mediaSyncProgress carry progress here, so they are
        // zeroed for display.
        if (!continueSync)
        {
            scheduleSyncTimer();
            AppState.getInstance().mediaSyncQueuedCount = 0;
            AppState.getInstance().isSyncing = false;
            AppState.getInstance().mediaSyncCurrentFile = "";
            AppState.getInstance().mediaSyncProgress = 0;
        }

         return continueSync;
    }


    /**
     * Rebuilds the local file list. A camera folder saved in the app's private preferences
     * replaces the defaults; otherwise DCIM and Pictures/Screenshots are scanned, each only if it
     * exists.
     */
    private void collectLocalFiles()
    {
        localFiles = new Vector<String>();


        SharedPreferences preferences = AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        String cameraFolder = preferences.getString("MEDIA_SYNC_CAMERA_FOLDER", "");

        if (!FileUtils.isNullOrEmpty(cameraFolder)) //User specified a new camera location
        {
            File file = new File(cameraFolder);
            // Only the chosen folder is scanned here; DCIM and Screenshots are skipped when a
            // custom folder is set.
            scanDirectory(file);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);

            if (dir.exists())
                scanDirectory(dir);

            dir  = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).getPath() + "/Screenshots");

            if (dir.exists())
                scanDirectory(dir);
        }
    }


    /**
     * Collects the files directly in dir and the files one level down in each subfolder; deeper
     * levels are not read. For example, DCIM/Camera/a.jpg is taken but DCIM/Camera/x/b.jpg is not.
     * The .thumbnails entry directly under dir is skipped by comparing absolute paths.
     */
    private void scanDirectory(File dir)
    {
        File dotThumbnails = new File(dir, "/.thumbnails");
        File[] sdcardFileList = dir.listFiles();

            // listFiles gives null for a path that is not a readable directory, so this check
            // turns that case into an empty scan.
            if (dir.isDirectory() && sdcardFileList != null) {
                for (int i = 0; i < sdcardFileList.length; i++) {

                    if (sdcardFileList[i].getAbsolutePath().equals(dotThumbnails.getAbsolutePath()))
                        continue;

                    if (sdcardFileList[i].isDirectory()) {
                        File[] dirList = sdcardFileList[i].listFiles();

                        // A subfolder that cannot be listed gives null and is skipped, while the
                        // loop carries on with its siblings.
                        for (int j = 0; dirList != null && j < dirList.length; j++) {
                            if (dirList[j].isFile()) {
                                localFiles.add(dirList[j].getAbsolutePath());
                            }
                        }
                    } else if (sdcardFileList[i].isFile()) {

                        localFiles.add(sdcardFileList[i].getAbsolutePath());

                    }
                }
            }
    }

    /**
     * Lowercases with the default locale, then returns String.hashCode as decimal text, so
     * "IMG.JPG" and "img.jpg" give the same value. The result can be negative, and distinct
     * strings can share a value.
     */
    public static String hashString(String str)
    {
        int hash = str.toLowerCase().hashCode();
        return String.valueOf(hash);
    }

    /**
     * Replaces any old timer with a new one whose task calls runSync after 30 seconds and then
     * every 10 minutes. java.util.Timer with a period runs at fixed delay, on the timer's own
     * thread.
     */
    private void scheduleSyncTimer()
    {
        if (syncTimer != null)
            cancelSyncTimer();

        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                MediaSyncService.this.runSync();
            }
        }, 30000, 10 * 60 * 1000);

    }

    /**
     * Nulling the field after cancel makes a second call do nothing and tells scheduleSyncTimer
     * there is nothing left to cancel.
     */
    private void cancelSyncTimer()
    {
        if (syncTimer != null)
        {
            syncTimer.cancel();
            syncTimer = null;
        }

    }

    /**
     * Login success goes on to the system status request. Failure ends the pass the same way the
     * other refusals do, and shows the authentication status.
     */
    @Override
    public void onLoginResult(boolean success, LoginManager client, boolean credentialsCleared)
    {
        if (success)
        {

           Timber.d("Login succeeded");
           fetchSystemStatus();

        }
        else
        {
            Timber.d("Login failed.");
            scheduleSyncTimer();
            AppState.getInstance().mediaSyncQueuedCount = 0;
            AppState.getInstance().isSyncing = false;
            AppState.getInstance().mediaSyncCurrentFile = "";
            AppState.getInstance().mediaSyncProgress = 0;
            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_auth_short);
            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_auth_long);
        }
    }

    /**
     * Asks the server whether remoteStorePath exists; the answer arrives under
     * DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG.
     */
    void checkRemoteStoreFolder()
    {
        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String fileExistsURL = accountInfo.getServer() + "/app/explorer/fileexists";
        Timber.d(fileExistsURL);

        httpRequest = new HttpRequest(fileExistsURL, RequestMethod.POST, this);
        httpRequest.addParam("file", remoteStorePath);

        httpRequest.tag = "DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG";
        httpRequest.execute();
    }


    /**
     * Builds deviceStorePath and asks whether it exists. With the store path "/media" and a device
     * name "Android-Brand-Model" this gives "/media/Android-Brand-Model", or
     * "C:\sync\Android-Brand-Model" style when serverOs is TONIDO_WIN32.
     */
    void checkRemoteDeviceFolder()
    {


        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String fileExistsURL = accountInfo.getServer() + "/app/explorer/fileexists";

       String deviceName =  getDeviceName();

        pathSeparator = "/";
        // serverOs has to be set by the status response before this point; the comparison ignores
        // case.
        if (serverOs.equalsIgnoreCase("TONIDO_WIN32"))
         pathSeparator = "\\";

        deviceStorePath =  remoteStorePath + pathSeparator  + deviceName;
        Timber.d("Store Path check =  " +  deviceStorePath);


        httpRequest = new HttpRequest(fileExistsURL, RequestMethod.POST, this);
        httpRequest.addParam("file", deviceStorePath);


        httpRequest.tag = "DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG";
        httpRequest.execute();

    }


    /**
     * Creates the device folder inside remoteStorePath. getDeviceName is called again here, so the
     * created name matches the one checked only if it gives the same value on both calls.
     */
    void createDeviceFolder()
    {
        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String createFolderURL = accountInfo.getServer() + "/app/explorer/createfolder";

        Timber.d(createFolderURL);

        httpRequest = new HttpRequest(createFolderURL, RequestMethod.POST, this);



        // create a device path


        httpRequest.addParam("path", Uri.encode(remoteStorePath));
        httpRequest.addParam("name", Uri.encode(getDeviceName()));

        httpRequest.tag = "CREATE_DEVICE_STORE_FOLDER_TAG";
        httpRequest.execute();

    }


    /**
     * Splits remoteStorePath with java.io.File on the device's separator. For example,
     * "/data/mediasync" sends path "/data" and name "mediasync", both URL-encoded.
     */
    void createRemoteStoreFolder()
    {
        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String createFolderURL = accountInfo.getServer() + "/app/explorer/createfolder";

        Timber.d(createFolderURL);

        httpRequest = new HttpRequest(createFolderURL, RequestMethod.POST, this);


        File file = new File(remoteStorePath);
        String name = file.getName();
        String path = file.getParent();

        httpRequest.addParam("path", Uri.encode(path));
        httpRequest.addParam("name", Uri.encode(name));

        httpRequest.tag = "CREATE_MEDIASYNC_STORE_FOLDER_TAG";
        httpRequest.execute();

    }

    /**
     * Starts one pass. The isSyncing guard skips a timer tick or a manual call that comes while a
     * pass is running. Settings are checked again after the scan because the scan can take a
     * while. remoteOffset and remoteFiles are reset before login so that listing pages from an
     * earlier pass do not mix in.
     */
    public void runSync()
    {

        if (AppState.getInstance().isSyncing)
        {
            Timber.d("Sync already in progress. Skip");
            return;
        }

        AppState.getInstance().isSyncing = true;

        if (!shouldContinueSync())
        {
            AppState.getInstance().isSyncing = false;
            return;
        }

        collectLocalFiles();


        // With nothing to upload the pass ends here without going to the server; the timer, if
        // already set, keeps running.
        if (localFiles.size() == 0)
        {
            Timber.d("No local media found! Nothing to sync");
            AppState.getInstance().isSyncing = false;
            return;
        }

        if (!shouldContinueSync())
        {
            AppState.getInstance().isSyncing = false;
            return;
        }

        AnalyticsLogger.logEvent("do_media_sync");

        remoteOffset = 0;
        remoteFiles = new FileMapList();

        loginToServer();
    }



    /**
     * Acts as the state machine of a pass: the tag of the finished request picks the next step.
     * Each branch either starts the next request or ends the pass by clearing isSyncing, usually
     * with a reschedule and a status message.
     */
    @Override
    public void onNetworkCallComplete(boolean success, HttpRequest request)
    {

        if (success)
        {
            String tag = request.tag;


            if(tag.equalsIgnoreCase("MEDIA_SYNC_GET_FILE_LIST_TAG"))
            {
                ResponseParser parser = new ResponseParser();

                try
                {
                    parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "entry");
                    HashMap<String, String> meta = parser.meta;

                    if (meta != null)
                    {
                        // total is the server's count for the whole folder, not for this page; a
                        // missing value throws and is caught below.
                        int total = Integer.parseInt(meta.get("total"));

                        if (total > 0)
                        {
                            remoteFiles.addAll(parser.items);
                            remoteOffset += parser.items.size();

                            Timber.d("Start = " + remoteOffset + " Total = "  + total);

                            // Pages are fetched until remoteOffset reaches total. For example,
                            // total 12000 is read in pages of 5000, 5000 and 2000, giving offsets
                            // 5000, 10000 and 12000, and the third page moves on to the
                            // comparison.
                            if (total > remoteOffset)
                                requestFileList();
                            else //Check for existence of all files
                            {
                                // A local file is skipped when any remote entry has the same file
                                // name, ignoring case and folder. So /DCIM/Camera/IMG_1.jpg
                                // matches a remote "img_1.JPG". The check loops over every local
                                // file times every remote entry.
                                Vector<String> filesToUpload = new Vector<String>();

                                for (int i=0; i < localFiles.size(); i++)
                                {
                                    String filePath = localFiles.get(i);
                                    int  lastSlash = filePath.lastIndexOf("/");
                                    String fileName = filePath.substring(lastSlash + 1);

                                    boolean fileFound = false;

                                    for (int j = 0; j < remoteFiles.size(); j++)
                                    {
                                        String remoteName = remoteFiles.get(j).get("name");

                                        if (remoteName.equalsIgnoreCase(fileName))
                                        {
                                            fileFound = true;
                                            break;
                                        }
                                    }

                                    if (!fileFound)
                                    {
                                        filesToUpload.add(filePath);
                                    }
                                }

                                localFiles = filesToUpload;
                                uploadNextFile();

                            }
                        }
                        else
                        {
                            // An empty remote folder means the whole unfiltered local list is
                            // queued for upload.
                            Timber.d("REMOTE SIDE IS EMPTY. UPLOADING ALL LOCAL FILES");
                            uploadNextFile();
                        }
                    }
                    else
                    {
                        Timber.d("Meta record not found!");
                        AppState.getInstance().isSyncing = false;
                    }
                }
                catch (Exception e)
                {
                    Timber.d(": onNetworkCallComplete: Tag= " + tag + ": Exception " + e.toString());
                }

                AppState.getInstance().isSyncing = false;
            }

            else if(tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG"))
            {
                ResponseParser parser = new ResponseParser();

                try
                {
                    parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "status");
                    // Only the first status record is read; an empty items list throws and falls
                    // to the catch.
                    HashMap<String, String> status = parser.items.get(0);
                    serverOs = status.get("OS");

                    String mediaSync = status.get("mediasync");

                    if (mediaSync != null)
                    {
                        // A mediasync value of 0 or less means the server has media sync off; the
                        // else branch ends the pass with that status.
                        if (Integer.parseInt(mediaSync) > 0)
                        {
                            String storePath =  status.get("mediasyncstorepath");

                            if (storePath.length() > 0)
                            {
                                Timber.d(storePath);
                                remoteStorePath = storePath;
                                // mediaSyncStorePath carries the remote store path for display during this
                                // pass.
                                AppState.getInstance().mediaSyncStorePath = storePath;
                                checkRemoteStoreFolder();
                                // The return skips the isSyncing reset at the end of this branch,
                                // because the pass goes on with the folder requests.
                                return;
                            }
                        }
                        else //Media Sync not running
                        {
                            scheduleSyncTimer();
                            AppState.getInstance().mediaSyncQueuedCount = 0;
                            AppState.getInstance().isSyncing = false;
                            AppState.getInstance().mediaSyncCurrentFile = "";
                            AppState.getInstance().mediaSyncProgress = 0;
                            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);
                        }
                    }
                    else //Field does not exist
                    {
                        scheduleSyncTimer();
                        AppState.getInstance().mediaSyncQueuedCount = 0;
                        AppState.getInstance().isSyncing = false;
                        AppState.getInstance().mediaSyncCurrentFile = "";
                        AppState.getInstance().mediaSyncProgress = 0;
                        AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                        AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);
                    }

                }
                catch (Exception e)
                {
                    Timber.d(": onNetworkCallComplete: Tag= " + tag + ": Exception " + e.toString());
                }

                AppState.getInstance().isSyncing = false;
            }
            else if(tag.equalsIgnoreCase("DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG"))
            {
                if(FileCloudUtils.isResponseSuccess(request))
                {
                    String respMessage = FileCloudUtils.getResponseMessage(request);

                    // The fileexists answer message "1" means the path exists; any other message
                    // is treated as missing.
                    if (respMessage.equalsIgnoreCase("1"))
                    {
                        Timber.d("Media sync base folder " + remoteStorePath + " EXISTS");
                        checkRemoteDeviceFolder();
                    }
                    else
                    {
                        Timber.d("Media sync base folder " + remoteStorePath + " does NOT EXIST");
                        // Once the store folder is created, its success branch goes on to
                        // checkRemoteDeviceFolder, so both paths come together there.
                        createRemoteStoreFolder();
                    }
                }
            }

            else if(tag.equalsIgnoreCase("DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG"))
            {
                if(FileCloudUtils.isResponseSuccess(request))
                {
                    String respMessage = FileCloudUtils.getResponseMessage(request);

                    if (respMessage.equalsIgnoreCase("1"))
                    {
                        // The device folder exists, so its listing decides which files are already
                        // on the server.
                        requestFileList();

                    }
                    else
                    {
                        // A new device folder has nothing in it, so after it is created the upload
                        // starts without a listing.
                        createDeviceFolder();
                    }
                }
                else
                {
                    Timber.d("ERROR: Failed creating store folder " + deviceStorePath);
                    Timber.d(request.responseBody.toString());
                    scheduleSyncTimer();
                    AppState.getInstance().mediaSyncQueuedCount = 0;
                    AppState.getInstance().isSyncing = false;
                    AppState.getInstance().mediaSyncCurrentFile = "";
                    AppState.getInstance().mediaSyncProgress = 0;
                    AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                    AppState.getInstance().mediaSyncStatusLong = deviceStorePath + " : " + AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);
                }
            }
            else if(tag.equalsIgnoreCase("DOES_FILE_EXIST_TAG"))
            {
                if(FileCloudUtils.isResponseSuccess(request))
                {
                    // This branch pairs the answer with the head of the queue. "1" drops that file
                    // and moves on; any other answer uploads it.
                    if (localFiles.size() > 0)
                    {
                        String filePath = localFiles.remove(0);

                        String respMessage = FileCloudUtils.getResponseMessage(request);

                        if (respMessage.equalsIgnoreCase("1"))
                        {
                            uploadNextFile();
                        }
                        else
                        {
                            FileUploadTask uploadTask = new FileUploadTask();
                            uploadTask.execute(filePath);
                        }
                    }
                }
            }
            else if(tag.equalsIgnoreCase("CREATE_MEDIASYNC_STORE_FOLDER_TAG"))
            {
              if(FileCloudUtils.isResponseSuccess(request))
                {
                   // The store folder now exists, so the chain goes on to the device folder check.
                   checkRemoteDeviceFolder();
                }
                else
              {
                Timber.d("ERROR: Failed creating base store folder " + remoteStorePath);
                Timber.d(request.responseBody.toString());
                scheduleSyncTimer();
                AppState.getInstance().mediaSyncQueuedCount = 0;
                AppState.getInstance().isSyncing = false;
                AppState.getInstance().mediaSyncCurrentFile = "";
                AppState.getInstance().mediaSyncProgress = 0;
                  AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                  AppState.getInstance().mediaSyncStatusLong = remoteStorePath + " : " + AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);
              }
            }


            else if(tag.equalsIgnoreCase("CREATE_DEVICE_STORE_FOLDER_TAG"))
            {
                if(FileCloudUtils.isResponseSuccess(request))
                {
                    // Uploads start straight away with the full local list, because a new folder
                    // cannot hold any of the files yet.
                    uploadNextFile();
                }
                else
                {
                    Timber.d(request.responseBody.toString());
                    Timber.d("ERROR: Failed creating device store path " + getDeviceName());
                    scheduleSyncTimer();
                    AppState.getInstance().mediaSyncQueuedCount = 0;
                    AppState.getInstance().isSyncing = false;
                    AppState.getInstance().mediaSyncCurrentFile = "";
                    AppState.getInstance().mediaSyncProgress = 0;
                    AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                    AppState.getInstance().mediaSyncStatusLong = getDeviceName() + " : " + AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);

                }
            }

        }
        else
        {
            // No answer ends the pass, so the timer's next run is not taken for a pass in progress.
            scheduleSyncTimer();
            AppState.getInstance().isSyncing = false;
        }
    }

    /**
     * Uses the device owner's profile display name plus the model, for example "Owner - Pixel 7".
     * With no name, or when the profile query fails, it falls back to "Android-BRAND-MODEL". An
     * empty cursor or a missing contacts permission throws, and the catch picks the fallback.
     */
    String getDeviceName()
    {
        String mfg = Build.BRAND;
        String model = Build.MODEL;
        String deviceName = "Android-" +  mfg + "-" + model;

        try
        {
            String [] projection = new String [] {
                    ContactsContract.Profile._ID,
                    ContactsContract.Profile.DISPLAY_NAME_PRIMARY,
            };

            Cursor cur = AppState.getInstance().mainActivity.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
            cur.moveToFirst();

            String name = cur.getString(1);

            if (name == null || name.isEmpty())
                name = "Android-" + mfg + "-" + model;
            else
                name += " - " + model;

            deviceName = name;

        }
        catch (Exception e)
        {
           Timber.d("Exception: " + e.toString() + " Unable to get owner info. Using brand and model");
            deviceName = "Android-" +  Build.BRAND + "-" + Build.MODEL;
        }

        return deviceName;
    }

    /**
     * Asks for the server status with GET; the reply gives the OS, whether media sync is on, and
     * the store path.
     */
    void fetchSystemStatus()
    {
        String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
        AccountInfo accountInfo = new AccountInfo(syncAccount);

        String url = accountInfo.getServer() + "/core/getsystemstatus";
        Timber.d(url);
        httpRequest = new HttpRequest(url, RequestMethod.GET, this);

        httpRequest.tag = "GET_SYSTEM_STATUS_TAG";
        httpRequest.execute();
    }

    public boolean isSyncing()
    {
        return AppState.getInstance().isSyncing;
    }

    /**
     * The listener is set before login is called, so the result reaches onLoginResult in this
     * object.
     */
    void loginToServer()
    {
        Timber.d("Media sync: Logging into : " + FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        loginClient = new LoginManager(AppState.getInstance().mainActivity);
        loginClient.listener = this;
        AccountInfo accountInfo = new AccountInfo(FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity));
        loginClient.login(accountInfo.toMap());
    }


    /**
     * Takes the next queued file and starts an upload task. The timer is cancelled first so a tick
     * cannot start a new pass while uploads chain. When the queue is empty or a check refuses, the
     * pass ends and the timer is set again. Each FileUploadTask calls back here from
     * onPostExecute, so files upload one after another and never in parallel.
     */
    void uploadNextFile()
    {
        cancelSyncTimer();
        Timber.d("Remaining files to process  =  " + localFiles.size());
        // mediaSyncQueuedCount carries the count of files still queued; mediaSyncCurrentFile shows "--" between files
        // and the file name during its upload.
        AppState.getInstance().mediaSyncQueuedCount = localFiles.size();
        AppState.getInstance().mediaSyncCurrentFile = "--";

        if (!localFiles.isEmpty())
        {
            if (shouldContinueSync())
            {
                AppState.getInstance().mediaSyncStatusShort = null;
                AppState.getInstance().mediaSyncStatusLong = null;
                String filePath = localFiles.remove(0);
                AppState.getInstance().isSyncing = true;

                FileUploadTask uploadTask = new FileUploadTask();
                uploadTask.execute(filePath);
            }
            else
            {
                AppState.getInstance().isSyncing = false;
                scheduleSyncTimer();
            }

        }
        else
        {
            AppState.getInstance().isSyncing = false;
            scheduleSyncTimer();
        }

    }

    /**
     * The flag is used by the shouldContinueSync call right after it, which reschedules the timer
     * and zeroes the shown progress at once.
     */
    public void requestSyncStop()
    {
        syncStopRequested = true;
        shouldContinueSync();
    }

    /**
     * Runs one file's upload on an AsyncTask background thread; currentFilePath carries the path
     * into onPostExecute for the log.
     */
    private class FileUploadTask extends AsyncTask<String, Void, Void>
    {

        String currentFilePath;

         /**
          * Sends one chunk as a multipart POST with one part named androidupload. Offset and
          * complete go in the query string, and the file name is written as UTF-8 bytes. It
          * returns true only for HTTP 200 with the reason phrase "OK" or "Upload Succeeded",
          * ignoring case. Any exception is logged and gives false. A failing settings check gives
          * false before anything is sent, so a stop or a loss of wi-fi aborts in the middle of a
          * file.
          */
         private boolean uploadChunk(String fileName, String destinationPath, String complete, long offset, byte  buffer [], int size)
         {

             HttpURLConnection urlConnection = null;

             boolean success = false;

             if (!shouldContinueSync())
                 return success;

             Timber.d("Sending chunk for file " + fileName + " Offset =" + offset + " Size = " + size + " complete=" + complete);

             String syncAccount = FileCloudUtils.getMediaSyncTarget(AppState.getInstance().mainActivity);
             AccountInfo accountInfo = new AccountInfo(syncAccount);

             String urlText = accountInfo.getServer() + "/upload?appname=explorer&path=" + Uri.encode(destinationPath) + "&expandzip=0&offset="
                     + offset + "&complete=" + complete ;

            StringBuffer closingBoundary = new StringBuffer("\r\n");


             DataOutputStream outputStream;

             String boundary = "SYNC_ANDROID_BOUNDARY_12";
             String twoHyphens = "--";
             String attachmentName = "androidupload";



             try {
                 // The body ends with CRLF, then "--", the boundary and "--", then CRLF. This is
                 // the closing delimiter of multipart/form-data.
                 closingBoundary.append(twoHyphens + boundary + twoHyphens + "\r\n");

                 URL url = new URL(urlText);
                 // Both branches store the connection in the same HttpURLConnection variable; the
                 // https case is only a cast to the subclass.
                 if (url.getProtocol().toLowerCase().equals("https"))
                 {
                     urlConnection = (HttpsURLConnection) url.openConnection();
                 }
                 else
                 {
                     urlConnection = (HttpURLConnection) url.openConnection();
                 }

                 // Connect timeout is 60 seconds and read timeout 120 seconds, so a stalled chunk
                 // fails rather than blocking the task forever.
                 urlConnection.setConnectTimeout(60000);
                 urlConnection.setReadTimeout(120000);
                 urlConnection.setDoOutput(true);
                 urlConnection.setDoInput(true);
                 urlConnection.setUseCaches(false);
                 urlConnection.setRequestMethod("POST");
                 urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                 outputStream = new DataOutputStream(urlConnection.getOutputStream());
                 outputStream.writeBytes(twoHyphens + boundary );
                 outputStream.writeBytes("\r\n");
                 outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"");
                 outputStream.write(fileName.getBytes("UTF-8"));
                 outputStream.writeBytes("\"");
                 outputStream.writeBytes("\r\n");
                 outputStream.writeBytes("\r\n");


                 try {
                     outputStream.write(buffer, 0, size);
                 }
                 catch  (IOException e)
                 {
                     e.printStackTrace();
                     return false;
                 }

                 outputStream.writeBytes(closingBoundary.toString());
                 outputStream.flush();
                 outputStream.close();

                 int responseCode = urlConnection.getResponseCode();

                 if(responseCode == 200)
                 {
                     // getResponseMessage is the HTTP status line's reason phrase, not the
                     // response body.
                     String resp = urlConnection.getResponseMessage();

                     if (resp.isEmpty())
                     {
                         Timber.d("Error uploading " + fileName);
                         success = false;
                     }
                     else if (resp.equalsIgnoreCase("OK")||resp.equalsIgnoreCase("Upload Succeeded"))
                     {
                         success = true;
                     }
                     else
                     {
                         Timber.d("UPLOAD FAILED");
                     }
                 }
                 else
                 {
                     success = false;
                 }

             }
             catch (Exception ex)
             {
                 Timber.d(" EXCEPTION Uploading File : " + ex.toString());
                 ex.printStackTrace();
             }
             finally {

                 // The connection is released on every path, including the early return after a
                 // write failure.
                 if(urlConnection != null)
                     urlConnection.disconnect();
             }


            return success;
         }

        /**
         * Streams the file in 512 KiB chunks; the offset of each chunk is the running total before
         * it. For 1,200,000 bytes the chunks are 524288 at 0, 524288 at 524288, and 151424 at
         * 1048576, and the last one has complete=1. A zero-length file reads -1 at once, so no
         * chunk is sent. complete is set only when the running total equals the length read at the
         * start.
         */
        private void uploadFile(String path)
        {

            File sourceFile = new File(path);
            AppState.getInstance().isSyncing = true;
            AppState.getInstance().mediaSyncCurrentFile = sourceFile.getName();
            String destinationPath = deviceStorePath;

            Timber.d("MediaSync : " + path + "  ---> " + destinationPath);

            long totalRead = 0;
            long fileSize = sourceFile.length();
            String complete = "0";

            FileInputStream ins = null;

            try {
                ins =  new FileInputStream(sourceFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // A file that cannot be opened is skipped silently; onPostExecute still moves on to
            // the next file.
            if (ins == null)
                return;

            try {
                 // Transfer 512K at a time

                int  cacheLength = 512 * 1024;

                byte buf[] = new byte[cacheLength];
                for (int n; (n = ins.read(buf)) != -1;)
                {
                    totalRead  += n;

                    if (totalRead == fileSize)
                        complete = "1";


                   boolean success =  uploadChunk(sourceFile.getName(), destinationPath, complete, totalRead - n, buf, n);

                    // A failed chunk abandons the rest of this file, with no retry.
                    if (!success)
                    {
                        Timber.d("Failed streaming file!");
                        break;
                    }

                    // mediaSyncProgress carries the percent done. Long arithmetic keeps totalRead * 100
                    // from overflowing; e.g. 524 288 of 1 200 000 gives 43.
                    AppState.getInstance().mediaSyncProgress = (totalRead * 100) / fileSize ;


                }
            } catch (IOException e) {
                e.printStackTrace();
            }


                try {
                    ins.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

        }


        /**
         * Saves the start time under MEDIA_SYNC_LAST_UPLOAD before uploading. commit writes
         * synchronously, which is fine here because this runs off the main thread. The date format
         * uses the default locale.
         */
        @Override
        protected Void doInBackground(String... params)
        {

            currentFilePath  = params[0];
            String timestamp  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
            AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE).edit().putString("MEDIA_SYNC_LAST_UPLOAD", timestamp).commit();
            uploadFile(currentFilePath);
            return null;
        }

        /**
         * Runs on the main thread after doInBackground and continues the chain whatever the
         * upload's outcome.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            Timber.d("File " + currentFilePath + " uploaded succesfully");
            uploadNextFile();
        }

    }
}
