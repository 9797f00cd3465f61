/*
 * Static helpers for a cloud file client. They classify files by extension or MIME type, map
 * listing pages and depths to server command paths, and read XML command responses. They also
 * download entries into the cache, open or share local files through a FileProvider, and read
 * media-sync preferences. Entries convert between the Retrofit Entry model and the string-keyed
 * PropertyMap through entryToProperties and propertiesToEntry. Media-sync state lives in the
 * AppState singleton's mediaSyncService, which startMediaSync creates on first use. Before
 * anything is written into a cache dir, isInsideDirectory checks its canonical path and rejects
 * targets that fall outside that dir.
 */
package com.ixroren.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixroren.android.AppState;
import com.ixroren.android.FileMapList;
import com.ixroren.android.MediaSyncService;
import com.ixroren.android.PageType;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.components.SnackbarHelper;
import com.ixroren.android.listener.DownloadListener;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.retrofit.model.Entry;
import com.ixroren.android.task.DocConvertTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;

public class FileCloudUtils {

    /**
     * Receives the path chosen in showFolderPicker; its single method is passed straight to the
     * picker as the select callback.
     */
    public interface PathSelectedListener {
        void onPathSelected(String path);
    }

    /**
     * Hashes the string's bytes in the platform default charset, so the same text can hash
     * differently under different default charsets; SHA-1 gives 20 bytes, returned as 40 lowercase
     * hex characters.
     */
    public static String sha1Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hashedBytes = md.digest(input.getBytes());
        return toHexString(hashedBytes);
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so the output is twice the input length;
     * a byte of 10 prints as "0a", and a negative byte prints its unsigned value, so -1 gives
     * "ff".
     */
    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Accepts either a bare extension or a full MIME type, compared exactly and case-sensitively:
     * "pdf" and "application/pdf" pass, while "PDF" or "doc" do not.
     */
    public static boolean isDocumentType(String type) {
        if (FileUtils.isNullOrEmpty(type))
            return false;
        return type.equals("pdf") ||
                type.equals("txt") ||
                type.equals("docx") ||
                type.equals("xlsx") ||
                type.equals("pptx") ||
                type.equals("application/pdf") ||
                type.equals("text/plain") ||
                type.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                type.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                type.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    /**
     * Copies the log into outputPath as Android_<accountName>_<yyyy-MM-dd_HH-mm-ss>.log, leaving out
     * the accountName part when it is null. Returns the new path, or null on any IOException. Two
     * copies in the same second with the same accountName get the same name, and the later one
     * replaces the earlier.
     */
    public static String copyLogFile(String inputPath, String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        // Second resolution, formatted in the default locale; this stamp is what keeps successive
        // copies from sharing a name.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());

        StringBuilder fileName = new StringBuilder();
        fileName.append("Android_");
        if( AppState.getInstance().accountName != null){
            fileName.append(AppState.getInstance().accountName);
            fileName.append("_");
        }
        fileName.append(timeStamp);
        fileName.append(".log");
        File destFile = new File(outputPath, fileName.toString());

        try {

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(destFile);

            // Both casts hold because the streams were just created as file streams; transferTo
            // copies from position 0 up to the source size taken at this moment.
            FileChannel src = ((FileInputStream) in).getChannel();
            FileChannel dest = ((FileOutputStream) out).getChannel();
            src.transferTo(0, src.size(), dest);

            in.close();

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return destFile.getPath();
    }

    /**
     * Case-insensitive match against a fixed list, so "MP4" and "mp4" both pass; the entries carry
     * no dot, so ".mp4" never matches, and null returns false.
     */
    public static boolean isVideoExtension(String ext) {
        String[] videoFormats = new String[] { "mov", "mp4", "avi", "mpg", "mpeg", "vob", "mkv", "wmv", "xvid", "flv", "divx", "swf", "3gp", "mts", "m2ts", "m4v" };

        if (ext == null) return false;

        for (String format : videoFormats) {
            if (ext.equalsIgnoreCase(format)) return true;
        }

        return false;
    }

    /**
     * Same case-insensitive lookup as isVideoExtension, over audio extensions; null returns false.
     */
    public static boolean isAudioExtension(String ext) {
        String[] audioFormats = new String[] { "mp3", "flac", "aac", "wma", "m4a", "wav", "m4b", "ogg" };

        if (ext == null) return false;

        for (String format : audioFormats) {
            if (ext.equalsIgnoreCase(format)) return true;
        }

        return false;
    }

    /**
     * Compound entries such as "tar.gz" match only when the caller passes the whole compound
     * suffix; a bare "gz" or "bz2" returns false.
     */
    public static boolean isArchiveExtension(String ext) {
        String[] archiveFormats = new String[] { "zip", "zipx", "rar", "tar.bz2", "tar.gz", "7z" };

        if (ext == null) return false;

        for (String format : archiveFormats) {
            if (ext.equalsIgnoreCase(format)) return true;
        }
        return false;
    }

    /**
     * Covers several camera raw formats as well as common web formats; lookup is case-insensitive,
     * and null returns false.
     */
    public static boolean  isImageExtension(String ext) {
        String[] imageFormats = new String[] { "jpg", "jpeg", "png", "cr2", "crw", "pef", "arw", "nef", "gif", "raf" };

        if (ext == null) return false;

        for (String format : imageFormats) {
            if (ext.equalsIgnoreCase(format)) return true;
        }
        return false;
    }


    /**
     * Removes everything under the app's internal files dir and then tries to delete that dir
     * itself, because deleteRecursively always ends with a delete of its argument.
     */
    public static void clearInternalFiles(Context context) {
        File internalFiles = context.getFilesDir();
        deleteRecursively(internalFiles);
    }

    /**
     * Depth-first, so children are deleted before their parent; a directory can only be deleted
     * once it is empty, which makes this order necessary.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    /**
     * The response body is handed to DocConvertTask with a target file named after the entry in
     * the external cache dir. A non-success or empty response shows the "download not completed"
     * snackbar and is reported to the listener's onDownloadFailed.
     */
    public static void downloadFile(final Activity activity, String finalDirPath, final Entry entry, final DownloadListener listener) {
        // Asynchronous: the call returns at once and the callback runs later with the server's
        // response.
        ApiRequests.downloadFile(finalDirPath, entry.getPath(),new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful() && response.body() != null) {

                    // The entry name is joined to the cache dir as it is, so the canonical-path
                    // check below decides whether the target stays inside the cache.
                    File tempFile = new File(activity.getExternalCacheDir() + File.separator + entry.getName());
                    // A name that resolves outside the cache, such as "../x", is handled like a
                    // failed download and nothing is written.
                    if (!isInsideDirectory(String.valueOf(activity.getExternalCacheDir()), tempFile)) {
                        onFailure(call, null);
                        return;
                    }
                    // The response body is handed over unread, along with the target file, the
                    // server path and the listener.
                    DocConvertTask convertTask = new DocConvertTask(new WeakReference<>(activity),tempFile,entry.getPath(), listener);
                    convertTask.execute(response.body());

                } else {
                    // Failed HTTP statuses and empty bodies arrive here and are routed to
                    // onFailure with a null Throwable.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null)
                    Timber.d("DownloadFile FAILED : %s", t.getMessage());
                SnackbarHelper.make((ViewGroup) activity.getWindow().findViewById(android.R.id.content), 3, activity.getString(R.string.download_notcompleted)).show();
                listener.onDownloadFailed(entry.getPath());
            }
        });
    }

    /**
     * Returns the "message" field of the first parsed "command" item, or "" if the XML cannot be
     * parsed or holds no such item.
     */
    public static String getResponseMessage(HttpRequest request) {
        ResponseParser parser = new ResponseParser();
        // The response bytes are copied into a fresh array and parsed with "command" as the item
        // tag.
        ByteArrayInputStream stringStream = new ByteArrayInputStream(request.responseBody.toByteArray());
        try {
            parser.parse(stringStream, "command");
            return parser.items.isEmpty() ? "" : parser.items.get(0).get("message");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true when no command items are parsed or when the first item's result equals "1" in
     * any case, and false on XML or IO errors or any other result value.
     */
    public static boolean isResponseSuccess(HttpRequest request) {
        ResponseParser parser = new ResponseParser();
        ByteArrayInputStream stringStream = new ByteArrayInputStream(request.responseBody.toByteArray());
        try {
            parser.parse(stringStream, "command");
            // A response that parses but holds no command item counts as success.
            if (parser.items == null || parser.items.size() == 0) {
                return true;
            }
            return parser.items.get(0).get("result").equalsIgnoreCase("1");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the unit from the base-1024 logarithm and prints at most one decimal, using the
     * default locale's separators. For example, 1536 gives a base-1024 log of about 1.06, so i is
     * 1 and 1536/1024 prints as "1.5 KB". 1023 gives i = 0 and prints as "1,023 B". Zero and
     * negative sizes print as "0 B".
     */
    public static String formatFileSize(long size) {
        if (size <= 0) return "0 B";

        String [] units = {"B", "KB", "MB", "GB", "TB"};

        int i = (int)(Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, i)) + " " + units[i];
    }

    /**
     * Maps a page type and navigation depth to a server command path. Favorites use three levels.
     * Level 0 lists the favorite lists. Level 1 returns a string ending in "id=", so a list id
     * must be appended to it. Deeper levels use the plain file-list command. Page types not
     * handled here return null.
     */
    public static String getFileListCommand(PageType viewId, int level) {
        Timber.d("ViewID = %s", viewId);
        if (viewId == PageType.FILES)
            return "/core/getfilelist";
        if (viewId == PageType.RECENT)
            return "/core/getfavoritesinnamedlist?name=Recent";
        if (viewId == PageType.FAVORITES) {
            Timber.d("FCUtils::getFileListCmdForView Level=%s", level);
            if (level == 0)
                return "/core/getallfavoritelists?type=favorites";
            if (level == 1)
                return "/core/getfavoritesinlist?id=";
            else
                return "/core/getfilelist";
        }
        Timber.d("FCUtils::getFileListCmdForView Uknown View ID!");
        return null;
    }

    // True when the view at this level lists files and folders
    public static boolean isFileListView(PageType viewId, int level) {
        if (viewId == PageType.FILES)
            return true;
        if (viewId == PageType.RECENT)
            return true;
        // Favorites levels 0 and 1 are not file lists here; from level 2 on they use the same
        // /core/getfilelist command as FILES.
        if (viewId == PageType.FAVORITES)
            return level > 1;
        Timber.d("FCUtils::getFileListCmdForView Uknown View ID!");
        return false;
    }

    /**
     * Only the top favorites level holds favorite lists; every other page type and level holds
     * file entries.
     */
    public static String getEntryType(PageType viewId, int level) {
        if (viewId == PageType.FAVORITES && level == 0)
            return "favoritelist";
        else
            return "entry";
    }


    /**
     * Order matters: PDF and Office extensions are checked first, then the shared extension lists;
     * anything unmatched, including null or empty, gets the generic file icon.
     */
    public static int getFileIconResource(String ext) {
        if (FileUtils.isNullOrEmpty(ext))
            return R.drawable.ic_file;
        if (ext.equalsIgnoreCase("pdf"))
            return R.drawable.ic_pdf;
        else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx"))
            return R.drawable.ic_doc;
        else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx"))
            return R.drawable.ic_ppt;
        else if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx"))
            return R.drawable.ic_xls;
        else if (FileCloudUtils.isImageExtension(ext))
            return R.drawable.ic_image;
        else if (FileCloudUtils.isAudioExtension(ext))
            return R.drawable.ic_music;
        else if (FileCloudUtils.isVideoExtension(ext))
            return R.drawable.ic_video;
        else if (FileCloudUtils.isArchiveExtension(ext))
            return R.drawable.ic_archive;
        else
            return R.drawable.ic_file;
    }

    public static void openFile(PropertyMap item, Context context) {
        // Get URI and MIME type of file
        String mime = null;
        try {
            // A StringIndexOutOfBoundsException here is logged and then handled the same way as an
            // unknown type.
            mime = URLConnection.guessContentTypeFromName(item.get("name"));
        } catch (StringIndexOutOfBoundsException e) {
            Timber.d("Unable to guess file type for file : %s", item.get("name"));
        }
        if (mime == null) {
            mime = getEpubMimeType(item.get("ext"));
            if (mime == null) {
                mime = "*/*";
            }
        }

        String path = item.get("path");

        // Open file with user selected app
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // The read grant lets the chosen app open the content URI without any direct access to
        // this app's files.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority is the package name plus ".FileProvider" and must match a declared
        // FileProvider; getUriForFile throws if the path lies outside that provider's configured
        // roots.
        Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(path) );
        intent.setDataAndType(photoURI, mime);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_with)));
    }

    /**
     * Uses the same MIME resolution as openFile, but passes the file as an EXTRA_STREAM attachment
     * of an ACTION_SEND intent.
     */
    public static void shareFile(PropertyMap item, Activity activity) {
        String path = item.get("path");

        // Get URI and MIME type of file
        String mime = null;
        try {
            mime = URLConnection.guessContentTypeFromName(item.get("name"));
        } catch (StringIndexOutOfBoundsException e) {
            Timber.d("Unable to guess file type for file : %s", item.get("name"));
        }

        if (mime == null) {
            mime = getEpubMimeType(item.get("ext"));

            if (mime == null) {
                mime = "*/*";
            }
        }

        // Open file with user selected app
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", new File(path) );
        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        intent.setType(mime);
        activity.startActivity(Intent.createChooser(intent, "Send file"));
    }

    /**
     * True only when there is an active network and its type is Wi-Fi; no active network, or any
     * other type such as mobile, gives false.
     */
    public static boolean isOnWifi(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean hasActiveNetwork = (activeNetwork != null);
        if(hasActiveNetwork) {
            int networkType = activeNetwork.getType();
            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An unset value counts as enabled and is written back as "1" on this first read, so the call
     * has a side effect; commit writes synchronously. Any stored value other than "1", in any
     * case, means disabled.
     */
    public static boolean isMediaSyncEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        String enabledPrefStr = prefs.getString("MEDIA_SYNC_ENABLED", "");
        if(enabledPrefStr.equalsIgnoreCase("")){
            prefs.edit().putString("MEDIA_SYNC_ENABLED", "1").commit();
            return true;
        }
        else{
            return enabledPrefStr.equalsIgnoreCase("1");
        }
    }

    /**
     * Defaults to Wi-Fi only when nothing is stored; unlike isMediaSyncEnabled, this default is
     * not written back.
     */
    public static boolean isMediaSyncWifiOnly(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        String prefValue = prefs.getString("MEDIA_SYNC_WIFI_ONLY", "1");
        return prefValue.equalsIgnoreCase("1");
    }

    /**
     * Creates the shared service on first use and skips runSync while isSyncing() reports true, so
     * repeated calls do not trigger another run during an active sync.
     */
    public static void startMediaSync() {
        if (AppState.getInstance().mediaSyncService == null) {
            AppState.getInstance().mediaSyncService = new MediaSyncService();
        }
        if (!AppState.getInstance().mediaSyncService.isSyncing()) {
            AppState.getInstance().mediaSyncService.runSync();
        }
    }

    /**
     * Only requests a stop; when no service has been created yet, nothing happens.
     */
    public static void stopMediaSync() {
        if (AppState.getInstance().mediaSyncService != null) {
            AppState.getInstance().mediaSyncService.requestSyncStop();
        }
    }

    /**
     * An unset or empty target is returned as null rather than an empty string.
     */
    public static String getMediaSyncTarget(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        String prefValue = prefs.getString("MEDIA_SYNC_TARGET", "");
        return prefValue.equalsIgnoreCase("") ? null : prefValue;
    }

    /**
     * Returns the stored text as it is, or "--" when nothing has been stored.
     */
    public static String getMediaSyncLastUpload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        return prefs.getString("MEDIA_SYNC_LAST_UPLOAD", "--");
    }

    /**
     * Both views share one params object, full width with wrapped height; gravity places the first
     * view's text at the top and the second's at the bottom.
     */
    public static void layoutTextViews(TextView topView, TextView bottomView) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        topView.setLayoutParams(params);
        topView.setGravity(Gravity.TOP);

        bottomView.setLayoutParams(params);
        bottomView.setGravity(Gravity.BOTTOM);
    }

    /**
     * The view fills its parent in both directions, so vertical centering applies across the
     * parent's whole height.
     */
    public static void centerTextView(TextView textView) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Measures the bundle's parceled size in bytes by writing it into a pooled Parcel; the parcel
     * is recycled before returning so it goes back to the pool.
     */
    public static int getBundleSize(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /**
     * Returns width, height and density as strings with units; for example, a density of 2.0
     * becomes 2.0 × 160 = 320 and is reported as "320dpi".
     */
    public static String[] getScreenInfo(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;         // Absolute width of the available display size in pixels.
        int height = displaymetrics.heightPixels;       // Absolute height of the available display size in pixels.
        int densityDpi = (int)(displaymetrics.density * 160f);// Screen density expressed as dots-per-inch.

        return new String[]{ String.valueOf(width) + "px", String.valueOf(height) + "px", String.valueOf(densityDpi) + "dpi"};

    }

    /**
     * Case-insensitive exact match on the "name" field across the whole list; entries whose name
     * is null or empty are skipped.
     */
    public static boolean containsFileName(FileMapList list, String fileName) {
        Iterator<PropertyMap> iterator = list.iterator();
        while (iterator.hasNext()) {
            PropertyMap property = iterator.next();
            String name = property.get("name");

            if(FileUtils.isNullOrEmpty(name))
                continue;
            else if(name.toLowerCase().equals(fileName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Copies every Entry field into the map under lowercase keys; propertiesToEntry reads back
     * only some of them, so isroot, canupload, candownload and commented do not survive a round
     * trip.
     */
    public static PropertyMap entryToProperties(Entry entry) {
        PropertyMap properties = new PropertyMap();
        properties.put("path", entry.getPath());
        properties.put("dirpath", entry.getDirPath());
        properties.put("name", entry.getName());
        properties.put("ext", entry.getExt());
        properties.put("fullsize", String.valueOf(entry.getFullsize()));
        properties.put("modified", String.valueOf(entry.getModified()));
        properties.put("type", entry.getType());
        properties.put("size", entry.getSize());
        properties.put("modifiedepoch", entry.getModifiedepoch());
        properties.put("isroot", entry.getIsroot());
        properties.put("isshared", entry.getIsShared());
        properties.put("canupload", entry.getCanupload());
        properties.put("candownload", entry.getCandownload());
        properties.put("favoritelistid", entry.getFavoriteListId());
        properties.put("commented", entry.getCommented());
        properties.put("colortag", entry.getColorTag());
        return properties;
    }

    public static Entry propertiesToEntry(PropertyMap properties) {
        Entry file = new Entry();
        file.setPath(properties.get("path"));
        file.setDirPath(properties.get("dirpath"));
        file.setName(properties.get("name"));
        file.setExt(properties.get("ext"));
        // fullsize is parsed only when the key is present; otherwise the Entry keeps its own
        // default.
        if(properties.get("fullsize") != null)
            file.setFullsize(Long.valueOf(properties.get("fullsize")));
        file.setModified(properties.get("modified"));
        file.setType(properties.get("type"));
        file.setSize(properties.get("size"));
        file.setModifiedepoch(properties.get("modifiedepoch"));
        file.setIsShared(properties.get("isshared"));
        file.setFavoriteListId(properties.get("favoritelistid"));
        file.setColorTag(properties.get("colortag"));
        return file;
    }

    /**
     * Copies each URI's content into the app cache dir. A file is named by its display name, or,
     * when none is available, by the current millis, a dash, the list index and an extension, such
     * as <millis>-2.jpg. Returns the paths that were copied; a URI that fails is logged and left
     * out, so the result can be shorter than the input.
     */
    public static List<String> copyUrisToCache(List<Uri> uriList, Context context) {
        List<String> fileList = new ArrayList<String>();
        for (int i=0; i<uriList.size(); i++) {
            Uri uri = uriList.get(i);
            try {
                String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };
                Cursor cursor = context.getContentResolver().query(uri,  proj,  null,  null,  null);
                InputStream input = context.getContentResolver().openInputStream(uri);
                // Built before it is known whether it is needed; when no extension is found for
                // the type, concatenation gives ".null".
                String ext = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                String tempFileName;
                if (cursor != null && cursor.moveToFirst()) {
                    tempFileName = cursor.getString(0);
                } else {
                    Date date = new Date();
                    tempFileName = date.getTime() + "-" + i + ext;
                }
                String stringPath = context.getCacheDir() + "/" + tempFileName;
                File tempFile = new File(stringPath);
                // Display names come from other apps; a name that resolves outside the cache dir
                // aborts this URI with an IOException, which the catch below handles.
                if (!isInsideDirectory(String.valueOf(context.getCacheDir()), tempFile)) {
                    if (input != null) input.close();
                    throw new IOException("Invalid file name: " + tempFileName);
                }
                int read;
                byte[] buffers = new byte[4096];
                OutputStream output = new FileOutputStream(tempFile);
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                while ((read = input.read(buffers)) != -1) { output.write(buffers, 0, read); }
                output.flush();
                output.close();
                input.close();
                fileList.add(tempFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileList;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * A separator is appended to the base, so for base /cache a sibling such as /cache2/x fails,
     * and the base itself fails too. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getEpubMimeType(String ext) {
        if (ext == null) return "*/*";
        if (ext.equalsIgnoreCase("epub")) return "application/epub+zip";
        return null;
    }

    /**
     * Builds a directory picker that allows custom paths and new folders, uses localized labels,
     * applies the app's blue to part of the default color scheme, and forwards the chosen path to
     * the listener.
     */
    public static void showFolderPicker(Activity activity, PathSelectedListener listener){
        // Tint selected entries of the picker's color scheme
        StorageChooser.Theme colorBuilder = new StorageChooser.Theme(activity);
        int[] colorPalate = colorBuilder.getDefaultScheme();
        colorPalate[0] = activity.getResources().getColor(R.color.fc_blue);
        colorPalate[5] = activity.getResources().getColor(R.color.fc_blue);
        colorPalate[6] = activity.getResources().getColor(R.color.fc_blue);
        colorPalate[12] = activity.getResources().getColor(R.color.fc_blue);
        colorPalate[11] = activity.getResources().getColor(R.color.fc_blue);
        colorPalate[14] = activity.getResources().getColor(R.color.fc_blue);
        colorBuilder.setScheme(colorPalate);

        Content config = new Content();
        config.setInternalStorageText(activity.getString(R.string.offline_files_download_space_internal));
        // Upper-casing uses the default locale, as do the create and select labels.
        config.setCancelLabel(activity.getString(R.string.cancel).toUpperCase());
        config.setSelectLabel(activity.getString(R.string.offline_files_download_select).toUpperCase());
        config.setTextfieldHintText( activity.getString(R.string.offline_files_download_folder_hint));
        config.setFolderCreatedToastText( activity.getString(R.string.offline_files_download_folder_created));
        config.setFolderErrorToastText( activity.getString(R.string.offline_files_download_folder_created_failed));
        config.setCreateLabel( activity.getString(R.string.offline_files_download_folder_create_button).toUpperCase());
        config.setOverviewHeading(  activity.getString(R.string.offline_files_download_space));

        StorageChooser.Builder builder = new StorageChooser.Builder();
        builder.withActivity(activity);
        builder.withFragmentManager(activity.getFragmentManager());
        builder.withMemoryBar(false);
        builder.withContent(config);
        builder.allowCustomPath(true);
        builder.allowAddFolder(true);
        builder.setType("dir");
        builder.setTheme(colorBuilder);

        StorageChooser pathPicker = builder.build();
        // The method reference adapts the library's select callback to PathSelectedListener.
        pathPicker.setOnSelectListener(listener::onPathSelected);
        pathPicker.show();
    }
}
