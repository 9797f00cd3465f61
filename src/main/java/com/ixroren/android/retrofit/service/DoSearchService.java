/*
 * Retrofit call that runs a server search and parses the results as a DoSearchResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.DoSearchResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DoSearchService {
    /**
     * All five values are sent as form fields, and searchscope, start and refresh are ints written
     * as decimal text, so 0 is sent as "0" rather than left out.
     */
    @POST("core/dosearch")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<DoSearchResponse> doSearch(@Header("Cookie") String cookie,
                                                        @Field("searchstring") String searchstring,
                                                        @Field("searchloc") String searchloc,
                                                        @Field("searchscope") int searchscope,
                                                        @Field("start") int start,
                                                        @Field("refresh") int refresh);
}
