/*
 * Retrofit call that asks the server whether a file exists and answers with a
 * GenericCommandResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface FileExistsService {
    /**
     * The single argument is posted as the form field file, whatever the Java parameter is called.
     */
    @POST("core/fileexists")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> fileExists(@Header("Cookie") String cookie,
                                                  @Field("file") String fileType);
}
