package com.ixroren.android.retrofit.service

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

import okhttp3.ResponseBody

/**
 * The path argument is sent as form field "name"; the reply is a raw ResponseBody the caller must
 * close.
 */
interface DocConvertService {
    /**
     * Convert document on the server.
     *
     * @param cookie Http cookie.
     * @param path Document path
     */
    @POST("core/docconvert")
    @Headers("User-Agent: android")
    @FormUrlEncoded
    fun docconvert(@Header("Cookie") cookie: String,
                   @Field("name") path: String): Call<ResponseBody>
}
