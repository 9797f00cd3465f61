/*
 * Retrofit call that reads access details for a server path into a GetAccessDetailsResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GetAccessDetailsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetAccessDetailsService {
    /**
     * As this is a GET, fullpath is placed in the URL query string and encoded by Retrofit.
     */
    @GET("core/getaccessdetailsforpath")
    @Headers("User-Agent: android")
    Call<GetAccessDetailsResponse> getAccessDetails(@Header("Cookie") String cookie,
                                                          @Query("fullpath") String fullpath);
}
