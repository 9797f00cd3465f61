/*
 * Retrofit call that posts a password for a protected share path and answers with a
 * GenericCommandResponse.
 */
package com.ixroren.android.retrofit.service;

import com.ixroren.android.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LoginProtectedShareService {
    /**
     * It sends no Cookie header, and the full query string, password and path are all form fields.
     */
    @POST("core/loginprotectedshare")
    @FormUrlEncoded
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> loginProtectedShare(@Field("fullquerystring") String fullquerystring,
                                                         @Field("password") String password,
                                                         @Field("path") String path);
}
