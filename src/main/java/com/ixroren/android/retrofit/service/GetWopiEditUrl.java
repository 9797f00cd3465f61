/*
 * Retrofit GET to core/getwopiediturl with path as a query parameter; the reply is kept as a raw
 * ResponseBody that the caller must read and close.
 */
package com.ixroren.android.retrofit.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetWopiEditUrl {
    @GET("core/getwopiediturl")
    @Headers("User-Agent: android")
    Call<ResponseBody> getWopiEditUrl(@Header("Cookie") String cookie,
                                            @Query("path") String path);
}
