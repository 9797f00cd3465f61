/*
 * Retrofit call that posts an item name to the server's unsetfavorite endpoint and answers with a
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

public interface RemoveFavoriteService {
    /**
     * The item is given by name alone, sent as one form field beside the Cookie header.
     */
    @POST("core/unsetfavorite")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeFavorite(@Header("Cookie") String cookie,
                                                      @Field("name") String name);
}
