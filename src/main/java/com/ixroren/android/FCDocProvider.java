/*
 * Exposes the app's main cloud account to the system document picker as a documents root, and
 * caches file contents under the app's cache directory. Listing a folder is asynchronous:
 * queryChildDocuments returns an empty loading cursor and starts a chain of requests. That chain
 * is login if needed, then remote-client commands, then the folder listing, and each reply arrives
 * in onNetworkCallComplete, which dispatches on the request tag. The chain ends by notifying the
 * listing URI, so the requery serves the stored entries. Errors reach that requery through
 * one-shot flags that become an info message. Opening a document downloads a fresh copy into the
 * cache, and closing a descriptor opened for writing uploads it back in 1 MiB chunks from a
 * background task.
 */
package com.ixroren.android;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;
import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

/**
 * All Storage Access Framework callbacks and network callbacks share the instance fields below.
 * The account, path, entries and flags therefore describe whichever root and folder were queried
 * last.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FCDocProvider extends DocumentsProvider implements HttpRequest.NetworkCallback {
    /**
     * Default root columns, used by queryRoots when the caller passes a null projection.
     */
    private static final String[] rootProjection =
            new String[]{
                    Root.COLUMN_ROOT_ID,
                    Root.COLUMN_MIME_TYPES,
                    Root.COLUMN_FLAGS,
                    Root.COLUMN_ICON,
                    Root.COLUMN_TITLE,
                    Root.COLUMN_SUMMARY,
                    Root.COLUMN_DOCUMENT_ID,
                    Root.COLUMN_AVAILABLE_BYTES
            };

    /**
     * Default document columns for a null projection. MatrixCursor.RowBuilder.add(column, value)
     * ignores columns that are not in the projection, so the icon and summary values added later
     * are dropped unless the caller asked for them.
     */
    private static final String[] documentProjection =
            new String[]{
                    Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_MIME_TYPE,
                    Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED,
                    Document.COLUMN_FLAGS,
                    Document.COLUMN_SIZE
            };

    /**
     * Set only by queryDocument from a root document id. Login, listing, download and upload all
     * read it, so a root must have been queried before any of them run.
     */
    AccountInfo account;

    /**
     * Lets a listing that fails authentication trigger exactly one fresh login.
     * onLoginFinished(true) clears it again.
     */
    boolean reloginTried = false;

    ContentResolver resolver;
    /**
     * Holds the entries of the last successful listing. It is set to null as soon as a listing
     * reply arrives and replaced only when that reply parses.
     */
    FileMapList fileEntries = null; // this is the persistent file list
    PropertyMap listMetadata = null;     // metadata for the above file list

    /**
     * Switches queryChildDocuments between two modes. When true, the query starts a fetch. When
     * false, it serves fileEntries and sets this back to true, so each fetch is followed by
     * exactly one serving query.
     */
    boolean fetchPending = true;
    /**
     * Document id of the last root queried. It is used to detect a switch to another root, which
     * resets currentPath.
     */
    String lastRootId = "";

    /**
     * Set by onLoginFinished. When it is true, queryChildDocuments skips login and goes straight
     * to the remote-client command check. A blocking command clears it.
     */
    boolean loggedIn = false;
    /**
     * Child-documents URI of the folder being fetched. Every callback that ends the request chain
     * notifies it so the picker queries again.
     */
    Uri notifyUri;

    /**
     * Parsed "rmc_command" items from the last command fetch, scanned by applyRmcCommands.
     */
    FileMapList rmcCommands;
    /**
     * Derived from the device's ANDROID_ID during login. fetchRmcCommands needs it, so it must be
     * set by a login before any command fetch.
     */
    UUID clientId;
    /**
     * Kept as a field so openDocument can disconnect the connection of an earlier download.
     */
    HttpURLConnection downloadConnection = null;
    boolean accessBlocked = false;
    boolean twoFactorRequired = false;
    boolean loginFailed = false;

    // Server path currently being listed
    String currentPath;

    // Request currently in flight
    HttpRequest activeRequest;

    @Override
    public boolean onCreate() {
        // Nothing is set up here. The account, resolver and notify URI are filled in lazily by the
        // query methods.
        Timber.d("onCreate");
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        //Create a cursor with either the requested fields, or the default projection
        //if "projection" is null.
        Timber.d("queryRoots :" + Arrays.toString(projection));
        // Each loaded account gets one row. When the pin lock blocks access, no rows are added,
        // which leaves the picker with no roots from this provider.
        MatrixCursor.RowBuilder row;
        // An ExtrasCursor is used because the lock message must travel in the cursor extras.
        final ExtrasCursor result = new ExtrasCursor(rootProjectionOrDefault(projection));
        // If the pin lock flag is set, do not return any accounts

        SharedPreferences sharedPrefs = getContext().getSharedPreferences("WEfewetg", Context.MODE_PRIVATE);
        // The lock state is read from the app's private preferences on every query, so a change to
        // the lock is seen the next time the picker asks for roots.
        PreferenceStore prefs = new PreferenceStore(getContext(), sharedPrefs);

        // If the key is absent, integration counts as allowed and the app counts as unlocked, so
        // roots are shown.
        boolean pinIntegrationFlag = prefs.getBoolean("INTEGRATION_ALLOWED", true);
        boolean locked = prefs.getBoolean("IS_LOCKED", false);
        Timber.d("Locked = " + locked + " Integration = " + pinIntegrationFlag);

        // Roots are hidden only when the app is locked and integration is also disallowed. Being
        // locked with integration allowed still lists the accounts.
        if (locked && pinIntegrationFlag == false) {
            Timber.d("Application is pinlocked : Disallowing document provider access");
            result.extras.putString(DocumentsContract.EXTRA_INFO, "Pin lock enabled. Cannot access files!");
            return result;
        }

        // Load the accounts and populate the cursor

        FileMapList accounts = loadAccounts();

        // loadAccounts yields at most one account, so this adds zero or one root.
        for (int i = 0; i < accounts.size(); i++) {
            // AccountInfo is rebuilt from the stored map so that it can be serialized as the id.
            AccountInfo accountInfo = new AccountInfo(accounts.get(i));
            row = result.newRow();
            // The root id and the root document id are both the serialized account. queryDocument
            // later recognizes this id by its marker text and rebuilds the account from it.
            row.add(Root.COLUMN_ROOT_ID, accountInfo.serialize());
            row.add(Root.COLUMN_SUMMARY, accountInfo.getServer());
            row.add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name) + " (" + accountInfo.getAccount() + ")");
            // Declaring create support lets the picker offer saving new files into this root,
            // which lands in createDocument.
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
            row.add(Root.COLUMN_DOCUMENT_ID, accountInfo.serialize());
            row.add(Root.COLUMN_MIME_TYPES, "*/*");
            row.add(Root.COLUMN_ICON, R.mipmap.app_icon);
        }
        return result;
    }


    // Returns the metadata row for a single document: an account root, a cached file or a listed entry
    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // Create a cursor with either the requested fields, or the default projection if "projection" is null.
        final MatrixCursor result = new ExtrasCursor(documentProjectionOrDefault(projection));

        // The id of an account root carries the serialized account
        if (documentId.contains("TONIDO_CLOUD")) {
            // Switching to a different root clears currentPath, so the next listing does not reuse
            // a folder path from the other account. Querying the same root again keeps the path.
            if (!documentId.equalsIgnoreCase(lastRootId))
                resetPath();
            lastRootId = documentId;

            // This is the only place account is assigned. Every later network call uses the
            // account from the most recently queried root.
            account = new AccountInfo(documentId);

            // The root document is always a directory named after the account.
            final MatrixCursor.RowBuilder row = result.newRow();
            // These columns NEED to be included in the projection.

            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_DISPLAY_NAME, account.getAccount());
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_ICON, R.drawable.ic_folder);
        } else {
            // Maps the server path id to a location under the cache directory. An id that resolves
            // outside it throws IllegalArgumentException from cachePath.
            String cachedPath = cachePath(documentId);
            File file = new File(cachedPath);
            // If nothing is cached yet, the metadata comes from the last listing, matched
            // case-insensitively on its "path". With no listing, or no match, the cursor is
            // returned empty.
            if (!file.exists()) {
                if (fileEntries != null) {
                    for (int i = 0; i < fileEntries.size(); i++) {
                        PropertyMap entry = fileEntries.get(i);
                        if (entry.get("path").equalsIgnoreCase(documentId)) {
                            addDocumentRow(result.newRow(), entry);
                            return result;
                        }
                    }
                    return result;
                }
                return result;
            }
            // A cached copy takes precedence over the listing: its name, size and modification
            // time come from the local file.
            final MatrixCursor.RowBuilder row = result.newRow();

            // These columns NEED to be included in the projection.
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_DISPLAY_NAME, Uri.fromFile(file).getLastPathSegment());
            row.add(Document.COLUMN_SUMMARY, documentId);

            String mimeType = null;
            // The text after the last dot becomes the extension, so "/docs/report.pdf" gives
            // "pdf". A path with no dot yields the whole path, which usually maps to no MIME type.
            String ext = cachedPath.substring(cachedPath.lastIndexOf(".") + 1);
            if (ext != null)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // An unknown type, whether null or the literal text "null", falls back to
            // application/octet-stream so the row always carries a MIME type.
            if(mimeType != null && !mimeType.equalsIgnoreCase("null"))
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
            else
                row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");

            row.add(Document.COLUMN_ICON, R.drawable.ic_file);
            // Size and date are those of the local cached copy, which may differ from the server
            // copy after a local write.
            row.add(Document.COLUMN_SIZE, file.length());
            row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
            // Cached files are marked writable. Writes reach the server through the close listener
            // set up in openDocument.
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(final String parentDocumentId,
                                      String[] projection,
                                      String sortOrder) {
        // Every path through this method returns this cursor. Only the serving mode fills it with
        // rows.
        final ExtrasCursor result = new ExtrasCursor(documentProjectionOrDefault(projection));
        //create a cursor with either the requested fields, or the default projection if "projection" is null.
        if (accessBlocked) {
            accessBlocked = false;
            result.extras.putString(DocumentsContract.EXTRA_INFO, "Your cloud administrator has disallowed file access. Cannot proceed.");
            return result;
        }

        if (twoFactorRequired) {
            twoFactorRequired = false;
            result.extras.putString(DocumentsContract.EXTRA_INFO, "Please perform two factor authentication for this device using the cloud app before accessing.");
            return result;
        }

        if (loginFailed) {
            loginFailed = false;
            result.extras.putString(DocumentsContract.EXTRA_INFO, "Could not connect to cloud server or  authenticate using the stored password.");
            return result;
        }

        // In fetch mode the cursor is returned empty with EXTRA_LOADING set. The picker then shows
        // a spinner until notifyUri is notified.
        if(fetchPending) {
            // The authority is the package name followed by ".documents". It must match the
            // provider's declared authority, or the notification never reaches the picker.
            notifyUri = DocumentsContract.buildChildDocumentsUri(getContext().getPackageName() + ".documents", parentDocumentId);
            resolver = getContext().getContentResolver();
            // Registering the notification URI on the cursor is what makes the later notifyChange
            // calls cause a requery.
            result.setNotificationUri(resolver, notifyUri);
            result.getExtras().putBoolean(DocumentsContract.EXTRA_LOADING, true);
            // A root id lists the server's top level, shown by an empty path. Any other id is
            // itself the server path to list.
            if (parentDocumentId.contains("TONIDO_CLOUD"))
                currentPath = "";
            else
                currentPath = parentDocumentId;
            // A login is attempted only after a failure or on the first use. Otherwise the chain
            // starts at the remote-client command check, which must still pass before listing.
            if (!loggedIn)
                login();
            else {
                fetchRmcCommands();
            }
        }
        else {
            // fileEntries may be null here when the fetch failed. The cursor is then returned
            // empty.
            if(fileEntries != null) {
                for (int i = 0; i < fileEntries.size(); i++) {
                    final PropertyMap entry = fileEntries.get(i);
                    final MatrixCursor.RowBuilder row = result.newRow();
                    addDocumentRow(row, entry);
                }
            }
            // set fetch pending to true, so that next attempt will force document provider to attempt a fetch
            fetchPending = true;
        }
        //return the cursor
        return result;
    }

    // build a row according to the specifications of DocumentsProvider.
    private void addDocumentRow(MatrixCursor.RowBuilder row, PropertyMap entry) {
        // The server path serves as document id, display summary and match key, so queryDocument,
        // openDocument and createDocument can all derive cache paths and server paths from the id
        // alone.
        row.add(Document.COLUMN_DOCUMENT_ID, entry.get("path"));
        row.add(Document.COLUMN_DISPLAY_NAME, entry.get("name"));
        row.add(Document.COLUMN_SUMMARY, entry.get("path"));
        // Only the type "dir" counts as a folder. Any other type is treated as a file and must
        // carry the "ext", "fullsize" and "modifiedepoch" keys read below.
        if (entry.get("type").equalsIgnoreCase("dir")) {
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_ICON, R.drawable.ic_folder);

            // Without listing metadata, no folder gets the create flag.
            boolean hasFlag = false;
            // Creation is allowed inside a listing that is not the root, or in a folder that allows uploads
            if (listMetadata != null) {
                // If "isroot" is present and not "0", for example "1", folders get no create flag
                // unless they have "canupload" set to "1". If "isroot" is absent or "0", every
                // folder gets the flag.
                if (listMetadata.containsKey("isroot") && !listMetadata.get("isroot").equalsIgnoreCase("0"))
                    hasFlag = false;
                else
                    hasFlag = true;
                if (entry.containsKey("canupload") && entry.get("canupload").equalsIgnoreCase("1"))
                    hasFlag = true;
            }

            if (hasFlag)
                row.add(Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE);
        } else {

            // The type is looked up from the server's "ext" field rather than from the name.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(entry.get("ext"));
            if(mimeType != null && !mimeType.equalsIgnoreCase("null"))
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
            else
                row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");

            row.add(Document.COLUMN_ICON, R.drawable.ic_file);
            // The server's size text goes into the row as is.
            row.add(Document.COLUMN_SIZE, entry.get("fullsize"));
            // modifiedepoch is in seconds; the column expects milliseconds
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, Long.parseLong(entry.get("modifiedepoch")) * 1000);
            // Listed files are marked writable, which lets the picker open them in a write mode.
            row.add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
        }
    }

    //Create a new ParcelFileDescriptor with which the underlying file is represented.
    @Override
    public synchronized ParcelFileDescriptor openDocument(final String documentId, final String mode,
                                             final CancellationSignal signal)
            throws FileNotFoundException {
        // A document can only be opened after a listing has succeeded in this process.
        if (fileEntries == null)
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);

        // Opens run one at a time (openDocument is synchronized), so the field only holds the
        // connection of an earlier, finished download.
        if (this.downloadConnection != null)
            this.downloadConnection.disconnect();

        Timber.d("openDocument :  " + documentId + " mode=" + mode);
        // The local copy goes to the same cache location that queryDocument checks, so after this
        // open queryDocument reports the local file.
        String cachedPath = cachePath(documentId);
        File file = new File(cachedPath);

        // Any mode containing 'w', such as "w", "rw" or "wt", counts as a write, and the file is
        // uploaded when the descriptor is closed.
        final boolean writeMode = mode.indexOf('w') != -1;

        String fileName = file.getName();
        // This takes the id minus the final separator and name. For example, "/docs/a.txt" with
        // name "a.txt" gives 11 - 5 - 1 = 5 characters, "/docs". The result is used only for
        // logging.
        String path = documentId.substring(0, documentId.length() - fileName.length() - 1);
        Timber.d("Name=" + fileName + " Path=" + path);

        Timber.d("openDocument: DOWNLOADING from server " + documentId);
        // The file is downloaded again on every open, overwriting the cached copy. The returned
        // status is not used; only the existence check below decides whether to go on.
        downloadFile(documentId, fileName, file.getPath());

        // If the download failed but an earlier copy is still cached, that copy is the one opened.
        if (!file.exists())
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);

        try {
            // The descriptor takes the mode asked for ("w" truncates the downloaded copy). The close
            // listener runs on the main looper.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode),
                    new Handler(getContext().getMainLooper()),
                    e -> onDescriptorClosed(writeMode, documentId, file, e));
        } catch (
                IOException e) {
            // Failures to open are reported as FileNotFoundException, the only checked exception
            // openDocument declares.
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);
        }
    }

    /**
     * A null projection means the caller wants the default columns.
     */
    private static String[] documentProjectionOrDefault(String[] projection) {
        if (projection == null)
            return documentProjection;
        return projection;
    }

    private static String[] rootProjectionOrDefault(String[] projection) {
        if (projection == null)
            return rootProjection;
        return projection;
    }

    /**
     * Copies the stream in 256-byte pieces until read returns -1, then flushes and closes the
     * file. It returns true only when the whole stream was written, and any exception gives false.
     */
    private boolean saveStream(InputStream in, String path) {
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
            byte[] buf = new byte[256];
            int size = 0;
            while ((size = in.read(buf)) >= 0) {
                out.write(buf, 0, size);
            }
            out.flush();
            out.close();
            Timber.d("Download file: saveStream: Response saved successfully");
            return true;
        } catch (Exception e) {
            Timber.d("Download file: saveStream: Exception reading stream :" + e.toString());
            return false;
        }
    }

    /**
     * Performs a blocking GET on the caller's thread, here the binder thread running openDocument.
     * It returns true only when the response body was fully saved to toLocalPath.
     */
    private boolean downloadFile(String filePath, String fileName, String toLocalPath) {
        // This is a static setting, so it applies to every HttpURLConnection created in the
        // process, not only this one.
        HttpURLConnection.setFollowRedirects(true);

        Timber.d("Download file : " + filePath + "  ---> " + toLocalPath);

        boolean status = false;

        try {
            // The path and name are URI-encoded query parameters. The server address comes from
            // the current account map.
            String url = this.account.toMap().get("server") + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(filePath) + "&filename=" + Uri.encode(fileName);

            URL downloadURL = new URL(url);

            if (downloadURL.getProtocol().toLowerCase().equals("https")) {
                this.downloadConnection = (HttpsURLConnection) downloadURL.openConnection();
            } else {
                this.downloadConnection = (HttpURLConnection) downloadURL.openConnection();
            }

            // Waits up to 60 seconds to connect and 120 seconds between reads. A stalled download
            // therefore blocks openDocument for at most that long per read.
            downloadConnection.setConnectTimeout(60000);
            downloadConnection.setReadTimeout(120000);

            // getInputStream throws on an HTTP error status. The catch then leaves status false.
            InputStream in = downloadConnection.getInputStream();
            status = saveStream(in, toLocalPath);
            in.close();
        } catch (
                Exception e) {
            Timber.d("Download file:  contacting HOST " + e.toString());
        } finally {
            // The connection is released on both success and failure. The field still holds it
            // afterwards.
            if (this.downloadConnection != null)
                this.downloadConnection.disconnect();
        }

        return status;
    }

    // Load the list of accounts
    private FileMapList loadAccounts() {
        // At most one account is produced. A missing or empty main account id gives an empty list,
        // so queryRoots shows no roots.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        PreferenceStore prefs = new PreferenceStore(getContext(), sharedPrefs);
        String mainAccountId = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        FileMapList accounts = new FileMapList();
        if (FileUtils.isNullOrEmpty(mainAccountId) == false) {
            AccountInfo account = new AccountInfo(mainAccountId);
            accounts.add(account.toMap());
        }
        return accounts;
    }

    // Construct a Cache path with given path
    private String cachePath(String path) {
        // The id is appended as is to the cache directory path. "/docs/a.txt" becomes
        // "<cache>/docs/a.txt", while an id without a leading separator, such as "docs", becomes
        // "<cache>docs" and fails the check below.
        File base = getContext().getCacheDir();
        File cacheFile = new File(base.getAbsolutePath() + path);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = cacheFile.getCanonicalPath();
            // The canonical paths resolve ".." and links. An id such as "/../x" therefore resolves
            // outside the cache directory and is rejected before any file is touched.
            if (!filePath.startsWith(basePath + File.separator))
                throw new IllegalArgumentException("Invalid document id " + path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid document id " + path, e);
        }
        // Parent folders are created so the download or createNewFile that follows has a place to
        // write.
        File dir = cacheFile.getParentFile();
        if (dir.exists() == false)
            dir.mkdirs();
        return cacheFile.getPath();
    }

    // Sends a request to fetch the file listing ONLY for the currently configured path
    private void fetchFileList() {
        // Posts the currentPath read at send time. The reply is handled by the GET_FILELIST_TAG
        // branch of onNetworkCallComplete.
        String filelist = account.getServer() + "/core/getfilelist";
        Timber.d("Getting file listing : " + filelist + " Path=" + currentPath);
        HttpRequest request = new HttpRequest(filelist, RequestMethod.POST, this);
        // Set before execute because the callback dispatches on activeRequest's tag for this
        // branch.
        this.activeRequest = request;
        request.tag = "GET_FILELIST_TAG";

        request.addParam("path", currentPath);
        request.execute();
    }

    void resetPath() {
        currentPath = "";
    }

    private void onDescriptorClosed(boolean writeChanges, String documentId, File file, IOException e) {
        // Called when the descriptor from openDocument is closed;
        // a file opened for writing is uploaded to its cloud folder.
        if (writeChanges) {
            Timber.d("UPDATE SERVER " + documentId);
            // The document id is a server path, so its parent is the cloud folder to upload into.
            // For example, "/docs/a.txt" uploads into "/docs".
            File src = new File(documentId);
            UploadTask uploadTask = new UploadTask();
            // The upload runs in the background, so closing the descriptor does not wait for the
            // network. Its result is only logged.
            uploadTask.execute(file.getPath(), src.getParent());
        }
    }

    /**
     * Sends a request to refresh the file list for the currently configured path
     */
    private void refreshFileList() {
        fetchFileList();
    }

    void applyRmcCommands() {
        // A single blocking command id among the items is enough. The scan stops at the first one.
        for (int i = 0; i < rmcCommands.size(); i++) {
            String remoteCommand = rmcCommands.get(i).get("remote_command_id");
            // These five command ids block access. Any other id is ignored here.
            if (remoteCommand.equalsIgnoreCase("10001") ||
                    remoteCommand.equalsIgnoreCase("10002") ||
                    remoteCommand.equalsIgnoreCase("10004") ||
                    remoteCommand.equalsIgnoreCase("10007") ||
                    remoteCommand.equalsIgnoreCase("10011")) {
                // Block Access . Cannot proceed
                Timber.d("RMC has blocked access - Command ID = " + remoteCommand);
                accessBlocked = true;
                break;
            }
        }
        // Only an unblocked account continues to the folder listing, which ends the chain with its
        // own notification.
        if (!accessBlocked) {
            // Proceed with the call
            refreshFileList();
        } else {
            // Reset logged in flag so that next command will be logged in again
            loggedIn = false;
            // Notifying without a listing makes the picker requery. queryChildDocuments then shows
            // the blocked message and clears accessBlocked.
            resolver.notifyChange(notifyUri, null, false);
        }
    }

    /**
     * Logs in to the cloud server with the stored SSO cookies of the account
     */
    private void ssoLogin(PropertyMap map) {
        // The client id is built from the hash of the device's ANDROID_ID, with 0 as the low 64
        // bits. The same device therefore always gets the same id, the one addClientInfo computes
        // for password logins.
        String clientIdStr = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        clientId = new UUID(clientIdStr.hashCode(), 0);
        // Cookies are split on ";" and each piece on its first "=".
        String ssoCookiesStr = map.get("ssocookies");
        // "sid=xyz;lang=en" gives two cookies. Empty pieces and pieces without "=" are skipped,
        // and the text after the first "=" becomes the value.
        String[] cookies = ssoCookiesStr.split(";");
        for (String cookie : cookies) {
            // A piece with fewer than two parts after splitting on "=", such as "flag" or "name=",
            // is skipped.
            if (FileUtils.isNullOrEmpty(cookie) || cookie.split("=").length < 2)
                continue;
            String name = cookie.split("=", 2)[0];
            String value = cookie.split("=", 2)[1];
            HttpCookie httpCookie = new HttpCookie(name, value);
            httpCookie.setVersion(0);
            try {
                // The cookies are stored for the server URI in the shared cookie manager, which
                // login installs as the default handler. Later HttpURLConnection requests to that
                // server send them.
                CookieHolder.getInstance().cookieManager.getCookieStore().add(new URI(map.get("server")), httpCookie);
            } catch (URISyntaxException e) {
                Timber.d(e.getMessage());
            }
        }
        // Registering the client is the login step for SSO accounts. Its reply decides the result,
        // and the Retrofit callback calls onLoginFinished.
        ApiRequests.registerClientForRmc(map.get("server"), ssoCookiesStr, map.get("account"), new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (response.isSuccessful()) {
                    GenericCommandResponse genericCommandResponse = response.body();
                    // A reply can be successful at the HTTP level and still carry an
                    // authentication failure type, in either spelling. That case counts as a
                    // failed login.
                    if (genericCommandResponse.getCommand().getType().equals("AuthenticationFailed") ||
                            genericCommandResponse.getCommand().getType().equals("Authentication Failed")) {
                        loginFailed = true;
                        onLoginFinished(false);
                    } else {
                        Timber.d("FCDocProvider : SSO Login succeeded");
                        onLoginFinished(true);
                    }
                } else {
                    Timber.d("SSO login failed : %s", (response.errorBody() == null)? "": response.errorBody().toString());
                    loginFailed = true;
                    onLoginFinished(false);
                }
            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.d("SSO login failed : %s", t.getMessage());
                loginFailed = true;
                onLoginFinished(false);
            }
        });
    }

    /**
     * Starts the chain asynchronously. The reply arrives in onNetworkCallComplete under
     * LOGIN_COMMAND_TAG, except for SSO accounts, which reply through their own callback.
     */
    public void login() {
        // Installing the shared cookie manager as the process-wide handler makes HttpURLConnection
        // keep the session cookie from this login for the later requests.
        CookieHandler.setDefault(CookieHolder.getInstance().cookieManager);
        Timber.d("Login Account = " + this.account.toMap().get("account"));
        try {
            PropertyMap accountMap = this.account.toMap();
            String type = accountMap.get("accounttype");
            // Only the exact type "SSO" takes the cookie path. Any other or empty type uses the
            // user id with a token or password.
            if (!FileUtils.isNullOrEmpty(type) && type.equals("SSO")) {
                ssoLogin(accountMap);
                return;
            }
            String url = accountMap.get("server") + "/core/loginguest";

            HttpRequest request = new HttpRequest(url, RequestMethod.POST, this);
            this.activeRequest = request;
            request.tag = "LOGIN_COMMAND_TAG";
            request.addParam("userid", accountMap.get("account"));
            // Send the token else the password
            if (!FileUtils.isNullOrEmpty(accountMap.get("devicecodetoken")))
                request.addParam("dsc", accountMap.get("devicecodetoken"));
            else
                request.addParam("password", Uri.encode(accountMap.get("password")));
            // addClientInfo also sets clientId, which fetchRmcCommands needs after the login
            // succeeds.
            request.addParam("safemode", "0");
            request.addParam("autologin", "0");
            request = (addClientInfo(request));
            this.activeRequest = request;
            request.execute();
        } catch (Exception e) {
            // A failure while building or starting the request is handled like a rejected login,
            // so the picker is still notified.
            loginFailed = true;
            onLoginFinished(false);
        }
    }

    /**
     * Every login path ends here.
     */
    public void onLoginFinished(boolean status) {
        loggedIn = status;
        if (loggedIn) {
            reloginTried = false;
            // Login successful : Now we check RMC, if all is well
            // refreshFileList will be called from applyRmcCommands
            Timber.d("Login Complete - checking RMC");
            // On success the chain continues with the command check. The file list is fetched only
            // if that check passes.
            fetchRmcCommands();

        } else {
            // Notify resolver of the error and quit
            // Do not proceed
            resolver.notifyChange(notifyUri, null, false);
        }
    }

    /**
     * Posts a request to obtain the remote client related commands
     */
    void fetchRmcCommands() {
        // Sends clientId, which must already be set by ssoLogin or addClientInfo. With no earlier
        // login in this process it is null.
        Timber.d("Getting RMC data");
        PropertyMap accountMap = account.toMap();
        String url = accountMap.get("server") + "/core/getrmccommands";

        // Replacing activeRequest makes its tag GET_RMC_COMMANDS_TAG, which is what the callback
        // dispatches on.
        activeRequest = new HttpRequest(url, RequestMethod.POST, this);
        activeRequest.addParam("remote_client_id", clientId.toString());
        activeRequest.tag = "GET_RMC_COMMANDS_TAG";
        activeRequest.execute();
    }

    private HttpRequest addClientInfo(HttpRequest request) {
        // Computes the same device-based client id as ssoLogin and stores it in the field as well
        // as sending it.
        String clientIdStr = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        clientId = new UUID(clientIdStr.hashCode(), 0);
        request.addParam("remote_client_id", clientId.toString());
        request.addParam("remote_client_api_level", "4");
        // The display name takes the form "Android-<brand>-<model>", using the device's build
        // values.
        String clientDisplayName = "Android" + "-" + Build.BRAND + "-" + Build.MODEL;
        Timber.d("RMC DISPLAYNAME = %s", clientDisplayName);
        request.addParam("remote_client_disp_name", clientDisplayName);
        request.addParam("remote_client_os_type", "Android");
        try
                {
            // If the version name cannot be read, the parameter is simply left out and the login
            // still proceeds.
            String appVersionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            request.addParam("remote_client_app_version", appVersionName);
        }catch (Exception e){
            Timber.d("Exception %s", e.toString());
        }
        request.addParam("remote_client_os_version", "" + Build.VERSION.RELEASE);
        return request;
    }

    /** * Network call complete callback. */
    @Override
    public void onNetworkCallComplete(boolean status, HttpRequest request) {
        // Only the login branch checks the finished request's own tag. The other branches check
        // activeRequest, the request most recently started. The status argument is read only by
        // the file-list branch.
        if (request.tag.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
            ResponseParser parser = new ResponseParser();
            try {
                // The first "command" item's "result" decides the outcome: "1" is success, "3"
                // means two-factor authentication is needed, and anything else is a failure. A
                // reply that does not parse also counts as a failure.
                parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "command");
                PropertyMap entry = parser.items.get(0);
                if (entry.get("result").equalsIgnoreCase("1")) {
                    onLoginFinished(true);
                } else if (entry.get("result").equalsIgnoreCase("3")) {
                    twoFactorRequired = true;
                    Timber.d("Two FA required: " + request.responseBody.toString());
                    onLoginFinished(false);
                } else {
                    loginFailed = true;
                    Timber.d("Login failed: " + request.responseBody.toString());
                    onLoginFinished(false);
                }

            } catch (Exception e) {
                Timber.d("Unknown Response for Tag: " + request.tag + " Exception " + e.toString()
                );
                loginFailed = true;
                onLoginFinished(false);
            }
        } else if (activeRequest.tag.equalsIgnoreCase("GET_RMC_COMMANDS_TAG")) {
            ResponseParser parser = new ResponseParser();
            try {
                Timber.d(activeRequest.responseBody.toString());
                // The reply is parsed into "rmc_command" items. A reply that does not parse is
                // treated as a login failure, so the picker gets a message instead of waiting.
                parser.parse(new ByteArrayInputStream(activeRequest.responseBody.toByteArray()), "rmc_command");
                rmcCommands = parser.items;
                applyRmcCommands();
            } catch (Exception e) {
                Timber.d("Unknown Response. Exception " + e.toString());
                loginFailed = true;
                onLoginFinished(false);
            }
        } else if (activeRequest.tag.equalsIgnoreCase("GET_FILELIST_TAG")) {
            // The previous listing is discarded first, so any outcome other than a parsed listing
            // leaves no entries to serve.
            fileEntries = null;
            if (status) {
                // This is cleared on any response that arrives, including an authentication
                // failure or "filelistfail", and when none arrives. The requery then shows an
                // empty folder instead of looping back into another fetch.
                fetchPending = false;
                ResponseParser parser = new ResponseParser();
                try {
                    // On an authentication failure in the listing, log in again once
                    if (activeRequest.responseBody.toString().contains("<type>AuthenticationFailed</type>") ||
                            activeRequest.responseBody.toString().contains("<type>Authentication Failed</type>")) {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected. Returning error");
                        // The first authentication failure triggers a new login, whose chain
                        // fetches the list again. A second failure in a row falls through to the
                        // notification with no entries.
                        if (!reloginTried) {
                            reloginTried = true;
                            login();
                            return;
                        }
                    } else if (activeRequest.responseBody.toString().contains("filelistfail")) {
                        Timber.d("FileList::onNetworkCallComplete Auth failure detected . Returning error");
                    } else {

                        // Each "entry" item becomes one row in addDocumentRow. The parser's
                        // metadata feeds the folder create flags.
                        parser.parse(new ByteArrayInputStream(activeRequest.responseBody.toByteArray()), "entry");
                        Timber.d("FileList::onNetworkCallComplete Parse successfull. Number of elements = " + parser.items.size());

                        // Keep the parsed entries; queryChildDocuments reads them
                        fileEntries = parser.items;
                        listMetadata = parser.meta;
                        // Notifying with fetchPending false makes the requery serve these entries,
                        // and that serving query sets fetchPending back to true.
                        resolver.notifyChange(notifyUri, null, false);
                        return;
                    }
                } catch (Exception e) {
                    Timber.d("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString()
                    );
                }
            } else {
                Timber.d("FileList::onNetworkCallComplete Server connection failed");
                fetchPending = false;
            }
            // Every file-list reply that is not a parsed listing or a retried login ends here. The
            // picker requeries and shows an empty folder.
            resolver.notifyChange(notifyUri, null, false);
        }
    }

    /**
     * Runs on a background thread and uploads one local file to one cloud folder. The file goes in
     * 1 MiB chunks, each sent in its own POST.
     */
    private class UploadTask extends AsyncTask<String, Void, Void> {
        /**
         * This text marks the multipart part boundary in every chunk request. It must not appear
         * in the uploaded bytes.
         */
        private static final String BOUNDARY = "TONIDO_ANDROID_BOUNDARY_12";
        // This will be called in the background

        private boolean uploadChunk(String filename, String uploadPath, String complete, int offset, byte[] buffer, int size) {
            Timber.d("FCDocProvider: Sending chunk for file " + filename + " Offset =" + offset + " Size = " + size + " complete=" + complete);
            boolean status = false;
            // Each request carries its own offset and a complete flag in the query, so the server
            // can join the chunks. Only the last chunk sends "1".
            String postUrl = account.toMap().get("server") + "/upload?appname=explorer&path=" + Uri.encode(uploadPath) + "&expandzip=0&offset=" + offset + "&complete=" + complete;

            // The closing boundary ends the single form part after the chunk bytes.
            String contentTail =
                    new StringBuffer()
                            .append("\r\n")
                            .append("--")
                            .append(BOUNDARY)
                            .append("--")
                            .append("\r\n")
                            .toString();

            HttpURLConnection connection = null;
            try {
                URL postURL = new URL(postUrl);
                if (postURL.getProtocol().toLowerCase().equals("https")) {
                    connection = (HttpsURLConnection) postURL.openConnection();
                } else {
                    connection = (HttpURLConnection) postURL.openConnection();
                }
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(120000);

                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());

                writer.writeBytes("--");
                writer.writeBytes(BOUNDARY);
                writer.writeBytes("\r\n");
                // The file name is written as UTF-8 bytes, so names outside ASCII keep their
                // characters, while the other header lines are ASCII.
                writer.writeBytes("Content-Disposition: form-data; name=\"androidupload\"; filename=\"");
                writer.write(filename.getBytes("UTF-8"));
                writer.writeBytes("\"");
                writer.writeBytes("\r\n");
                writer.writeBytes("\r\n");
                try {
                    // Only the first size bytes of the shared buffer belong to this chunk. The
                    // rest may still hold data from the previous read.
                    writer.write(buffer, 0, size);
                } catch (IOException e) {
                    Timber.d(e.getMessage());
                    return false;
                }
                writer.writeBytes(contentTail.toString());
                writer.flush();
                writer.close();

                int responseCode = connection.getResponseCode();
                Timber.d("Upload response code = " + responseCode);

                // A chunk counts as uploaded only with status 200 and a response message of "OK"
                // or "Upload Succeeded", in any case. Every other outcome returns false.
                if (responseCode == 200) {
                    String strResponse = connection.getResponseMessage();
                    if (strResponse.isEmpty()) {
                        Timber.d("Error uploading " + filename);
                        status = false;
                    } else {
                        Timber.d("Upload status message = " + strResponse);
                        if (strResponse.equalsIgnoreCase("OK") || strResponse.equalsIgnoreCase("Upload Succeeded")) {
                            Timber.d("UPLOAD SUCCESS");
                            status = true;
                        } else {
                            Timber.d("UPLOAD FAILED");
                        }
                    }
                } else {
                    status = false;
                }
            } catch (Exception e) {
                Timber.d(" EXCEPTION Uploading File : " + e.toString());
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return status;
        }

        /**
         * The upload stops at the first failed chunk, so a failure partway leaves the server copy
         * incomplete with no retry.
         */
        private void uploadFile(String filePath, String toCloudPath) {
            File file = new File(filePath);
            Timber.d("FCDocProvider : " + filePath + "  ---> " + toCloudPath);

            long fileSize = file.length();

            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Timber.d(e.getMessage());
            }

            try {
                // Chunks are at most 1,048,576 bytes. For example, a 2,621,440-byte file goes at
                // offsets 0, 1,048,576 and 2,097,152, with sizes 1,048,576, 1,048,576 and 524,288.
                byte[] buf = new byte[1048576];
                int offset = 0;
                int size = 0;
                String complete = "0";
                // An empty file reads -1 at once, so no request is sent for it.
                while ((size = fin.read(buf)) != -1) {
                    offset = offset + size;
                    // offset is the running total after this read. It reaches fileSize only on the
                    // last chunk, which is then flagged complete, and the chunk start sent is
                    // offset - size.
                    if (offset == fileSize) {
                        complete = "1";
                    }
                    boolean status = uploadChunk(file.getName(), toCloudPath, complete, offset - size, buf, size);
                    if (status) {
                        Timber.d("Uploaded  " + offset + " bytes");
                    } else {
                        Timber.d("Failed streaming file!");
                        break;
                    }
                }

            } catch (IOException e) {
                Timber.d(e.getMessage());
            }

            try {
                fin.close();
            } catch (IOException e) {
                Timber.d(e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the local file path, params[1] the cloud folder
            uploadFile(params[0], params[1]);
            return null;
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        Timber.d("createDocument: Parent id=" + parentDocumentId + " Mimetype=" + mimeType + " Displayname = " + displayName);
        // The new id is the parent path plus "/" plus the display name. A root parent id would
        // therefore place the file under that id's text.
        String newFileId = parentDocumentId + "/" + displayName;
        String cachedPath = cachePath(newFileId);
        File file = new File(cachedPath);
        try {
            // If a file of that name is already cached, createNewFile leaves it in place and the
            // same id is returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileNotFoundException("Failed to create document with id " + newFileId);
        }
        return newFileId;
    }

    /**
     * MatrixCursor inherits getExtras returning an empty Bundle. This subclass returns a mutable
     * one, so the provider can pass EXTRA_INFO messages and the EXTRA_LOADING flag to the picker.
     */
    private static class ExtrasCursor extends MatrixCursor {
        public final Bundle extras = new Bundle();

        public ExtrasCursor(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }

}
