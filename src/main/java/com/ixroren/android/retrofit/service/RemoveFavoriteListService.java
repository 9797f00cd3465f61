/*
 * Retrofit call that posts the id of a favorites list to remove it and answers with a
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

public interface RemoveFavoriteListService {
    /**
     * The id is the only form field, so a null id leaves the body empty.
     */
    @POST("core/removefavoritelist")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeFavoriteList(@Header("Cookie") String cookie,
                                    @Field("id") String id);
}
