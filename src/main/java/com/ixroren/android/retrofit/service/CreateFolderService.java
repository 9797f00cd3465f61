/*
 * Retrofit call that asks the server to create a folder and answers with a GenericCommandResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CreateFolderService {
    /**
     * The cookie goes in the header, while path and name form a url-encoded body, and a null one
     * is left out.
     */
    @POST("app/explorer/createfolder")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> createFolder(@Header("Cookie") String cookie,
                                                    @Field("path")String path,
                                                    @Field("name")String name);
}
