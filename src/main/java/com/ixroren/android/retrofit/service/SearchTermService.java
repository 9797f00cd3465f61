/*
 * Retrofit call that posts one search term and parses the server's reply as a SearchTermResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.SearchTermResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface SearchTermService {
    /**
     * The term is the only form field, and the session goes in the Cookie header.
     */
    @FormUrlEncoded
    @POST("core/searchtermsearch")
    @Headers("User-Agent: android")
    Call<SearchTermResponse> searchTerm(@Header("Cookie") String cookie,
                                              @Field("searchterm") String searchterm);
}
