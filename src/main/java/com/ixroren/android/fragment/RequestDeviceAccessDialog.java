/*
 * Asks for a device code, sends a device access request to the server and reports the outcome to a
 * DeviceAccessListener. The dialog helper passes the entered code to requestAccess. That method
 * checks the URL, builds a Retrofit client with the XML converter, shows a progress dialog and
 * enqueues the call. This fragment is the callback, so onResponse or onFailure then closes the
 * progress dialog and tells the listener. Only an accepted request dismisses this dialog; on
 * failure it stays open.
 */
package com.ixroren.android.fragment;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixroren.android.AppState;
import com.ixroren.android.R;
import com.ixroren.android.listener.DeviceAccessListener;
import com.ixroren.android.retrofit.response.GenericCommandResponse;
import com.ixroren.android.retrofit.service.RequestDeviceAccessService;
import com.ixroren.android.util.DialogHelper;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import java.util.UUID;
import timber.log.Timber;
import com.afollestad.materialdialogs.MaterialDialog;

public class RequestDeviceAccessDialog extends DialogFragment implements Callback<GenericCommandResponse> {

    private final String serverUrl;
    private final DeviceAccessListener presenter;
    private MaterialDialog progressDialog;
    private String deviceCode;

    /**
     * Dialog that requests device access from a server
     *
     * @param serverUrl remote server url
     * @param presenter the callback
     */
    public RequestDeviceAccessDialog(String serverUrl, DeviceAccessListener presenter) {
        this.serverUrl = serverUrl;
        this.presenter = presenter;
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return DialogHelper.Companion.showDcaRequestAccessDialog(getContext(), this::requestAccess);
    }

    /**
     * Send the device access request to the server
     *
     * @param deviceCode device code
     * @return handle Kotlin interop
     */
    private Unit requestAccess(String deviceCode) {
        // A URL that fails Android's web URL pattern is reported as invalid before any network
        // work starts.
        if (!Patterns.WEB_URL.matcher(serverUrl).matches()) {
            presenter.onRequestFailed(R.string.add_account_dca_invalid_URL, null);
            return Unit.INSTANCE;
        }
        this.deviceCode = deviceCode;

        Retrofit retrofit;
        try {
            retrofit = new Retrofit.Builder().baseUrl(serverUrl)
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
        } catch (IllegalArgumentException ignored) {
            // Retrofit's builder throws IllegalArgumentException for a base URL it cannot use,
            // even after the pattern check; that case is reported the same way.
            presenter.onRequestFailed(R.string.add_account_dca_invalid_URL, null);
            return Unit.INSTANCE;
        }
        RequestDeviceAccessService requestDeviceAccessAPI = retrofit.create(RequestDeviceAccessService.class);
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is derived from the Android ID, so the same device sends the same value each
        // time. The hash, sign-extended, fills the high 64 bits and the low bits are 0; for
        // example, hash 1 gives 00000000-0000-0001-0000-000000000000.
        String remoteClientId = new UUID(androidId.hashCode(), 0).toString();
        String remoteClientDispName = "Android" + "-" + Build.BRAND + "-" + Build.MODEL;
        String os = "Android";
        Call<GenericCommandResponse> deviceRequestCall = requestDeviceAccessAPI.requestDeviceAccess(deviceCode, remoteClientId,
                "4", remoteClientDispName, os, AppState.getInstance().appVersion, Build.VERSION.RELEASE);
        Timber.d("Starting POST Request : Request device access");
        Timber.d("POST params : remoteClientId = " + remoteClientId + " remoteClientDispName = " + remoteClientDispName);

        // Shown before enqueuing so that either callback has a dialog to dismiss.
        progressDialog = DialogHelper.Companion.showProcessingDialog(getContext());
        progressDialog.show();
        deviceRequestCall.enqueue(this);
        return Unit.INSTANCE;
    }

    @Override
    public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
        progressDialog.dismiss();
        // An HTTP status outside 200 to 299 is a failed request with no server message.
        if (!response.isSuccessful()) {
            Timber.d("POST Request : Request Device Access - FAILED");
            presenter.onRequestFailed(R.string.add_account_dca_failed_request, null);
            return;
        }

        GenericCommandResponse.Command command = response.body().getCommand();
        Timber.d("POST Request : Request Device Access - SUCCESS");
        Timber.d("POST response : type : " + command.getType() + " result " + command.getResult() + " message : " + command.getMessage());

        //Access request rejected, report the server message.
        if (command.getResult() == 0) {
            presenter.onRequestFailed(R.string.add_account_dca_request_rejected, command.getMessage());
        } else {
            // Any nonzero result counts as accepted. The listener's third argument is true only
            // when the result is exactly 2.
            presenter.onRequestAccepted(serverUrl, deviceCode, command.getResult() == 2);
            dismiss();
        }
    }

    @Override
    public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
        // Network and conversion errors end here. As with an HTTP error, the listener gets the
        // failed-request text and no message.
        progressDialog.dismiss();
        Timber.d("POST Request : Request Device Access - FAILED");
        presenter.onRequestFailed(R.string.add_account_dca_failed_request, null);
    }
}
