/*
 * Retrofit call that asks the server to delete a file, given its name and its containing path.
 */
package com.ixroren.android.retrofit.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DeleteFileService {

    /**
     * The reply is kept as a raw ResponseBody, which the caller must read or close.
     */
    @POST("app/explorer/deletefile")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<ResponseBody> deleteFile(@Header("Cookie") String cookie,
                                            @Field("name") String name,
                                            @Field("path") String filepath);
}
