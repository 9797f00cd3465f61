/*
 * Retrofit call that requests device access for a user and describes the client, with the reply
 * parsed as a GenericCommandResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface RequestDeviceAccessService {
    /**
     * It is sent as a multipart body rather than a form, with no Cookie or User-Agent header. The
     * Retrofit instance's converter turns each String part into its body, so the exact bytes
     * depend on how that instance is set up.
     */
    @Multipart
    @POST("core/requestdeviceaccess")
    Call<GenericCommandResponse> requestDeviceAccess(@Part("userid") String userid,
                                                           @Part("remote_client_id") String remoteClientId,
                                                           @Part("remote_client_api_level") String remoteClientApiLevel,
                                                           @Part("remote_client_disp_name") String remoteClientDisplayName,
                                                           @Part("remote_client_os_type") String remoteClientOSType,
                                                           @Part("remote_client_app_version") String remoteClientAppVersion,
                                                           @Part("remote_client_os_version") String remoteClientOSVersion);
}
