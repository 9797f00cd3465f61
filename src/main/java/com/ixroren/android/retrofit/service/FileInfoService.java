/*
 * Retrofit call that posts a file reference and parses the server's details about it as a
 * FileInfoResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.FileInfoResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface FileInfoService {
    /**
     * The file argument travels in a form-encoded body, with the session in the Cookie header.
     */
    @POST("core/fileinfo")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<FileInfoResponse> fileInfo(@Header("Cookie") String cookie,
                                                          @Field("file") String file);
}
