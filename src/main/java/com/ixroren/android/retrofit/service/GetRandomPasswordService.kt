/*
 * Declares one GET call, sent with the session cookie, that asks the server for a random password.
 * The reply is parsed as GenericCommandResponse rather than a dedicated type.
 */
package com.ixroren.android.retrofit.service

import com.ixroren.android.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface GetRandomPasswordService {
    /**
     * Get random password.
     *
     * @param cookie Http cookie.
     */
    @GET("core/getrandompassword")
    @Headers("User-Agent: android")
    fun getRandomPassword(@Header("Cookie") cookie: String): Call<GenericCommandResponse>
}
