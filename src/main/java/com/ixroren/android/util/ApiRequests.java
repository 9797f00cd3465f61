/*
 * Wraps the app's server requests as static methods. Each method builds a new Retrofit instance,
 * creates the matching service interface, and queues one request, or in deleteFile's case runs it.
 * Most methods take their base URL from AppState's server URL, use the shared AppState.httpClient,
 * pass the session cookies joined by joinCookies, and parse XML replies with
 * SimpleXmlConverterFactory. A few take a caller-supplied URL, return a raw ResponseBody or a
 * String, or run on a private one-request OkHttpClient. If Retrofit rejects the base URL with
 * IllegalArgumentException, the method logs the message and returns (null for those returning a
 * Call) without calling the callback. The only write to shared state is registerClientForRmc
 * storing a device UUID in AppState.
 */
package com.ixroren.android.util;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixroren.android.AppState;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.retrofit.response.CommentsResponse;
import com.ixroren.android.retrofit.response.DiskUsageResponse;
import com.ixroren.android.retrofit.response.DoSearchResponse;
import com.ixroren.android.retrofit.response.FileInfoResponse;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.retrofit.response.GetAccessDetailsResponse;
import com.ixroren.android.retrofit.response.GetActivityStreamResponse;
import com.ixroren.android.retrofit.response.GetColorTagsResponse;
import com.ixroren.android.retrofit.response.GetEmailSubjectResponse;
import com.ixroren.android.retrofit.response.GetFavoritesListResponse;
import com.ixroren.android.retrofit.response.GetFileListResponse;
import com.ixroren.android.retrofit.response.GetMetadataSetsResponse;
import com.ixroren.android.retrofit.response.GetMetadataValuesResponse;
import com.ixroren.android.retrofit.response.RetentionPoliciesResponse;
import com.ixroren.android.retrofit.response.SearchGroupsResponse;
import com.ixroren.android.retrofit.response.SearchProfilesResponse;
import com.ixroren.android.retrofit.response.SearchTermResponse;
import com.ixroren.android.retrofit.response.ShareGroupsResponse;
import com.ixroren.android.retrofit.response.ShareListResponse;
import com.ixroren.android.retrofit.response.ShareUsersResponse;
import com.ixroren.android.retrofit.service.AddCommentForItemService;
import com.ixroren.android.retrofit.service.AddGroupToShareService;
import com.ixroren.android.retrofit.service.AddUserToShareService;
import com.ixroren.android.retrofit.service.CreateFolderService;
import com.ixroren.android.retrofit.service.DashboardServices;
import com.ixroren.android.retrofit.service.DeleteFileService;
import com.ixroren.android.retrofit.service.DeleteGroupFromShareService;
import com.ixroren.android.retrofit.service.DeleteShareService;
import com.ixroren.android.retrofit.service.DeleteUserFromShareService;
import com.ixroren.android.retrofit.service.DoSearchService;
import com.ixroren.android.retrofit.service.DocConvertService;
import com.ixroren.android.retrofit.service.DownloadFileService;
import com.ixroren.android.retrofit.service.FileExistsService;
import com.ixroren.android.retrofit.service.FileInfoService;
import com.ixroren.android.retrofit.service.GetAccessDetailsService;
import com.ixroren.android.retrofit.service.GetActivityStreamService;
import com.ixroren.android.retrofit.service.GetAuthUrlService;
import com.ixroren.android.retrofit.service.GetCommentsForItemService;
import com.ixroren.android.retrofit.service.GetEmailSubjectService;
import com.ixroren.android.retrofit.service.GetEmailTemplateService;
import com.ixroren.android.retrofit.service.GetFileListService;
import com.ixroren.android.retrofit.service.GetGroupAccessForShareService;
import com.ixroren.android.retrofit.service.GetRandomPasswordService;
import com.ixroren.android.retrofit.service.GetRetentionPoliciesService;
import com.ixroren.android.retrofit.service.GetShareForPathService;
import com.ixroren.android.retrofit.service.GetSharePasswordService;
import com.ixroren.android.retrofit.service.GetSharedLinkService;
import com.ixroren.android.retrofit.service.GetSystemStatusService;
import com.ixroren.android.retrofit.service.GetUserAccessForShareService;
import com.ixroren.android.retrofit.service.LoginProtectedShareService;
import com.ixroren.android.retrofit.service.MetadataServices;
import com.ixroren.android.retrofit.service.QuickShareService;
import com.ixroren.android.retrofit.service.RegisterClientForRmcService;
import com.ixroren.android.retrofit.service.RemoveCommentForItemService;
import com.ixroren.android.retrofit.service.RemoveFavoriteService;
import com.ixroren.android.retrofit.service.ResetPasswordService;
import com.ixroren.android.retrofit.service.SearchGroupsService;
import com.ixroren.android.retrofit.service.SearchProfilesService;
import com.ixroren.android.retrofit.service.SearchTermService;
import com.ixroren.android.retrofit.service.SendEmailService;
import com.ixroren.android.retrofit.service.SetAllowPublicAccessService;
import com.ixroren.android.retrofit.service.SetGroupAccessForShareService;
import com.ixroren.android.retrofit.service.SetUserAccessForShareService;
import com.ixroren.android.retrofit.service.UpdateShareService;
import com.ixroren.android.retrofit.service.UploadFileService;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import timber.log.Timber;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Holds only static methods and no fields, so it needs no instance and carries nothing from one
 * call to the next. Results arrive through Retrofit's enqueue, which runs the request off the
 * calling thread and on Android posts onResponse or onFailure to the main thread. onResponse fires
 * for any HTTP status, including error codes, so each caller's callback has to check the response
 * itself; onFailure covers network errors, cancellation and replies that cannot be converted.
 */
public class ApiRequests {

    /**
     * joins the cookies and returns the joined string
     */
    private static String joinCookies() {
        // Builds one string from every cookie in CookieHolder's store, each rendered by
        // HttpCookie.toString, joined with a bare ";" and no space. For two cookies whose toString
        // forms are a=1 and b=2, the result is a=1;b=2. One cookie gives just a=1, and an empty
        // store gives the empty string, which is then sent as is. The separator is only added
        // while i is below size - 1, so there is never a trailing ";".
        StringBuilder cookies = new StringBuilder();

        // The store is read fresh on every call, so each request carries the cookies present at
        // the moment it is built. A cookie stored after that point is not in that request's
        // string, and each method calls this just before sending.
        List<HttpCookie> cookieList = CookieHolder.getInstance().cookieManager.getCookieStore().getCookies();

        for (int i = 0; i < cookieList.size(); i++) {
            cookies.append(cookieList.get(i));

            if (i < cookieList.size() - 1) {
                cookies.append(";");
            }
        }
        return cookies.toString();
    }

    /**
     * Gets all the groups that form part of a share
     */
    public static void getGroupsForShare(String shareId, Callback<ShareGroupsResponse> callback) {
        // Builds a one-use Retrofit for the AppState server URL over the shared httpClient, with
        // the XML converter, so the server's reply is parsed into ShareGroupsResponse before
        // callback sees it. No Retrofit or service instance is kept, so every call repeats this
        // setup.
        Retrofit getGroupsForShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getGroupsForShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            // On this path nothing is sent and callback is never invoked, so the failure shows up
            // only in this log line.
            Timber.d("GetGroupsForShare FAILED : %s", e.getMessage());
            return;
        }

        GetGroupAccessForShareService getGroupAccessForShareService = getGroupsForShareRetrofit.create(GetGroupAccessForShareService.class);
        // joinCookies runs here, just before the call is queued. enqueue returns at once, and the
        // reply reaches callback later.
        getGroupAccessForShareService.getGroupsForShare(joinCookies(), shareId).enqueue(callback);
        // Logged after enqueue, so by the time this line appears the request may already be in
        // flight or even finished.
        Timber.d("Starting GET Request : GetGroupsForShare for shareid %s", shareId);
    }

    /**
     * Sends path with the fixed value 1 and the session cookies, then parses the XML reply into
     * GetMetadataValuesResponse. Apart from the service method it follows the same build, catch
     * and enqueue sequence as the other AppState-based methods.
     */
    public static void getMetadataValues(String path, Callback<GetMetadataValuesResponse> callback) {
        Retrofit getMetadataValuesRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getMetadataValuesRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = getMetadataValuesRetrofit.create(MetadataServices.class);
        // Here the 1 goes before path, while getAvailableMetadataSets passes its 1 after path.
        // Each call's argument order has to match the parameter order declared on
        // MetadataServices.
        metadataServices.getMetadataValues(joinCookies(), 1, path).enqueue(callback);
        Timber.d("Starting POST Request : GetMetadataValues for path %s", path);
    }

    /**
     * Sends nothing but the cookie string and hands the server's XML reply to callback as a
     * GenericCommandResponse. The builder calls client before addConverterFactory here; the order
     * of those builder calls does not change the built instance.
     */
    public static void getRandomPassword(Callback<GenericCommandResponse> callback) {
        Retrofit getRandomPasswordRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getRandomPasswordRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetRandomPassword FAILED : %s", e.getMessage());
            return;
        }

        GetRandomPasswordService getRandomPasswordService = getRandomPasswordRetrofit.create(GetRandomPasswordService.class);
        getRandomPasswordService.getRandomPassword(joinCookies()).enqueue(callback);
        Timber.d("Starting POST Request : GetRandomPassword");
    }

    /**
     * Gets all the retention policies associated with a file object
     */
    public static void getRetentionPoliciesForFileObject(String path, Callback<RetentionPoliciesResponse> callback) {
        // Same one-use Retrofit setup as the other AppState-based methods. path is the only
        // request value besides the cookies, and the XML reply becomes a
        // RetentionPoliciesResponse.
        Retrofit getRetentionPoliciesForFileObjectRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getRetentionPoliciesForFileObjectRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetRetentionPoliciesForFileObject FAILED : %s", e.getMessage());
            return;
        }

        GetRetentionPoliciesService retentionPoliciesService = getRetentionPoliciesForFileObjectRetrofit.create(GetRetentionPoliciesService.class);
        retentionPoliciesService.getRetentionPoliciesForFileObject(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : GetRetentionPoliciesForFileObject for path %s", path);
    }

    /**
     * Gets the share information for a path
     */
    public static void getShareForPath(String path, Callback<ShareListResponse> callback) {
        // Sends path with the cookies. The reply is parsed as the same ShareListResponse type that
        // getShares, quickShare and updateShare deliver, so a single callback implementation can
        // serve any of them.
        Retrofit getShareForPathRetrofit;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getShareForPathRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetShareForPath FAILED : %s", e.getMessage());
            return;
        }

        GetShareForPathService getShareForPathService = getShareForPathRetrofit.create(GetShareForPathService.class);
        getShareForPathService.getShareForPath(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : GetShareForPath for path %s", path);
    }

    /**
     * Sends shareId with the cookies and passes the XML reply to callback as a
     * GenericCommandResponse. This method reads nothing back and changes nothing locally.
     */
    public static void getSharePassword(String shareId, Callback<GenericCommandResponse> callback) {
        Retrofit getSharePasswordRetrofit;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getSharePasswordRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetSharePassword FAILED : %s", e.getMessage());
            return;
        }

        GetSharePasswordService getSharePasswordService = getSharePasswordRetrofit.create(GetSharePasswordService.class);
        getSharePasswordService.getSharePassword(joinCookies(), shareId).enqueue(callback);
        Timber.d("Starting POST Request : GetSharePassword for shareId %s", shareId);
    }

    /**
     * Queues DashboardServices.getShares with only the cookie string. getDiskUsage uses the same
     * service interface but builds it again on its own Retrofit instance.
     */
    public static void getShares(Callback<ShareListResponse> callback) {
        Retrofit getSharesRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getSharesRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetShares FAILED : %s", e.getMessage());
            return;
        }

        DashboardServices dashboardServices = getSharesRetrofit.create(DashboardServices.class);
        dashboardServices.getShares(joinCookies()).enqueue(callback);
        Timber.d("Starting GET Request : GetShares");
    }

    /**
     * Unlike most methods here, the base URL is the caller's serverAddress rather than AppState's
     * server URL, and no cookie string is sent. No converter is added, so the callback receives
     * the raw ResponseBody through Retrofit's built-in handling of that type. The caller has to
     * read and close that body itself.
     */
    public static void getSystemStatus(String serverAddress, Callback<ResponseBody> callback) {
        Retrofit status;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(serverAddress);
            retrofitBuilder.client(AppState.getInstance().httpClient);
            status = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetSystemStatus FAILED : %s", e.getMessage());
            return;
        }
        GetSystemStatusService systemStatusService = status.create(GetSystemStatusService.class);
        systemStatusService.getSystemStatus().enqueue(callback);
        Timber.d("Starting GET Request : GetSystemStatus");
    }

    /**
     * Gets all the users that form part of a share
     */
    public static void getUsersForShare(String shareId, Callback<ShareUsersResponse> callback) {
        // Same pattern as getGroupsForShare, returning users instead of groups.
        Retrofit getUsersForShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getUsersForShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetUsersForShare FAILED : %s", e.getMessage());
            return;
        }

        GetUserAccessForShareService getUserAccessForShareService = getUsersForShareRetrofit.create(GetUserAccessForShareService.class);
        // shareId is the only value sent besides the cookies, and the XML reply is parsed into
        // ShareUsersResponse.
        getUserAccessForShareService.getUsersForShare(joinCookies(), shareId).enqueue(callback);
        Timber.d("Starting GET Request : GetUsersForShare for shareid %s", shareId);
    }

    /**
     * Targets the caller's url and sends appName, share and shareKey without any cookie string, so
     * it does not read CookieHolder's store at all. The XML reply arrives as a
     * GenericCommandResponse. Only appName is written to the log; share and shareKey are not.
     */
    public static void loginProtectedShare(String url, String appName, String share, String shareKey, Callback<GenericCommandResponse> callback) {
        Retrofit loginProtectedShareRetrofit = null;
        try {

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            loginProtectedShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("LoginProtectedShare FAILED : %s", e.getMessage());
            return;
        }

        LoginProtectedShareService loginProtectedShareService = loginProtectedShareRetrofit.create(LoginProtectedShareService.class);
        loginProtectedShareService.loginProtectedShare(appName, share, shareKey).enqueue(callback);
        Timber.d("Starting POST Request : LoginProtectedShare for query %s", appName);
    }

    public static void quickShare(String projectPath, Callback<ShareListResponse> callback) {
        Retrofit quickShareRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            quickShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("QuickShare FAILED : %s", e.getMessage());
            return;
        }

        QuickShareService quickShareService = quickShareRetrofit.create(QuickShareService.class);
        quickShareService.quickShare(joinCookies(), projectPath).enqueue(callback);
        Timber.d("Starting POST Request : QuickShare for path %s", projectPath);
    }

    /**
     * Uses the caller-supplied cookies string instead of joinCookies, and the caller's url as the
     * base URL. Before sending, it derives a device UUID from ANDROID_ID and stores its string in
     * AppState. It then gathers brand, model, app version and OS release to send alongside userId,
     * with the XML reply delivered as a GenericCommandResponse.
     */
    public static void registerClientForRmc(String url, String cookies, String userId, Callback<GenericCommandResponse> callback) {
        Retrofit registerClientForRmcRetrofit = null;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            registerClientForRmcRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("RegisterClientForRmc FAILED : %s", e.getMessage());
            return;
        }

        @SuppressWarnings("HardwareIds")
        String regId = Settings.Secure.getString(AppState.getInstance().contentResolver, Settings.Secure.ANDROID_ID);
        // Only the 32-bit String.hashCode of the ID reaches the UUID: it is sign-extended into the
        // high 64 bits, and the low 64 bits are zero. A hash of 1 gives
        // 00000000-0000-0001-0000-000000000000, and a hash of -1 gives
        // ffffffff-ffff-ffff-0000-000000000000. The same ID string yields the same UUID on every
        // run.
        UUID deviceUuid = new UUID(regId.hashCode(), 0);
        // As a side effect, the device UUID string overwrites AppState's remoteClientId before the
        // request is sent.
        AppState.getInstance().remoteClientId = deviceUuid.toString();

        // With Build.BRAND X and Build.MODEL Y this is Android-X-Y. Neither value is escaped, so
        // spaces or hyphens inside them pass through unchanged.
        String client_info_1 = "Android-" + Build.BRAND + "-" + Build.MODEL;
        String client_version = AppState.getInstance().appVersion;
        String operating_system = "Android";
        String os_version = Build.VERSION.RELEASE;
        // The client type is sent as the string "4". Both display sizes are sent as 0, whatever
        // the real screen measures.
        String client_type = "4";
        int display_width = 0;
        int display_height = 0;

        RegisterClientForRmcService registerClientForRmcService = registerClientForRmcRetrofit.create(RegisterClientForRmcService.class);
        // The argument order must match RegisterClientForRmcService: cookies, userId, width,
        // height, UUID, type, info, OS name, app version, OS release. The UUID sent is the same
        // string just stored in AppState, so the two match.
        registerClientForRmcService.registerClientForRmc(cookies, userId, display_width, display_height, deviceUuid.toString(), client_type, client_info_1, operating_system, client_version, os_version).enqueue(callback);
        Timber.d("Starting POST Request : RegisterClientForRmc for with parameters \nuserId : %s", userId);
    }

    /**
     * Sends path and commentId with the cookies, and the XML reply arrives as a
     * GenericCommandResponse. No local list or state is changed here; callback only receives the
     * server's answer.
     */
    public static void removeCommentForItem(String path, String commentId, Callback<GenericCommandResponse> callback) {
        Retrofit removeCommentForItemRetrofit = null;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            removeCommentForItemRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("RemoveCommentForItem FAILED : %s", e.getMessage());
            return;
        }

        RemoveCommentForItemService commentForItemService = removeCommentForItemRetrofit.create(RemoveCommentForItemService.class);
        commentForItemService.removeComment(joinCookies(), path, commentId).enqueue(callback);
        Timber.d("Starting POST Request : RemoveCommentForItem for path %s", path);
    }

    /**
     * Sends projectPath with the cookies through RemoveFavoriteService. The reply is parsed into
     * GenericCommandResponse and passed to callback unchanged.
     */
    public static void removeFavorite(String projectPath, Callback<GenericCommandResponse> callback) {
        Retrofit removeFavoriteRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            removeFavoriteRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("RemoveFavorite FAILED : %s", e.getMessage());
            return;
        }

        RemoveFavoriteService removeFavoriteService = removeFavoriteRetrofit.create(RemoveFavoriteService.class);
        removeFavoriteService.removeFavorite(joinCookies(), projectPath).enqueue(callback);
        Timber.d("Starting POST Request : RemoveFavorite for path %s", projectPath);
    }

    /**
     * Counterpart of addMetadataSetToObject: the same MetadataServices setup and the same path and
     * metadataSet arguments, calling removeSetFromObject instead. The log line records neither
     * argument.
     */
    public static void removeSetFromObject(String path, String metadataSet, Callback<GenericCommandResponse> callback) {
        Retrofit removeSetFromObjectRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            removeSetFromObjectRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("removeSetFromObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = removeSetFromObjectRetrofit.create(MetadataServices.class);
        metadataServices.removeSetFromObject(joinCookies(), path, metadataSet).enqueue(callback);
        Timber.d("Starting POST Request : removeSetFromObject");
    }

    /**
     * Resets the password
     */
    public static void resetPassword(String url, String password, Callback<GenericCommandResponse> callback) {
        // Uses the caller's url as the base URL and sends only password, with no cookie string.
        // The password is not logged. The reply is parsed as XML into GenericCommandResponse.
        Retrofit resetPasswordRetrofit;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            resetPasswordRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("ResetPassword FAILED : %s", e.getMessage());
            return;
        }

        ResetPasswordService resetPasswordService = resetPasswordRetrofit.create(ResetPasswordService.class);
        resetPasswordService.resetPassword(password).enqueue(callback);
        Timber.d("Starting GET Request : ResetPassword");
    }

    /**
     * Sends path, metadataSet, the numeric shareId and the metadataFields map along with the
     * cookies. shareId is an int here, unlike the String share IDs the share methods take. How the
     * map's entries are put on the wire is set by the annotations on
     * MetadataServices.saveMetadataValues.
     */
    public static void saveMetadataValues(String path, String metadataSet, int shareId, Map<String, String> metadataFields, Callback<GenericCommandResponse> callback) {
        Retrofit saveMetadataValues;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            saveMetadataValues = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("saveMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = saveMetadataValues.create(MetadataServices.class);
        metadataServices.saveMetadataValues(joinCookies(), path, metadataSet, shareId, metadataFields).enqueue(callback);
        Timber.d("Starting POST Request : saveMetadataValues");
    }

    /**
     * Sends only the cookie string, with no filter argument, unlike searchProfiles. The XML reply
     * becomes a SearchGroupsResponse.
     */
    public static void searchGroups(Callback<SearchGroupsResponse> callback) {
        Retrofit searchGroupsRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            searchGroupsRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SearchGroups FAILED : %s", e.getMessage());
            return;
        }

        SearchGroupsService searchGroupsService = searchGroupsRetrofit.create(SearchGroupsService.class);
        searchGroupsService.searchGroups(joinCookies()).enqueue(callback);
        Timber.d("Starting POST Request : SearchGroups");
    }

    /**
     * Passes filter through unchanged with the cookies, and the XML reply becomes a
     * SearchProfilesResponse. The filter value appears in the log line.
     */
    public static void searchProfiles(String filter, Callback<SearchProfilesResponse> callback) {
        Retrofit searchProfilesRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            searchProfilesRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SearchProfiles FAILED : %s", e.getMessage());
            return;
        }
        SearchProfilesService searchProfilesService = searchProfilesRetrofit.create(SearchProfilesService.class);
        searchProfilesService.searchProfiles(joinCookies(), filter).enqueue(callback);
        Timber.d("Starting POST Request : SearchProfiles for filter %s", filter);
    }

    /**
     * Runs a search term request with an empty search term
     */
    public static void searchTerm(Callback<SearchTermResponse> callback) {

        // The term is fixed to the empty string and callers cannot choose it. doSearch is the
        // method here that takes a caller's term.
        String searchTerm = "";

        Retrofit searchTermRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            searchTermRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SearchTermSearch FAILED : %s", e.getMessage());
            return;
        }

        SearchTermService searchTermService = searchTermRetrofit.create(SearchTermService.class);
        searchTermService.searchTerm(joinCookies(), searchTerm).enqueue(callback);
        Timber.d("Starting POST Request : SearchTermSearch with parameter searchterm = %s", searchTerm);
    }

    /**
     * Builds no converter, so the callback gets the raw ResponseBody and must read and close it
     * itself. The six values go to SendEmailService after the cookies in the order friendlyName,
     * message, path, subject, to, shareId. Only path is logged.
     */
    public static void sendEmail(String friendlyName, String message, String path, String subject, String to, String shareId, Callback<ResponseBody> callback) {
        Retrofit sendEmailRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            sendEmailRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SendEmail FAILED : %s", e.getMessage());
            return;
        }

        SendEmailService sendEmailService = sendEmailRetrofit.create(SendEmailService.class);
        sendEmailService.sendEmail(joinCookies(), friendlyName, message, path, subject, to, shareId).enqueue(callback);
        Timber.d("Starting POST Request : SendEmail for email %s ", path);
    }

    /**
     * The four flags are ints, sent as given after shareId, and this method does not check their
     * range. The reply is parsed as a GenericCommandResponse.
     */
    public static void setAllowPublicAccess(String shareId, int allowPublic, int anybodyViewThumb, int anybodyDownloadsEtc, int anybodyPreventDownloadsEtc, Callback<GenericCommandResponse> callback) {
        Retrofit setAllowPublicAccess;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            setAllowPublicAccess = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SetAllowPublicAccess FAILED : %s", e.getMessage());
            return;
        }

        SetAllowPublicAccessService setAllowPublicAccessService = setAllowPublicAccess.create(SetAllowPublicAccessService.class);
        setAllowPublicAccessService.setAllowPublicAccess(joinCookies(), shareId, allowPublic, anybodyViewThumb, anybodyDownloadsEtc, anybodyPreventDownloadsEtc).enqueue(callback);
        Timber.d("Starting POST Request : Set Allow Public Access for shareId %s", shareId);
    }

    /**
     * Sends the four permission booleans in the fixed order view, upload, delete, share, after
     * shareId and groupId. All four have one type, so swapping two at a call site compiles
     * silently and sends the wrong permission.
     */
    public static void setGroupAccessForShare(String shareId, String groupId, boolean canView, boolean canUpload, boolean canDelete, boolean canShare, Callback<GenericCommandResponse> callback) {
        Retrofit setGroupAccessForShareRetrofit;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            setGroupAccessForShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SetGroupAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetGroupAccessForShareService setGroupAccessForShareService = setGroupAccessForShareRetrofit.create(SetGroupAccessForShareService.class);
        setGroupAccessForShareService.setGroupAccessForShare(joinCookies(), shareId, groupId, canView, canUpload, canDelete, canShare).enqueue(callback);
        Timber.d("Starting GET Request : SetGroupAccessForShare for shareid %1$s and groupId %2$s", shareId, groupId);
    }

    /**
     * Same shape as setGroupAccessForShare, with a user id in place of a group id.
     */
    public static void setUserAccessForShare(String shareId, String userId, boolean canView, boolean canUpload, boolean canDelete, boolean canShare, Callback<GenericCommandResponse> callback) {
        Retrofit setUserAccessForShareRetrofit;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            setUserAccessForShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("SetUserAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetUserAccessForShareService setUserAccessForShareService = setUserAccessForShareRetrofit.create(SetUserAccessForShareService.class);
        // As in the group variant, the booleans are positional, and their order (view, upload,
        // delete, share) has to be kept at every call site.
        setUserAccessForShareService.setUserAccessForShare(joinCookies(), shareId, userId, canView, canUpload, canDelete, canShare).enqueue(callback);
        Timber.d("Starting GET Request : SetUserAccessForShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    /**
     * Sends the share fields with the cookies, inserting the fixed string "DEFAULT" between
     * description and existingsharepassword. existingsharedatabasevalue is a long and the two
     * flags are ints; each is passed unchanged. The parsed reply is a ShareListResponse, the type
     * the share listing methods also deliver.
     */
    public static void updateShare(String shareid, String sharename, String description, String existingsharepassword, long existingsharedatabasevalue, int allowpublicaccess, int deletesharepassword, String add, Callback<ShareListResponse> callback) {
        Retrofit updateShareRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            updateShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("UpdateShare FAILED : %s", e.getMessage());
            return;
        }

        UpdateShareService updateShareService = updateShareRetrofit.create(UpdateShareService.class);
        // "DEFAULT" sits in the fifth service parameter. Adding or removing a parameter on
        // UpdateShareService means reworking this positional list.
        updateShareService.updateShare(joinCookies(), shareid, sharename, description, "DEFAULT", existingsharepassword, existingsharedatabasevalue, allowpublicaccess, deletesharepassword, add).enqueue(callback);
        Timber.d("Starting POST Request : Update Share for path %s", description);
    }

    /**
     * Sends path, parentId, commentText and revision with the cookies. The reply is parsed into
     * CommentsResponse, the same type getCommentsForItem delivers, so both can share one callback
     * type.
     */
    public static void addCommentForItem(String path, String parentId, String commentText, String revision, Callback<CommentsResponse> callback) {
        Retrofit addCommentForItemRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            addCommentForItemRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("AddCommentForItem FAILED : %s", e.getMessage());
            return;
        }

        AddCommentForItemService addCommentForItemService = addCommentForItemRetrofit.create(AddCommentForItemService.class);
        addCommentForItemService.addComment(joinCookies(), path, parentId, commentText, revision).enqueue(callback);
        Timber.d("Starting POST Request : AddCommentForItem for path %s", path);
    }

    /**
     * upload a file to the server
     *
     * @param serverUrl the base server URL
     * @param relativePath the path to upload the file to
     * @param file    The file to upload
     */
    public static Call<String> uploadFile(String serverUrl, String relativePath, Uri fileUri, File file, Callback<String> callback) {
        // Returns the queued Call so the caller can cancel the upload, or null when serverUrl is
        // rejected, in which case callback is never called. The request runs on its own
        // OkHttpClient rather than AppState.httpClient. The cookie string is still attached as a
        // service argument through joinCookies.
        Retrofit uploadFileRetrofit;

        try {
            OkHttpClient uploadFileWorker = new OkHttpClient();

            // The one-request limit applies only to this call's client, since each upload creates
            // a new one.
            uploadFileWorker.dispatcher().setMaxRequests(1);

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(serverUrl);
            retrofitBuilder.client(uploadFileWorker);
            // This uses a different converter factory from most methods here. getAuthUrl, the
            // other method whose callback takes a String, uses the same one.
            retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
            uploadFileRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("UploadFile FAILED : %s", e.getMessage());
            return null;
        }

        Headers.Builder headerBuilder = new Headers.Builder();
        // addUnsafeNonAscii allows a file name with non-ASCII characters into the header, which
        // Headers.Builder.add would reject. The name is placed between quotes as is: for
        // report.pdf the value is form-data; name="file"; filename="report.pdf". These headers
        // must not include Content-Type or Content-Length, because MultipartBody.Part.create
        // throws IllegalArgumentException for either. The part's type comes from the body instead.
        headerBuilder.addUnsafeNonAscii("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\"");

        // The MIME type comes from the content resolver for fileUri while the bytes are read from
        // file, so both must refer to the same content. A type the resolver doesn't know (null)
        // leaves the part without one.
        String mimeType = AppState.getInstance().contentResolver.getType(fileUri);

        // These three ints are sent with the fixed values 0, 0 and 1, in the order the service
        // declares after relativePath. The method gives callers no way to change them.
        int forceOverwrite = 0;
        int cancelIfExists = 0;
        int populateErrors = 1;

        // MediaType.parse returns null for a string it cannot parse, so a malformed type also
        // leaves the part untyped. The body reads file only when the request is written. A file
        // that is missing or unreadable at that moment therefore reaches callback as an
        // IOException in onFailure, not as an exception here.
        RequestBody fileRequestBody = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        MultipartBody.Part filePart = MultipartBody.Part.create(headerBuilder.build(), fileRequestBody);
        UploadFileService uploadFileService = uploadFileRetrofit.create(UploadFileService.class);
        // The literal "explorer" is sent unchanged as the argument right after the cookies, ahead
        // of relativePath.
        Call<String> call = uploadFileService.uploadFile(joinCookies(), "explorer", relativePath, forceOverwrite, cancelIfExists, populateErrors, filePart);
        call.enqueue(callback);
        Timber.d("Starting POST Request : UploadFile to destinationPath %s", relativePath);
        // The returned object is the same Call that was enqueued. Cancelling it stops the upload,
        // and Retrofit then reports the cancellation to callback through onFailure.
        return call;
    }

    /**
     * Add a group to a share
     */
    public static void addGroupToShare(String shareId, String groupId, Callback<GenericCommandResponse> callback) {
        // Sends shareId and groupId with the cookies, and the XML reply becomes a
        // GenericCommandResponse. deleteGroupFromShare takes the same pair through its own
        // service.
        Retrofit addGroupToShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            addGroupToShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("AddGroupToShare FAILED : %s", e.getMessage());
            return;
        }

        AddGroupToShareService addGroupToShareService = addGroupToShareRetrofit.create(AddGroupToShareService.class);
        addGroupToShareService.addGroupToShare(joinCookies(), shareId, groupId).enqueue(callback);
        Timber.d("Starting POST Request : AddGroupToShare for shareid %s", groupId);
    }

    /**
     * Calls MetadataServices.addSetToFileObject with path and metadataSet. removeSetFromObject
     * sends the same pair through the same service interface.
     */
    public static void addMetadataSetToObject(String path, String metadataSet, Callback<GenericCommandResponse> callback) {
        Retrofit addSetToFileObjectRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            addSetToFileObjectRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("addMetadataSetToObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = addSetToFileObjectRetrofit.create(MetadataServices.class);
        metadataServices.addSetToFileObject(joinCookies(), path, metadataSet).enqueue(callback);
        Timber.d("Starting POST Request : addMetadataSetToObject");
    }

    /**
     * Add a user to a share
     */
    public static void addUserToShare(String share, String userId, Callback<GenericCommandResponse> callback) {
        // Same setup as addGroupToShare, with share and userId as the request values after the
        // cookies. The reply is a GenericCommandResponse.
        Retrofit addUserToShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            addUserToShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("AddUserToShare FAILED : %s", e.getMessage());
            return;
        }

        AddUserToShareService addUserToShareService = addUserToShareRetrofit.create(AddUserToShareService.class);
        addUserToShareService.addUserToShare(joinCookies(), share, userId).enqueue(callback);
        Timber.d("Starting POST Request : AddUserToShare for shareid %s", userId);
    }

    /**
     * Create a new folder with the given path and name
     */
    public static void createFolder(String projectName, String path, String folderName, Callback<GenericCommandResponse> callback) {
        // projectName is used as the base URL, so it must be a full URL that passes Retrofit's
        // check, ending in "/" when it has a path. path and folderName are sent as request values,
        // and failures of that check end the method without calling callback.
        Retrofit createFolderRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(projectName);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            createFolderRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("CreateFolder FAILED : %s", e.getMessage());
            return;
        }

        CreateFolderService createFolderService = createFolderRetrofit.create(CreateFolderService.class);
        createFolderService.createFolder(joinCookies(), path, folderName).enqueue(callback);
        Timber.d("Starting POST Request : CreateFolder for path %s and folder name %s", path, folderName);
    }

    /**
     * Delete a file on the server
     *
     * @param serverUrl base address of the server.
     * @param filePath  the path on the server to delete
     */
    public static void deleteFile(String serverUrl, String filePath) {
        // Runs the delete synchronously with execute and returns nothing. There is no callback,
        // the response is discarded, and an IOException is only printed. Because execute blocks
        // the calling thread, this has to be called off the Android main thread, where a network
        // call throws NetworkOnMainThreadException, which this method does not catch.
        Retrofit deleteFileRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(serverUrl);
            retrofitBuilder.client(AppState.getInstance().httpClient);
            deleteFileRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DeleteFile FAILED : %s", e.getMessage());
            return;
        }

        // name is the text after the last "/". For /docs/a/report.pdf the split gives "", docs, a,
        // report.pdf, so name is report.pdf, and the next line cuts at index 8 to give path
        // /docs/a/. split drops trailing empty strings, so /docs/a/ yields name a and path /docs/.
        // A string with no "/" gives a name equal to the whole string and an empty path.
        String name = filePath.split("/")[filePath.split("/").length - 1];
        String path = filePath.substring(0, filePath.lastIndexOf(name));

        DeleteFileService deleteFileService = deleteFileRetrofit.create(DeleteFileService.class);
        try {
            // execute blocks until the server answers or the connection fails. The joined cookies
            // are read just before the request is sent.
            deleteFileService.deleteFile(joinCookies(), name, path).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after execute has returned, so despite its wording it marks the end of the request,
        // whether it succeeded or failed.
        Timber.d("Starting POST Request : DeleteFile for path %s", filePath);
    }

    /**
     * Remove a group from a share
     */
    public static void deleteGroupFromShare(String shareId, String groupId, Callback<GenericCommandResponse> callback) {
        // Sends shareId and groupId with the cookies through DeleteGroupFromShareService, and the
        // XML reply becomes a GenericCommandResponse.
        Retrofit deleteGroupFromShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            deleteGroupFromShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DeleteGroupFromShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteGroupFromShareService deleteGroupFromShareService = deleteGroupFromShareRetrofit.create(DeleteGroupFromShareService.class);
        deleteGroupFromShareService.deleteGroupFromShare(joinCookies(), shareId, groupId).enqueue(callback);
        Timber.d("Starting GET Request : DeleteGroupFromShare for shareid %1$s and groupid %2$s", shareId, groupId);
    }

    /**
     * Here url is not the base URL. The base comes from AppState's server URL, and url is passed
     * to the service as a request value after the cookies.
     */
    public static void deleteShare(String url, Callback<GenericCommandResponse> callback) {
        Retrofit deleteShareRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            deleteShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DeleteShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteShareService deleteShareService = deleteShareRetrofit.create(DeleteShareService.class);
        deleteShareService.deleteShare(joinCookies(), url).enqueue(callback);
        Timber.d("Starting POST Request : DeleteShare for shareId %s", url);
    }

    /**
     * Remove a user from a share
     */
    public static void deleteUserFromShare(String shareId, String userId, Callback<GenericCommandResponse> callback) {
        // Mirror of deleteGroupFromShare with userId in place of groupId. The reply is a
        // GenericCommandResponse.
        Retrofit setUserAccessForShareRetrofit;
        try { //create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            setUserAccessForShareRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DeleteUserFromShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteUserFromShareService deleteUserFromShareService = setUserAccessForShareRetrofit.create(DeleteUserFromShareService.class);
        deleteUserFromShareService.deleteUserFromShare(joinCookies(), shareId, userId).enqueue(callback);
        Timber.d("Starting GET Request : DeleteUserFromShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    /**
     * Starts a search with the provided searchterm, path and searchincontents parameter
     */
    public static void doSearch(String searchterm, String path, boolean searchincontents, Callback<DoSearchResponse> callback) {
        // Sends searchterm and path with three int flags after them. filter and
        // detectduplicatefiles are fixed at 0, and searchincontent is 1 when searchincontents is
        // true, otherwise 0.
        Retrofit doSearchRetrofit;
        try {//create the Retrofit properties
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            doSearchRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DoSearch FAILED : %s", e.getMessage());
            return;
        }

        int filter = 0;
        int detectduplicatefiles = 0;
        // The boolean becomes 1 or 0 here, so the service receives an int rather than a boolean.
        int searchincontent = searchincontents ? 1 : 0;

        DoSearchService doSearchService = doSearchRetrofit.create(DoSearchService.class);
        doSearchService.doSearch(joinCookies(), searchterm, path, filter, detectduplicatefiles, searchincontent).enqueue(callback);
        Timber.d("Starting POST Request : DoSearch with parameter searchterm = %s", searchterm);
    }

    /**
     * Like sendEmail, this adds no converter, and the raw ResponseBody reaches the callback.
     */
    public static void docConvert(String path, Callback<ResponseBody> callback) {
        Retrofit docconvert;

        try {
            Retrofit.Builder docConvertRetrofitBuilder = new Retrofit.Builder();
            docConvertRetrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            docConvertRetrofitBuilder.client(AppState.getInstance().httpClient);
            docconvert = docConvertRetrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DocConvert FAILED : %s", e.getMessage());
            return;
        }

        DocConvertService docConvertService = docconvert.create(DocConvertService.class);
        // Sends path with the cookies. The raw body reaches callback unread, and the callback has
        // to close it once it has been read.
        docConvertService.docconvert(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : DocConvert for path %s", path);
    }

    /**
     * download a file from the server
     *
     * @param serverUrl       the base server URL
     * @param fullServerPath  the file to download
     */
    public static Call<ResponseBody> downloadFile(String serverUrl, String fullServerPath, Callback<ResponseBody> callback) {
        // Returns the queued Call so the caller can cancel the download, or null when serverUrl is
        // rejected, in which case callback is never called. No converter is added, so callback
        // receives the raw ResponseBody, which the caller must read and close.
        Retrofit downloadFileRetrofit;

        try {
            // Like uploadFile, each download gets its own client with a one-request dispatcher.
            // The limit therefore does not serialize separate downloads, and the shared client's
            // settings do not apply.
            OkHttpClient downloadFileWorker = new OkHttpClient();

            downloadFileWorker.dispatcher().setMaxRequests(1);

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(serverUrl);
            retrofitBuilder.client(downloadFileWorker);
            downloadFileRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("DownloadFile FAILED : %s", e.getMessage());
            return null;
        }
        // filename is the last "/" segment. /docs/report.pdf gives report.pdf, and a path with no
        // "/" gives the whole string. /docs/ gives docs, because split drops the trailing empty
        // string.
        String[] pieces = fullServerPath.split("/");
        String filename = pieces[pieces.length - 1];

        DownloadFileService downloadFileService = downloadFileRetrofit.create(DownloadFileService.class);
        // The fixed 1 is sent before fullServerPath, and the derived filename after it, all
        // following the cookies.
        Call<ResponseBody> call = downloadFileService.downloadFile(joinCookies(), 1, fullServerPath, filename);
        call.enqueue(callback);
        Timber.d("Starting POST Request : DownloadFile with path %s", fullServerPath);
        return call;
    }

    /**
     * Check if a specific file/folder exists
     */
    public static void fileExists(String url, String path, Callback<GenericCommandResponse> callback) {
        // Uses the caller's url as the base URL instead of AppState's, with the cookies from
        // joinCookies. path is the only request value, and the reply is a GenericCommandResponse.
        Retrofit fileExistsRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            fileExistsRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("FileExists FAILED : %s", e.getMessage());
            return;
        }

        FileExistsService fileExistsService = fileExistsRetrofit.create(FileExistsService.class);
        fileExistsService.fileExists(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : FileExists for path %s", path);
    }

    public static void fileInfo(String url, String file, Callback<FileInfoResponse> callback) {
        // Like fileExists, this targets url instead of AppState's server URL.
        Retrofit fileInfoRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            fileInfoRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("FileInfo FAILED : %s", e.getMessage());
            return;
        }

        FileInfoService fileInfoService = fileInfoRetrofit.create(FileInfoService.class);
        // file is sent as is with the cookies, and the XML reply becomes a FileInfoResponse.
        fileInfoService.fileInfo(joinCookies(), file).enqueue(callback);
        Timber.d("Starting POST Request : FileInfo for file %s", file);
    }

    /**
     * get access details for a specific file/folder
     */
    public static Call getAccessDetails(String url, String path, Callback<GetAccessDetailsResponse> callback) {
        // Returns the queued Call so a caller can cancel it, typed without a parameter in the
        // signature. It returns null when url is rejected. url is the base URL and path the
        // request value.
        Retrofit getAccessDetailsRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getAccessDetailsRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetAccessDetails FAILED : %s", e.getMessage());
            return null;
        }

        GetAccessDetailsService accessDetailsService = getAccessDetailsRetrofit.create(GetAccessDetailsService.class);
        Call<GetAccessDetailsResponse> call = accessDetailsService.getAccessDetails(joinCookies(), path);
        call.enqueue(callback);
        Timber.d("Starting GET Request : GetAccessDetails for path %s", path);
        return call;
    }

    /**
     * Sends path with the cookies and parses the XML reply into GetActivityStreamResponse. The log
     * line does not record path.
     */
    public static void getActivityStream(String path, Callback<GetActivityStreamResponse> callback) {
        Retrofit getActivityStreamRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getActivityStreamRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetActivityStream FAILED : %s", e.getMessage());
            return;
        }

        GetActivityStreamService getActivityStreamService = getActivityStreamRetrofit.create(GetActivityStreamService.class);
        getActivityStreamService.getActivityStream(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : GetActivityStream");
    }

    /**
     * Like uploadFile, this uses the converter for a String result, but it goes through the
     * shared client.
     */
    public static void getAuthUrl(Callback<String> callback) {
        Retrofit getAuthUrlRetrofit;


        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getAuthUrlRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetAuthUrl FAILED : %s", e.getMessage());
            return;
        }

        GetAuthUrlService getAuthUrlService = getAuthUrlRetrofit.create(GetAuthUrlService.class);
        // Only the cookie string is sent. The scalars converter hands the body to callback as a
        // String, with no XML parsing.
        getAuthUrlService.getAuthUrl(joinCookies()).enqueue(callback);
        Timber.d("Starting GET Request : GetAuthUrl");
    }

    /**
     * Sends path followed by the fixed value 1, with the cookies, and parses the reply into
     * GetMetadataSetsResponse.
     */
    public static void getAvailableMetadataSets(String path, Callback<GetMetadataSetsResponse> callback) {
        Retrofit getAvailableMetadataSetsRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getAvailableMetadataSetsRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("getAvailableMetadataSets FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = getAvailableMetadataSetsRetrofit.create(MetadataServices.class);
        metadataServices.getAvailableMetadataSets(joinCookies(), path, 1).enqueue(callback);
        Timber.d("Starting POST Request : getAvailableMetadataSets");

    }

    /**
     * Uses MetadataServices like the metadata-set methods but sends only the cookie string. The
     * XML reply becomes GetColorTagsResponse.
     */
    public static void getColorTags(Callback<GetColorTagsResponse> callback) {
        Retrofit getColorTagsRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getColorTagsRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetColorTags FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = getColorTagsRetrofit.create(MetadataServices.class);
        metadataServices.getColorTags(joinCookies()).enqueue(callback);
        Timber.d("Starting GET Request : GetColorTags");

    }

    /**
     * Sends path with the cookies. The reply uses CommentsResponse, the type addCommentForItem
     * also delivers, so both can share one callback type.
     */
    public static void getCommentsForItem(String path, Callback<CommentsResponse> callback) {
        Retrofit getCommentsForItemRetrofit = null;
        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getCommentsForItemRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetCommentsForItem FAILED : %s", e.getMessage());
            return;
        }

        GetCommentsForItemService commentsForItemService = getCommentsForItemRetrofit.create(GetCommentsForItemService.class);
        commentsForItemService.getCommentsForItem(joinCookies(), path).enqueue(callback);
        Timber.d("Starting POST Request : GetCommentsForItem for path %s", path);
    }

    /**
     * Gets the direct download link for the provided path
     */
    public static void getSharedLink(String path, Callback<GenericCommandResponse> callback) {
        // The service method called is getDirectLink, with the cookies and path as its arguments.
        // The XML reply arrives as a GenericCommandResponse.
        Retrofit getSharedLinkRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getSharedLinkRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetSharedLink FAILED : %s", e.getMessage());
            return;
        }

        GetSharedLinkService getSharedLinkService = getSharedLinkRetrofit.create(GetSharedLinkService.class);
        getSharedLinkService.getDirectLink(joinCookies(), path).enqueue(callback);
        Timber.d("Starting GET Request : GetSharedLink for path %s", path);
    }

    public static void getDiskUsage(Callback<DiskUsageResponse> callback) {
        Retrofit getDiskUsageRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getDiskUsageRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetDiskUsage FAILED : %s", e.getMessage());
            return;
        }

        // The value 2 is sent for detectduplicatefiles, whereas doSearch sends 0 for the
        // parameter of the same name.
        int detectduplicatefiles = 2;
        DashboardServices dashboardServices = getDiskUsageRetrofit.create(DashboardServices.class);
        // DashboardServices is built fresh here, as in getShares, and the reply is parsed into
        // DiskUsageResponse.
        dashboardServices.getDiskUsage(joinCookies(), detectduplicatefiles).enqueue(callback);
        Timber.d("Starting GET Request : GetDiskUsage");
    }

    /**
     * Gets the email subject for a share
     */
    public static void getEmailSubject(String url, String shareid, Callback<GetEmailSubjectResponse> callback) {
        // The url argument is not the base URL. The base is AppState's server URL, and url is sent
        // as a request value together with shareid.
        Retrofit getEmailSubjectRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            getEmailSubjectRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetEmailSubject FAILED : %s", e.getMessage());
            return;
        }

        GetEmailSubjectService getEmailSubjectService = getEmailSubjectRetrofit.create(GetEmailSubjectService.class);
        getEmailSubjectService.getEmailSubject(joinCookies(), url, shareid).enqueue(callback);
        Timber.d("Starting POST Request : GetEmailSubject for email %s ", shareid);
    }

    /**
     * Gets the email template for a share
     */
    public static void getEmailTemplate(String filefolder, String action1, String shareid, String userid, Callback<ResponseBody> callback) {
        // Adds no converter, so the template arrives as a raw ResponseBody for the caller to read
        // and close. filefolder, action1, shareid and userid are sent in that order after the
        // cookies.
        Retrofit getEmailTemplateRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(AppState.getInstance().getServerUrl());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getEmailTemplateRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetEmailTemplate FAILED : %s", e.getMessage());
            return;
        }

        GetEmailTemplateService getEmailTemplateService = getEmailTemplateRetrofit.create(GetEmailTemplateService.class);
        getEmailTemplateService.getEmailTemplate(joinCookies(), filefolder, action1, shareid, userid).enqueue(callback);
        Timber.d("Starting POST Request : GetEmailTemplate for share %s and user %s", shareid, userid);
    }

    /**
     * Uses GetFileListService rather than a separate favorites service, with the caller's url as
     * base and shareId as the request value. Returns the queued Call so it can be cancelled, or
     * null when url is rejected.
     */
    public static Call getFavoritesList(String url, String shareId, Callback<GetFavoritesListResponse> callback) {
        Retrofit getFavoritesListRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);

            getFavoritesListRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetFavoritesList FAILED : %s", e.getMessage());
            return null;
        }
        GetFileListService getFileListService = getFavoritesListRetrofit.create(GetFileListService.class);
        Call<GetFavoritesListResponse> call = getFileListService.getFavoritesList(joinCookies(), shareId);
        call.enqueue(callback);
        Timber.d("Starting GET Request : GetFavoritesList with name %s", shareId);
        return call;
    }

    /**
     * Returns the queued Call for cancelling, or null if url is rejected, in which case callback
     * is never called. The caller's url is the base URL, and path is the request value.
     */
    public static Call getFileList(String url, String path, Callback<GetFileListResponse> callback) {
        Retrofit getFileListRetrofit;

        try {
            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(url);
            retrofitBuilder.addConverterFactory(SimpleXmlConverterFactory.create());
            retrofitBuilder.client(AppState.getInstance().httpClient);
            getFileListRetrofit = retrofitBuilder.build();
        } catch (IllegalArgumentException e) {
            Timber.d("GetFileList FAILED : %s", e.getMessage());
            return null;
        }

        // getAllResults, depth and invalidateCache are all fixed at 1 and sent in this order after
        // path. The method gives callers no way to change them.
        int getAllResults = 1;
        int depth = 1;
        int invalidateCache = 1;
        GetFileListService getFileListService = getFileListRetrofit.create(GetFileListService.class);
        Call<GetFileListResponse> call = getFileListService.getFileList(joinCookies(), path, getAllResults, depth, invalidateCache);
        call.enqueue(callback);
        Timber.d("Starting POST Request : GetFileList with path %s", path);
        return call;
    }
}
