/*
 * Retrofit call that registers a client for a user id, sending the session cookie and a
 * description of the client's device and app.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RegisterClientForRmcService {
    /**
     * Nine form fields follow the cookie: safemode and autologin are ints written as decimal text,
     * the API level is a String, and a null string field is dropped from the body. The keys the
     * server reads are the annotation strings, so renaming Java parameters changes nothing on the
     * wire, but editing those strings does.
     */
    @POST("core/registerclientforrmc")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> registerClientForRmc(@Header("Cookie") String cookie,
                                                            @Field("userid") String userid,
                                                            @Field("safemode") int safemode,
                                                            @Field("autologin") int autologin,
                                                            @Field("remote_client_id") String remoteClientId,
                                                            @Field("remote_client_api_level") String apiLevel,
                                                            @Field("remote_client_disp_name") String remoteClientDisplayName,
                                                            @Field("remote_client_os_type") String remoteClientOSType,
                                                            @Field("remote_client_app_version") String remoteClientAppVersion,
                                                            @Field("remote_client_os_version") String remoteClientOSVersion);
}
