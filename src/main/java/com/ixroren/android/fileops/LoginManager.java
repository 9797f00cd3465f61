/*
 * Runs a login as a chain of tagged HTTP requests that all report back to onNetworkCallComplete,
 * which dispatches on request.tag. login and loginLocal send the credentials. The result code then
 * leads to a secret-question step, a two-factor prompt, a failure, or straight to a system-status
 * fetch. SSO profiles skip the credential request: their cookies are added to the cookie store and
 * the client is registered for remote commands. The status reply stores server details in AppState
 * and the profile, then either finishes or starts a RemoteCommandHandler whose onFinished gives
 * the final result. The caller hears every outcome only through listener.onLoginResult, and reads
 * errorMessage, redirectRequired and redirectUrl from this object after a failure.
 */
package com.ixroren.android.fileops;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.ixroren.android.AppState;
import com.ixroren.android.CookieHolder;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.RequestMethod;
import com.ixroren.android.ResponseParser;
import com.ixroren.android.network.HttpRequest;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.util.ApiRequests;
import com.ixroren.android.util.AnalyticsLogger;
import com.ixroren.android.util.DialogHelper;
import com.ixroren.android.util.FileCloudUtils;
import com.ixroren.android.util.FileUtils;

import kotlin.Unit;

import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import timber.log.Timber;
import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

public class LoginManager implements HttpRequest.NetworkCallback, RemoteCommandHandler.Callback {
    /**
     * Must be set before login, because the SSO callbacks and the no-RMC status branch call it
     * without checking for null.
     */
    public LoginListener listener;
    /**
     * Set by login or loginLocal; the system-status reply adds "displayname" and "email" to it.
     */
    public PropertyMap profile;
    /**
     * Holds the failure text for the listener; some paths set it to an empty string, and some
     * failures leave it unchanged.
     */
    public String errorMessage;
    /**
     * Set only by the SSO path, when the server answers 307, reports an authentication failure, or
     * cannot be reached; redirectUrl then holds the profile's server.
     */
    public boolean redirectRequired;
    public String redirectUrl;
    // Remote Command Related.
    RemoteCommandHandler remoteClient = null;
    private Context context;
    private HttpRequest currentRequest;
    /**
     * The two-factor token taken from the message of a result-3 reply, sent back with the code.
     */
    private String token;
    /**
     * The user id, kept so that submitTwoFactorCode can send it after the first request has
     * finished.
     */
    private String account;

    public LoginManager(Context context) {
        this.context = context;
    }

    /**
     * Returns Unit because it is passed as a Kotlin function to the security-code dialog; it
     * reports failure without setting errorMessage.
     */
    private Unit onCancelled() {
        if (listener != null)
            listener.onLoginResult(false, this, false);
        return Unit.INSTANCE;
    }

    private HttpRequest addClientInfo(HttpRequest request) {
        @SuppressLint("HardwareIds") String id = Settings.Secure.getString(AppState.getInstance().contentResolver, Settings.Secure.ANDROID_ID);
        // The ANDROID_ID hash fills the high 64 bits and the low bits are zero, so a device always
        // gets the same id; e.g. hash 1 gives "00000000-0000-0001-0000-000000000000".
        UUID uuid = new UUID(id.hashCode(), 0L);

        // Stored in AppState so later remote-command code can use the same id.
        AppState.getInstance().remoteClientId = uuid.toString();
        request.addParam("remote_client_id", uuid.toString());
        request.addParam("remote_client_api_level", "4");

        String displayName = "Android-"
                + android.os.Build.BRAND + "-" + android.os.Build.MODEL;
        Timber.d("RMC DISPLAYNAME = " + displayName);
        request.addParam("remote_client_disp_name", displayName);

        request.addParam("remote_client_os_type", "Android");

        // If reading appVersion throws, the failure is reported to the listener, but the other
        // parameters are still added and the request is returned.
        try {
            request.addParam("remote_client_app_version", AppState.getInstance().appVersion);
        } catch (Exception e) {
            Timber.d("Exception " + e.toString());
            errorMessage = "";
            if (listener != null)
                listener.onLoginResult(false, this, false);
        }

        request.addParam("remote_client_os_version", "" + Build.VERSION.RELEASE);

        return request;
    }

    /**
     * The common step after any successful authentication; its reply is parsed under the
     * GET_SYSTEM_STATUS_TAG branch.
     */
    private void fetchSystemStatus() {
        String url = profile.get("server") + "/core/getsystemstatus";
        currentRequest = new HttpRequest(url, RequestMethod.GET, this);
        currentRequest.tag = "GET_SYSTEM_STATUS_TAG";
        currentRequest.execute();
    }

    /**
     * Called by the security-code dialog with the code the user typed; it reuses account and token
     * from the earlier login reply.
     */
    private Unit submitTwoFactorCode(String code) {
        try {
            String url = profile.get("server") + "/core/2falogin";
            currentRequest = new HttpRequest(url, RequestMethod.POST, this);
            currentRequest.tag = "AUTH_2FA_TAG";
            currentRequest.addParam("userid", account);
            currentRequest.addParam("code", code);
            currentRequest.addParam("token", token);
            Timber.d("Submitting 2FA code");

            currentRequest = addClientInfo(currentRequest);

            currentRequest.execute();
        } catch (Exception ex) {
            Timber.d("Exception " + ex.toString());
        }
        return Unit.INSTANCE;
    }

    /**
     * Answers the server's secret question, which comes from a result-2 message, with the
     * profile's "remoteans" and the SHA-1 hex of the password.
     */
    private void authenticateProfile(String question) {

        try {
            String url = profile.get("server") + "/core/authenticateprofile";
            currentRequest = new HttpRequest(url, RequestMethod.POST, this);
            currentRequest.tag = "AUTH_PROFILE_TAG";
            currentRequest.addParam("password",
                    FileCloudUtils.sha1Hex(profile.get("password")));
            currentRequest.addParam("secretqn", Uri.encode(question));
            currentRequest.addParam("secretans", profile.get("remoteans"));
            currentRequest.execute();
        } catch (Exception e) {
            Timber.d("Exception " + e.toString());
        }
    }

    private void loginWithSso(final PropertyMap sso) {
        AnalyticsLogger.logLogin("sso");
        // ssocookies is split on ";" and each part on the first "=", e.g. "a=1;t=x=y" gives
        // cookies a=1 and t=x=y, and parts without "=" are skipped.
        for (String cookie : sso.get("ssocookies").split(";")) {
            if (FileUtils.isNullOrEmpty(cookie) || cookie.split("=").length < 2) continue;
            String name = cookie.split("=", 2)[0], value = cookie.split("=", 2)[1];
            HttpCookie nCookie = new HttpCookie(name, value);
            // Version 0 marks these as Netscape-style cookies.
            nCookie.setVersion(0);
            try {
                // Cookies are filed under the server URI in the shared CookieHolder store, so
                // later requests to that server carry them; an unparsable server URI is logged and
                // skipped.
                CookieHolder.getInstance().cookieManager.getCookieStore().add(new URI(sso.get("server")), nCookie);
            } catch (URISyntaxException ex) {
                Timber.d(ex.getMessage());
            }
        }
        ApiRequests.registerClientForRmc(sso.get("server"), sso.get("ssocookies"), sso.get("account"),
                new Callback<GenericCommandResponse>() {
                    @Override
                    public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                        // 404 is taken to mean the server has no SSO registration endpoint.
                        if (response.code() == 404) {
                            errorMessage = context.getString(R.string.sso_server_incompatible);
                            if (listener != null) listener.onLoginResult(false, LoginManager.this, false);
                        } else if(response.isSuccessful() || response.code() == 307) {
                            // A 307, or a command type of "AuthenticationFailed" in either
                            // spelling, asks the caller to redirect the user to the server for SSO
                            // sign-in.
                            if (response.code() == 307 || response.body().getCommand().getType().equals("AuthenticationFailed") ||
                                    response.body().getCommand().getType().equals("Authentication Failed")) {
                                redirectRequired = true;
                                redirectUrl = sso.get("server");
                                listener.onLoginResult(false, LoginManager.this, false);
                            } else fetchSystemStatus();
                        } else {
                            Timber.d("SSO login failed : %s", response.errorBody() == null ? "" : response.errorBody().toString());
                            listener.onLoginResult(false, LoginManager.this, false);
                        }
                    }

                    @Override
                    public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                        Timber.d("SSO login failed : %s", t.getMessage());
                        // A network failure is also handled as a redirect to the server.
                        redirectRequired = true;
                        redirectUrl = sso.get("server");
                        listener.onLoginResult(false, LoginManager.this, false);
                    }
                });
    }

    private void show2faPrompt() {
        // The dialog calls submitTwoFactorCode with the entered code, or onCancelled; it is shown
        // again after a wrong code.
        DialogHelper.Companion.showSecurityCodeDialog(context, this::submitTwoFactorCode, this::onCancelled);
    }


    /**
     * Always returns true; the real outcome reaches the caller through the listener, after
     * onNetworkCallComplete handles the reply.
     */
    public boolean loginLocal(PropertyMap profile) {
        Timber.d("Logging in...");
        this.profile = profile;

        boolean isAdmin = true;
        try {
            String url;

            if (null == AppState.getInstance().localUrl) {
                errorMessage = "";
                if (listener != null)
                    listener.onLoginResult(false, this, false);
            }

            url = AppState.getInstance().localUrl + "/core/loginprofile";
            // A profile with "isadmin" equal to "0" logs in as a guest; any other value uses the
            // profile endpoint, and a missing key throws and is reported as a failure.
            if (profile.get("isadmin").equalsIgnoreCase("0")) {
                url = AppState.getInstance().localUrl + "/core/loginguest";
                isAdmin = false;
            }

            currentRequest = new HttpRequest(url, RequestMethod.POST, this);
            // This tag makes a successful reply set useLocalUrl, so later requests use the local
            // address.
            currentRequest.tag = "LOCAL_LOGIN_COMMAND_TAG";

            account = profile.get("account");
            // admin profiles send the hashed password, guests the encoded one
            if (isAdmin) {
                currentRequest.addParam("profile",
                        profile.get("account"));
                currentRequest.addParam("password",
                        FileCloudUtils.sha1Hex(profile.get("password")));
            } else {
                currentRequest.addParam("userid",
                        profile.get("account"));
                currentRequest.addParam("password",
                        Uri.encode(profile.get("password")));
            }
            // safemode and autologin are always sent as "0".
            currentRequest.addParam("safemode", "0");
            currentRequest.addParam("autologin", "0");

            currentRequest.execute();

        } catch (Exception e) {
            Timber.d("Exception " + e.toString());
            errorMessage = "";
            if (listener != null)
                listener.onLoginResult(false, this, false);
        }

        return true;
    }

    public void login(PropertyMap profile) {
        this.profile = profile;
        String accountType = profile.get("accounttype");

        // Only the exact value "SSO" takes the SSO path.
        if (!FileUtils.isNullOrEmpty(accountType) && accountType.equals("SSO")) {
            loginWithSso(profile);
            return;
        }

        try {
            account = profile.get("account");
            String url = profile.get("server") + "/core/loginguest";
            currentRequest = new HttpRequest(url, RequestMethod.POST, this);
            currentRequest.tag = "LOGIN_COMMAND_TAG";
            currentRequest.addParam("userid", profile.get("account"));

            // A stored device-code token is sent in place of the password, and the analytics label
            // records which one was used.
            if (!FileUtils.isNullOrEmpty(profile.get("devicecodetoken"))) {
                AnalyticsLogger.logLogin("dca");
                currentRequest.addParam("dsc", profile.get("devicecodetoken"));
            } else {
                AnalyticsLogger.logLogin("password");
                currentRequest.addParam("password", Uri.encode(profile.get("password")));
            }
            currentRequest.addParam("safemode", "0");
            currentRequest.addParam("autologin", "0");

            // Client identity is added to server logins and 2FA submissions, but not to
            // loginLocal.
            currentRequest = addClientInfo(currentRequest);

            currentRequest.execute();
        } catch (Exception e) {
            Timber.d("Exception " + e.toString());
            errorMessage = "";
            if (listener != null)
                listener.onLoginResult(false, this, false);

        }
    }

    /**
     * All tagged requests report here; every transport failure, for any tag, ends in the else
     * branch at the bottom.
     */
    @Override
    public void onNetworkCallComplete(boolean wasSuccessful, HttpRequest request) {
        if (wasSuccessful) {

            if (request.tag.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG")
                    || request.tag.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
                ResponseParser parser = new ResponseParser();

                try {
                    parser.parse(new ByteArrayInputStream(
                                    request.responseBody.toByteArray()),
                            "command"
                    );
                    PropertyMap results = parser.items.get(0);
                    // Result "1" means logged in, "2" means a secret question in "message" is
                    // needed, "3" starts two-factor, and any other result uses "message" as the
                    // error.
                    if (results.get("result").equalsIgnoreCase("1")) {
                        if (request.tag.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG"))
                            AppState.getInstance().useLocalUrl = true;
                        // With no listener the chain stops here, because there is no one to report
                        // the outcome to.
                        if (listener != null) {
                            fetchSystemStatus();
                        }
                    } else if (results.get("result").equalsIgnoreCase("2")) {
                        if (!FileUtils.isNullOrEmpty(profile.get("remoteans"))) {
                            authenticateProfile(results.get("message"));
                        } else {
                            Timber.d("Remote answer for question required : "
                                    + results.get("message"));
                            errorMessage = "Remote answer for question ["
                                    + results.get("message") + "] needed!";
                            if (listener != null)
                                listener.onLoginResult(false, this, false);
                        }
                    } else if (results.get("result").equalsIgnoreCase("3")) {
                        // two-factor code required; the message carries the token
                        this.token = results.get("message");
                        show2faPrompt();
                    } else {
                        errorMessage = results.get("message");
                        if (listener != null)
                            listener.onLoginResult(false, this, false);
                    }
                } catch (Exception e) {
                    Timber.d("LoginHandler: Unknown Response for Tag: "
                            + request.tag + " Exception " + e.toString());
                    if (listener != null)
                        listener.onLoginResult(false, this, false);
                }
            }

            if (request.tag.equalsIgnoreCase("AUTH_PROFILE_TAG")) {
                ResponseParser parser = new ResponseParser();

                try {
                    parser.parse(new ByteArrayInputStream(
                                    request.responseBody.toByteArray()),
                            "command"
                    );

                    // Any result other than "1" is reported with a fixed message; exceptions in
                    // this branch and the two below are only logged, so the listener is not
                    // called.
                    PropertyMap results = parser.items.get(0);

                    if (results.get("result").equalsIgnoreCase("1")) {
                        if (listener != null) {
                            fetchSystemStatus();
                        }
                    } else {
                        errorMessage = "Incorrect code supplied!";
                        if (listener != null)
                            listener.onLoginResult(false, this, false);
                    }

                } catch (Exception e) {
                    Timber.d("Unknown Response. Exception " + e.toString());
                }
            }

            if (request.tag.equalsIgnoreCase("AUTH_2FA_TAG")) {
                ResponseParser parser = new ResponseParser();

                try {
                    Timber.d(request.responseBody.toString());
                    parser.parse(new ByteArrayInputStream(
                                    request.responseBody.toByteArray()),
                            "command"
                    );

                    PropertyMap results = parser.items.get(0);

                    if (results.get("result").equalsIgnoreCase("1")) {
                        if (listener != null) {
                            fetchSystemStatus();
                        }
                    } else {
                        // A wrong code keeps the user in the prompt loop until the right code is
                        // entered or the prompt is cancelled.
                        Toast.makeText(context, context.getString(R.string.incorrect_2fa_code), Toast.LENGTH_SHORT).show();
                        show2faPrompt();
                    }

                } catch (Exception e) {
                    Timber.d("Unknown Response. Exception " + e.toString());
                }
            }

            if (request.tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
                ResponseParser parser = new ResponseParser();

                try {
                    parser.parse(new ByteArrayInputStream(
                                    request.responseBody.toByteArray()),
                            "status"
                    );
                    ArrayList<PropertyMap> results = parser.items;
                    // When the server omits "needsupdate", it defaults to "0".
                    if (results.get(0).get("needsupdate") != null) {
                        AppState.getInstance().needsUpdate = results
                                .get(0).get("needsupdate");
                    } else {
                        AppState.getInstance().needsUpdate = "0";
                    }
                    AppState.getInstance().serverAppVersion = results.get(0)
                            .get("appversion");

                    profile.put("displayname",
                            results.get(0).get("displayname"));
                    profile.put("email", results.get(0).get("email"));

                    if (results.get(0).get("rmclevel") != null) {
                        AppState.getInstance().isRmcEnabled = true;

                        remoteClient = new RemoteCommandHandler(context,
                                profile, this);

                        remoteClient.fetchCommands();
                    } else {
                        AppState.getInstance().isRmcEnabled = false;
                        // In this branch the listener is called before the team and network folder
                        // fields below are stored in AppState.
                        listener.onLoginResult(true, this, false);
                    }
                    AppState.getInstance().teamFolderName = results.get(0).get(
                            "teamfoldername");

                    AppState.getInstance().teamFolderAccount = results.get(0).get(
                            "teamfolderaccount");

                    AppState.getInstance().networkFolderName = results.get(0).get(
                            "networkfoldername");

                } catch (Exception e) {
                    Timber.d("Unknown Response. Exception " + e.toString());
                }
            }

        } else {
            Timber.d("Server connection failed");
            errorMessage = context.getString(R.string.failed_contacting_server);
            if (listener != null)
                listener.onLoginResult(false, this, false);
        }
    }

    @Override
    public void onFinished(boolean blocked) {
        // blocked true reports failure with credentialsCleared set to true, the only path that
        // does so.
        if (blocked == false) {
            if (listener != null)
                listener.onLoginResult(true, this, false);
        } else {
            if (listener != null)
                listener.onLoginResult(false, this, true);
        }
    }

    public interface LoginListener {
        /**
         * success is true only after a full status fetch, either with no RMC or with RMC that
         * finished unblocked.
         */
        void onLoginResult(boolean success, LoginManager loginManager, boolean credentialsCleared);
    }

}
