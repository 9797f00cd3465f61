/*
 * Retrofit GET that takes only the session cookie and returns the reply body converted to a
 * String.
 */
package com.ixroren.android.retrofit.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public interface GetAuthUrlService {
    @GET("core/getauthurl")
    @Headers("User-Agent: android")
    Call<String> getAuthUrl(@Header("Cookie") String cookie);
}
